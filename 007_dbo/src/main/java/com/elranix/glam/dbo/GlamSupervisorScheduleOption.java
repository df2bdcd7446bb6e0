/*
 * Maps one row of glam_supervisor_schedule_option, keyed by an embedded group and schedule pair.
 * The chosen option is written through optionId and read back as a whole option through a
 * read-only join on the same column. The group is likewise read through the group_id that belongs
 * to the key. The change time is read from the database only.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The option chosen for a supervisor schedule in one option group; the key is the group and the
 * schedule, so one option per group per schedule. Option and group are read-only views.
 */
@Entity
@Table(name = "glam_supervisor_schedule_option")
public class GlamSupervisorScheduleOption implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The key columns are group_id and supervisor_schedule_id, so the table can hold only one row
     * per pair.
     */
    @EmbeddedId
    private GlamSupervisorScheduleOptionPK pk;
    /**
     * The only writable link to the option; set it here to change the choice.
     */
    @Column(name = "option_id")
    private Integer optionId;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    /**
     * Read-only: setGlamScheduleOption saves nothing, and the object reflects a new optionId only
     * after a reload.
     */
    @JoinColumn(name = "option_id", referencedColumnName = "option_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    private GlamScheduleOption glamScheduleOption;
    /**
     * Read-only join on group_id, the column owned by pk, so the loaded group follows pk.groupId.
     */
    @JoinColumn(name = "group_id", referencedColumnName = "group_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    private GlamScheduleOptionGroup glamScheduleOptionGroup;

    public GlamSupervisorScheduleOption() {
    }

    public GlamSupervisorScheduleOptionPK getPk() {
        return pk;
    }

    public void setPk(GlamSupervisorScheduleOptionPK pk) {
        this.pk = pk;
    }

    public Integer getOptionId() {
        return optionId;
    }

    public void setOptionId(Integer optionId) {
        this.optionId = optionId;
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

    public GlamScheduleOption getGlamScheduleOption() {
        return glamScheduleOption;
    }

    public void setGlamScheduleOption(GlamScheduleOption glamScheduleOption) {
        this.glamScheduleOption = glamScheduleOption;
    }

    public GlamScheduleOptionGroup getGlamScheduleOptionGroup() {
        return glamScheduleOptionGroup;
    }

    public void setGlamScheduleOptionGroup(GlamScheduleOptionGroup glamScheduleOptionGroup) {
        this.glamScheduleOptionGroup = glamScheduleOptionGroup;
    }

    /**
     * Builds a row for a given group and schedule; optionId stays null until it is set.
     */
    public GlamSupervisorScheduleOption(GlamSupervisorScheduleOptionPK pk) {
        this.pk = pk;
    }

}
