/*
 * Defines the columns every history entity inherits through @MappedSuperclass, so each subclass's
 * table carries them and no table exists for this class. The history id is generated on insert.
 * The action and author are set by whoever builds the history row, and the change time is left out
 * of JPA writes. It also implements IHistoryAction's action getter and setter.
 */
package com.elranix.glam.dbo;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Columns every history table shares: a generated history id, the action that was recorded, who
 * made the change and when (the time is set by the database).
 */
@MappedSuperclass
public class GlamHistoryBase implements IHistoryAction {

    /**
     * Boxed Long, so it stays null until the insert assigns an identity value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;

    /**
     * Holds whatever text callers pass, such as the ADDED, UPDATED and DELETED values used by
     * GlamKeyholderGroupHistory.
     */
    @Column(name = "his_action")
    private String hisAction;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * Not inserted or updated by JPA, so the entity sees the database's time only after the row is
     * read back.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    @Override
    public String getHisAction() {
        return hisAction;
    }

    @Override
    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }
}
