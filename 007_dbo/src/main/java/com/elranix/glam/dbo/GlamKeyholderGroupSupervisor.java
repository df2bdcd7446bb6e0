/*
 * Maps a row of glam_keyholder_supervisor that links a GlamObjholder user to a GlamKeyholderGroup.
 * The composite key GlamKeyholderGroupSupervisorPK holds both user_id and group_id and is the part
 * that gets written. The two ManyToOne fields reuse those same columns read-only to expose the
 * related entities.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 *
 * Database object for keyholder group
 * supervisor/line-manager/approver mapping
 */
@Entity
@Table(name = "glam_keyholder_supervisor")
public class GlamKeyholderGroupSupervisor implements Serializable {
    
    private static final long serialVersionUID = 20121203L;

    @EmbeddedId
    protected GlamKeyholderGroupSupervisorPK glamKeyholderGroupSupervisorPK;

    /**
     * Read-only because user_id is already written through the embedded key. Setting
     * glamObjectHolder alone never changes the stored user, so keep it in step with the key's
     * usrId.
     */
    @JoinColumn(name = "user_id", referencedColumnName = "user_id",insertable = false,updatable = false)
    @ManyToOne(optional = false)
    private GlamObjholder glamObjectHolder;

    /**
     * Same read-only mapping over group_id; the key's groupId decides which group is stored.
     */
    @JoinColumn(name = "group_id", referencedColumnName = "group_id",insertable = false,updatable = false)
    @ManyToOne(optional = false)
    private GlamKeyholderGroup glamKeyholderGroup;

    public GlamKeyholderGroupSupervisor() {
    }

    public GlamKeyholderGroupSupervisor(GlamKeyholderGroupSupervisorPK glamKeyholderGroupSupervisorPK) {
        this.glamKeyholderGroupSupervisorPK = glamKeyholderGroupSupervisorPK;
    }

  public GlamKeyholderGroup getGlamKeyholderGroup() {
      return glamKeyholderGroup;
  }

  public void setGlamKeyholderGroup(GlamKeyholderGroup glamKeyholderGroup) {
      this.glamKeyholderGroup = glamKeyholderGroup;
  }

 public GlamKeyholderGroupSupervisorPK getGlamKeyholderGroupSupervisorPK() {
     return glamKeyholderGroupSupervisorPK;
 }
 
 public void setGlamKeyholderGroupSupervisorPK(GlamKeyholderGroupSupervisorPK glamKeyholderGroupSupervisorPK){
  this.glamKeyholderGroupSupervisorPK=glamKeyholderGroupSupervisorPK;
 }

    public GlamObjholder getGlamObjectHolder() {
     return glamObjectHolder;
    }

    public void setGlamObjectHolder(GlamObjholder glamObjectHolder) {
        this.glamObjectHolder = glamObjectHolder;
    }

}
