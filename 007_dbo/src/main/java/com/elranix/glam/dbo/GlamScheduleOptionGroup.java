/*
 * Maps one row of glam_schedule_option_group: a named, ordered, optionally required group of
 * schedule options that may point at another group. That dependency is written through
 * groupDependentId and read back, as a whole group, through a read-only join on the same column.
 * The options are reached through an inverse collection owned by GlamScheduleOption. Audit fields
 * record who created and last changed the row, while the change time is only read from the
 * database.
 */
package com.elranix.glam.dbo;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A group of schedule options (for example a drop-down on a schedule), possibly depending on
 * another group; its options refer to it by group_id.
 */
@Entity
@Table(name = "glam_schedule_option_group")
public class GlamScheduleOptionGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on insert, so it is null on a new group until flushed; options and
     * dependent groups cannot refer to it before then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "group_id")
    private Integer groupId;
    @Column(name = "group_name")
    private String groupName;
    @Column(name = "group_required")
    private Boolean groupRequired;
    @Column(name = "is_active")
    private Boolean isActive;
    @Column(name = "group_ticket_field")
    private Boolean groupTicketField;
    /**
     * Starts at 0 on objects built in Java, but a row whose column is null loads as null, so code
     * that sorts by it must handle both.
     */
    @Column(name = "group_index")
    private Integer groupIndex = 0;
    /**
     * Only this field writes group_dependent_id. Set it here to change or clear a dependency,
     * since the object below is read-only.
     */
    @Column(name = "group_dependent_id")
    private Integer groupDependentId;
    /**
     * Read-only view of the same column: setting it changes nothing in the database, and it
     * reflects a new groupDependentId only after the group is reloaded. With
     * NotFoundAction.IGNORE, an id that matches no group loads as null instead of failing, so null
     * here does not prove groupDependentId is null.
     */
    @JoinColumn(name = "group_dependent_id", referencedColumnName = "group_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamScheduleOptionGroup glamDependentScheduleOptionGroup;
    /**
     * Inverse side owned by GlamScheduleOption.glamScheduleOptionGroup. Adding or removing options
     * in this collection is not saved; the link is changed on each option.
     */
    @OneToMany(mappedBy = "glamScheduleOptionGroup")
    private Collection<GlamScheduleOption> glamScheduleOptions;
    @Column(name = "created_by")
    private String createdBy;
    @Column(name = "created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * Never inserted or updated from Java, so a value passed to setLastChangedOn is not stored.
     * The field only holds what the database has once the row is read.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public GlamScheduleOptionGroup() {
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Boolean getGroupRequired() {
        return groupRequired;
    }

    public void setGroupRequired(Boolean groupRequired) {
        this.groupRequired = groupRequired;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Boolean getGroupTicketField() {
        return groupTicketField;
    }

    public void setGroupTicketField(Boolean groupTicketField) {
        this.groupTicketField = groupTicketField;
    }

    public Integer getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(Integer groupIndex) {
        this.groupIndex = groupIndex;
    }

    public Integer getGroupDependentId() {
        return groupDependentId;
    }

    public void setGroupDependentId(Integer groupDependentId) {
        this.groupDependentId = groupDependentId;
    }

    public GlamScheduleOptionGroup getGlamDependentScheduleOptionGroup() {
        return glamDependentScheduleOptionGroup;
    }

    public void setGlamDependentScheduleOptionGroup(GlamScheduleOptionGroup glamDependentScheduleOptionGroup) {
        this.glamDependentScheduleOptionGroup = glamDependentScheduleOptionGroup;
    }

    public Collection<GlamScheduleOption> getGlamScheduleOptions() {
        return glamScheduleOptions;
    }

    public void setGlamScheduleOptions(Collection<GlamScheduleOption> glamScheduleOptions) {
        this.glamScheduleOptions = glamScheduleOptions;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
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
