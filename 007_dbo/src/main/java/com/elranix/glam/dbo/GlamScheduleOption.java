/*
 * JPA entity for the glam_schedule_option table. Its integer key is assigned by the database on
 * insert. Each row holds an option value and type, an active flag, audit fields, an optional
 * parent id, a group id and an index. The group_id column is mapped twice: as a writable Integer
 * and as a read-only association to GlamScheduleOptionGroup. last_changed_on is never written by
 * this entity. The index getter and setter turn null into 0.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "glam_schedule_option")
public class GlamScheduleOption implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * IDENTITY lets the database assign the key during insert. Before persist the primitive field
     * holds 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "option_id")
    private int optionid;
    @Column(name = "option_value")
    private String optionvalue;
    @Column(name = "option_type")
    private String optiontype;
    @Column(name = "is_active")
    private Boolean isActive;
    /**
     * Not insertable or updatable, so JPA only reads this column. Its value is whatever the
     * database holds.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;
    @Column(name = "created_by")
    private String createdBy;
    /**
     * A plain integer, not an association, so the parent option is never loaded through this
     * entity.
     */
    @Column(name = "option_parent_id")
    private Integer optionparentId;
    /**
     * This Integer is the writable mapping of group_id, so the group is changed through
     * setGroupId.
     */
    @Column(name = "group_id")
    private Integer groupId;
    /**
     * Starts at 0, so a new option stores 0 unless another index is set.
     */
    @Column(name = "option_index")
    private Integer optionIndex = 0;
    
    /**
     * Read-only mapping of the same group_id column. It reflects a new groupId only after the
     * entity is reloaded, and setting it alone does not change the stored group.
     */
    @JoinColumn(name = "group_id", referencedColumnName = "group_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    private GlamScheduleOptionGroup glamScheduleOptionGroup;

    public GlamScheduleOptionGroup getGlamScheduleOptionGroup() {
        return glamScheduleOptionGroup;
    }

    public void setGlamScheduleOptionGroup(GlamScheduleOptionGroup glamScheduleOptionGroup) {
        this.glamScheduleOptionGroup = glamScheduleOptionGroup;
    }

    

    public String getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public int getOptionId() {
        return optionid;
    }

    public String getOptionValue() {
        return optionvalue;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }


    public Integer getOptionParentId() {
        return optionparentId;
    }

    public String getOptionType() {
        return this.optiontype;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }
    public void setOptionId(int optionid) {
        this.optionid = optionid;
    }

    public void setOptionValue(String optionvalue) {
        this.optionvalue = optionvalue;
    }

    public void setOptionType(String optiontype) {
        this.optiontype = optiontype;
    }

    public void setOptionParentId(Integer optionparentId) {
        this.optionparentId = optionparentId;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Integer getOptionIndex() {
        // A NULL option_index in a loaded row reads as 0, while the field itself stays null until
        // it is set.
        if (this.optionIndex == null) {
            return 0;
        }
        return optionIndex;
    }

    public void setOptionIndex(Integer value) {
        // Null is stored as 0, so this setter never leaves the column NULL.
        if (value == null) {
            this.optionIndex = 0;
            return;
        }
        this.optionIndex = value;
    }
}
