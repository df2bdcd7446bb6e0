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
    
   
}
