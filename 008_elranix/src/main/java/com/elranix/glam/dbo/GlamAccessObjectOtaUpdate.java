/*
 * Maps one row of glam_access_object_ota_update, which ties an access object to an over-the-air
 * schedule and records the run's state, outcome, failure count, error text, time window and
 * completion. The schedule id is mapped twice: once as a writable integer column and once as a
 * read-only lazy link to the schedule entity. Changing the link therefore means setting
 * otaScheduleId. toMinimalApi flattens the row into an OtaScheduleLink with timestamps in epoch
 * seconds. toApi builds on it and adds the nested schedule when the link is present.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.OtaSchedule;
import com.elranix.glam.api.OtaScheduleLink;
import com.elranix.glam.api.OtaScheduleShared;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * JOINED inheritance keeps each subclass's own columns in a separate table that joins to this one
 * on gaoou_id.
 */
@Entity
@Table(name = "glam_access_object_ota_update")
@Inheritance(strategy = InheritanceType.JOINED)
public class GlamAccessObjectOtaUpdate implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * IDENTITY means the database assigns the key, so id stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "gaoou_id")
    private Integer id;
    @Column(name = "access_object_id")
    private String accessObjectId;
    /**
     * This field is the only writer of gaoos_id, because the relation on that same column is
     * marked insertable=false and updatable=false.
     */
    @Column(name = "gaoos_id")
    private Integer otaScheduleId;
    @Column(name = "gaoou_update_type")
    @Enumerated(EnumType.STRING)
    private OtaScheduleShared.eUpdateType type;
    @Column(name = "gaoou_state")
    @Enumerated(EnumType.STRING)
    private OtaScheduleShared.eState state;
    @Column(name = "gaoou_fail_count")
    private Integer failCount;
    @Column(name = "created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;
    @Column(name = "created_by")
    private String createdById;
    /**
     * JPA never writes this column on insert or update. The setter changes only the in-memory
     * copy, and a loaded value reflects what the database holds.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "gaoou_outcome")
    @Enumerated(EnumType.STRING)
    private OtaScheduleShared.eOutcome outcome;
    @Column(name = "gaoou_error")
    private String error;
    /**
     * Start and end are passed through unchanged as the start and end times in toMinimalApi. Both
     * may be null.
     */
    @Column(name = "gaoou_ota_time_start")
    private Integer start;
    @Column(name = "gaoou_ota_time_end")
    private Integer end;
    @Column(name = "gaoou_meta")
    private String meta;
    @Column(name = "gaoou_completed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date completedOn;
    @Column(name = "gaoou_update_count")
    private Integer updateCount;
    /**
     * LAZY defers loading the schedule until it is first accessed. NotFoundAction.IGNORE yields
     * null, not an exception, when gaoos_id names no existing schedule row.
     */
    @JoinColumn(name = "gaoos_id", referencedColumnName = "gaoos_id", insertable = false, updatable = false)
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamAccessObjectOtaSchedule glamAccessObjectOtaSchedule;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public Integer getOtaScheduleId() {
        return otaScheduleId;
    }

    public void setOtaScheduleId(Integer otaScheduleId) {
        this.otaScheduleId = otaScheduleId;
    }

    public OtaScheduleShared.eUpdateType getType() {
        return type;
    }

    public void setType(OtaScheduleShared.eUpdateType type) {
        this.type = type;
    }

    public OtaScheduleShared.eState getState() {
        return state;
    }

    public void setState(OtaScheduleShared.eState state) {
        this.state = state;
    }

    public Integer getFailCount() {
        return failCount;
    }

    public void setFailCount(Integer failCount) {
        this.failCount = failCount;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public String getCreatedById() {
        return createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public OtaScheduleShared.eOutcome getOutcome() {
        return outcome;
    }

    public void setOutcome(OtaScheduleShared.eOutcome outcome) {
        this.outcome = outcome;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public Date getCompletedOn() {
        return completedOn;
    }

    public void setCompletedOn(Date completedOn) {
        this.completedOn = completedOn;
    }

    public Integer getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(Integer updateCount) {
        this.updateCount = updateCount;
    }

    public GlamAccessObjectOtaSchedule getGlamAccessObjectOtaSchedule() {
        return glamAccessObjectOtaSchedule;
    }

    /**
     * Setting the relation does not change gaoos_id, because the join column is read-only. Only
     * setOtaScheduleId changes which schedule is stored.
     */
    public void setGlamAccessObjectOtaSchedule(GlamAccessObjectOtaSchedule glamAccessObjectOtaSchedule) {
        this.glamAccessObjectOtaSchedule = glamAccessObjectOtaSchedule;
    }

    /**
     * Copies the ids, state, outcome, type, error and time window. Each Date is converted from
     * milliseconds to whole epoch seconds by dividing by 1000 and casting to int, so 5,999 ms
     * becomes 5. A null date leaves the matching DTO field unset. The int cast holds values up to
     * 2,147,483,647 seconds.
     */
    @Transient
    public OtaScheduleLink toMinimalApi() {
        OtaScheduleLink api = new OtaScheduleLink();

        api.setId(this.getId());
        api.setScheduleId(this.getOtaScheduleId());
        api.setKeyId(this.getAccessObjectId());

        api.setState(this.getState());
        api.setOutcome(this.getOutcome());
        api.setType(this.getType());
        api.setError(this.getError());
        if (this.getCreatedOn() != null) {
            api.setCreatedOn((int) (this.getCreatedOn().getTime() / 1000));
        }
        if (this.getLastChangedOn() != null) {
            api.setUpdatedOn((int) (this.getLastChangedOn().getTime() / 1000));
        }
        if (this.getCompletedOn() != null) {
            api.setCompletedOn((int) (this.getCompletedOn().getTime() / 1000));
        }
        api.setStartTime(this.getStart());
        api.setEndTime(this.getEnd());

        return api;
    }

    /**
     * Starts from toMinimalApi and attaches the converted schedule only when the relation is
     * non-null. Touching the lazy field can trigger a database load, so it needs the persistence
     * context that loaded this entity.
     */
    @Transient
    public OtaScheduleLink toApi() {
        OtaScheduleLink api = toMinimalApi();

        if (this.glamAccessObjectOtaSchedule != null) {
            OtaSchedule schedule = this.glamAccessObjectOtaSchedule.toApi();
            api.setSchedule(schedule);
        }

        return api;
    }

}
