/*
 * Join entity linking a dynamic schedule to an access point in table glam_dyn_sched_ap, keyed by a
 * GlamDynSchedAccessPointPK and recording who last changed the row. The two associations read the
 * same columns as the key but are marked not insertable and not updatable, so the ids in the
 * embedded key are what get written. To create or move a link, set the key; the schedule and
 * access point objects only reflect what is stored.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entity  for GlamDynSchedAccessPoint.
 */
@Entity
@Table(name = "glam_dyn_sched_ap")
@XmlRootElement
public class GlamDynSchedAccessPoint implements Serializable {
    /**
     * Fixed stream id; changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 20131030L;

    /** Primary key */
    @EmbeddedId
    protected GlamDynSchedAccessPointPK dynAccessPointId;

    /**
     * Read-only view of the key's dyn_schedule_id column. optional = true lets the association be
     * absent.
     */
    @JoinColumn(name = "dyn_schedule_id", referencedColumnName = "dyn_schedule_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    protected GlamDynamicSchedule glamDynamicSchedule;

    /**
     * Read-only view of the key's access_point_id column, also allowed to be absent.
     */
    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    protected GlamAccessPoint glamAccessPoint;

    /** Id of whoever changed this entry last */
    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /** PersistentEntity non-arg-constructor */
    public GlamDynSchedAccessPoint() {
    }

    /** Constructor */
    public GlamDynSchedAccessPoint(GlamDynSchedAccessPointPK dynAccessPointId) {
        // The key is stored as given; the associations stay null until the entity is loaded from
        // the database.
        this.dynAccessPointId = dynAccessPointId;
    }

    // Getters-setters ---------------------------------------------
    /**
     * @return the dynAccessPointId
     */
    public GlamDynSchedAccessPointPK getDynAccessPointId() {
        return dynAccessPointId;
    }

    /**
     * @param dynAccessPointId the dynAccessPointId to set
     */
    public void setDynAccessPointId(GlamDynSchedAccessPointPK dynAccessPointId) {
        // Replacing the key does not touch glamDynamicSchedule or glamAccessPoint, so these can
        // disagree with the new ids until the entity is reloaded.
        this.dynAccessPointId = dynAccessPointId;
    }

    /**
     * @return the glamDynamicSchedule
     */
    public GlamDynamicSchedule getGlamDynamicSchedule() {
        return glamDynamicSchedule;
    }

    /**
     * @param glamDynamicSchedule the glamDynamicSchedule to set
     */
    public void setGlamDynamicSchedule(GlamDynamicSchedule glamDynamicSchedule) {
        // Because the join column is read-only, setting this object does not change which schedule
        // id is written.
        this.glamDynamicSchedule = glamDynamicSchedule;
    }

    /**
     * @return the glamAccessPoint
     */
    public GlamAccessPoint getGlamAccessPoint() {
        return glamAccessPoint;
    }

    /**
     * @param glamAccessPoint the glamAccessPoint to set
     */
    public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint) {
        // As with the schedule, this does not change the access_point_id that is written.
        this.glamAccessPoint = glamAccessPoint;
    }

    /**
     * @return the lastChangedBy
     */
    public String getLastChangedBy() {
        return lastChangedBy;
    }

    /**
     * @param lastChangedBy the lastChangedBy to set
     */
    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
}
