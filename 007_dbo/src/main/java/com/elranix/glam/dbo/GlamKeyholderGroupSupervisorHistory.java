/*
 * Maps a history row of glam_keyholder_supervisor_history that records a user id and group id
 * pair, with the other history columns inherited from GlamHistoryBase.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *
 * Database object for keyholder group supervisor
 * history mapping
 */
@Entity
@Table(name = "glam_keyholder_supervisor_history")
@XmlRootElement
public class GlamKeyholderGroupSupervisorHistory extends GlamHistoryBase implements Serializable {

    private static final long serialVersionUID = 1L;
    @Basic(optional = false)
    @Column(name = "user_id")
    private String usrId;
    /**
     * Primitive int, so a history row whose group id was never set is stored with 0 rather than
     * null.
     */
    @Basic(optional = false)
    @Column(name = "group_id")
    private int groupId;

   

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

   
}
