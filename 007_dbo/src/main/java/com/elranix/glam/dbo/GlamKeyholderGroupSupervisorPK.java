/*
 * Composite key embedded in GlamKeyholderGroupSupervisor that pairs a user id string with an
 * integer group id. Both equals and hashCode use both fields, which gives the key the value
 * semantics an embedded id needs.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 *
 * Database primary key for keyholder group
 * supervisor/line-manager/approver mapping
 */
@Embeddable
public class GlamKeyholderGroupSupervisorPK implements Serializable {

    @Basic(optional = false)
    @Column(name = "user_id")
    private String usrId;
    @Basic(optional = false)
    @Column(name = "group_id")
    private int groupId;

    public GlamKeyholderGroupSupervisorPK() {
    }

    public GlamKeyholderGroupSupervisorPK(String usrId, int groupId) {
        this.usrId = usrId;
        this.groupId = groupId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof GlamKeyholderGroupSupervisorPK)) {
            return false;
        }
        GlamKeyholderGroupSupervisorPK other = (GlamKeyholderGroupSupervisorPK) object;
        // The int comparison runs first; usrId then matches when both are null or both are equal
        // strings.
        if (this.groupId != other.groupId) {
            return false;
        }
        return this.usrId == null ? other.usrId == null : this.usrId.equals(other.usrId);
    }

    /**
     * Computes 31 times the usrId hash plus groupId, with a null usrId counting as 0. For example,
     * usrId null and groupId 4 give 4.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (usrId != null ? usrId.hashCode() : 0);
        hash = 31 * hash + groupId;
        return hash;
    }
    
   
}
