/*
 * Maps glam_user_schedule_log rows, which pair a transaction id and its type with a keyholder, key
 * and lock id and a start and end time. Callers set these and persist. The database assigns the
 * Long id and createdOn, which this class never writes.
 */
package com.elranix.sog.logic.dbo;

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

/**
 * A schedule handed to a key for one lock (keyholder ohId, key aoId, lock apId) between start and
 * end (seconds since the epoch), with the transaction it came from; used to tie lock events back
 * to that transaction.
 */
@Entity
@Table(name = "glam_user_schedule_log")
public class GlamUserScheduleLog implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A Long, unlike the Integer keys of the other entities here; IDENTITY leaves it null until
     * insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "usl_id")
    private Long id;
    @Column(name = "transaction_id")
    private String transactionId;
    /**
     * A free string with no enum mapping, so any value the caller sets is stored as given.
     */
    @Column(name = "transaction_type")
    private String transactionType;
    @Column(name = "oh_id")
    private String ohId;
    @Column(name = "ao_id")
    private String aoId;
    @Column(name = "ap_id")
    private String apId;
    /**
     * Epoch seconds held in an Integer, so the largest value is 2147483647. A one-hour window
     * starting at 1000000000 ends at 1000003600.
     */
    @Column(name = "usl_start")
    private Integer start;
    @Column(name = "usl_end")
    private Integer end;
    /**
     * Excluded from inserts and updates and without a setter, so the database supplies the time,
     * and a new instance shows null until it is reloaded.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_on", updatable = false, insertable = false)
    private Date createdOn;

    public GlamUserScheduleLog() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getOhId() {
        return ohId;
    }

    public void setOhId(String ohId) {
        this.ohId = ohId;
    }

    public String getAoId() {
        return aoId;
    }

    public void setAoId(String aoId) {
        this.aoId = aoId;
    }

    public String getApId() {
        return apId;
    }

    public void setApId(String apId) {
        this.apId = apId;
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

    public Date getCreatedOn() {
        return createdOn;
    }
}
