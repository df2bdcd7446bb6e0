/*
 * Maps each row of the glam_his_transaction_group table to a plain JPA entity that holds a
 * transaction group's id and name, along with change data: a timestamp, a user string and an
 * action string. The primary key his_id comes from a database identity column, so a new instance
 * gets its id only when the provider inserts it. There is no equals or hashCode override, so two
 * instances are equal only when they are the same object.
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
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "glam_his_transaction_group")
public class GlamHisTransactionGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The database fills this in on insert under the IDENTITY strategy, so it stays null on a new,
     * unsaved instance and should not be set by hand for inserts.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    /**
     * Declared non-optional and not generated, so the caller must supply a value before the row is
     * written.
     */
    @Basic(optional = false)
    @Column(name = "trans_group_id")
    private String transGroupId;
    @Column(name = "trans_group_name")
    private String transGroupName;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "his_action")
    private String hisAction;

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getTransGroupId() {
        return transGroupId;
    }

    public void setTransGroupId(String transGroupId) {
        this.transGroupId = transGroupId;
    }

    public String getTransGroupName() {
        return transGroupName;
    }

    public void setTransGroupName(String transGroupName) {
        this.transGroupName = transGroupName;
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

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }
}
