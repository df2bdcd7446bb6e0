/*
 * Maps one row of glam_transaction_schedule_option to a JPA entity with an embedded key, linking
 * it to a schedule option and an option group. The option_id column is written only through the
 * plain optionId field. The option and group associations and the last-changed time are read-only,
 * so their values come from the database. Neither equals nor hashCode is overridden, so instances
 * compare by object identity.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_transaction_schedule_option")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamTransactionScheduleOption.findAll", query = "SELECT g FROM GlamTransactionScheduleOption g")})

public class GlamTransactionScheduleOption implements Serializable {
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected GlamTransactionScheduleOptionPK pk;
    @Column(name = "option_id")
    private Integer optionId;
    // JPA never inserts or updates this column. Calling setLastChangedOn changes only the
    // in-memory object, and the stored time is whatever the database holds.
    @Column(name = "last_changed_on", insertable=false, updatable=false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // Shares option_id with optionId but is read-only, so setting this reference does not change
    // the column. Change the option through setOptionId instead.
    @JoinColumn(name = "option_id", referencedColumnName = "option_id", insertable=false, updatable=false)
    @ManyToOne(optional = true)
    private GlamScheduleOption glamScheduleOption;
    // Read-only and optional, so this may be null when no group row matches, and setting it does
    // not write group_id.
    @JoinColumn(name = "group_id", referencedColumnName = "group_id", insertable=false, updatable=false)
    @ManyToOne(optional = true)
    private GlamScheduleOptionGroup glamScheduleOptionGroup;

    public GlamTransactionScheduleOption() {
    }

    public GlamTransactionScheduleOption(GlamTransactionScheduleOptionPK pk) {
        this.pk = pk;
    }

    public GlamTransactionScheduleOptionPK getPk() {
        return pk;
    }

    public void setPk(GlamTransactionScheduleOptionPK pk) {
        this.pk = pk;
    }



    public Integer getOptionId() {
        return optionId;
    }

    public void setOptionId(Integer optionId) {
        this.optionId = optionId;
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



    public GlamScheduleOption getGlamScheduleOption() {
        return glamScheduleOption;
    }

    public void setGlamScheduleOption(GlamScheduleOption glamScheduleOption) {
        this.glamScheduleOption = glamScheduleOption;
    }

    public GlamScheduleOptionGroup getGlamScheduleOptionGroup() {
        return glamScheduleOptionGroup;
    }

    public void setGlamScheduleOptionGroup(
            GlamScheduleOptionGroup glamScheduleOptionGroup) {
        this.glamScheduleOptionGroup = glamScheduleOptionGroup;
    }

}
