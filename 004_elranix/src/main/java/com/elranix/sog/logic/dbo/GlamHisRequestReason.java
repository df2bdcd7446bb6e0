/*
 * Maps rows of glam_his_request_reason, each a copy of a GlamRequestReason tagged with the event
 * that produced it. The added, updated and deleted factories share fromOriginal, which copies the
 * reason's fields, and then set hisAction. The generated hisId is the only identity, and equals
 * and hashCode depend on nothing else.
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
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * History entity for request reasons.
 */
@Entity
@Table(name = "glam_his_request_reason")
@XmlRootElement
public class GlamHisRequestReason implements Serializable {

    /**
     * Stays null until the row is inserted, since IDENTITY generation runs in the database; none
     * of the factories set it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    
    @Column(name = "reason_id")
    private Integer reasonId;
    
    /**
     * Marked as non-optional, so a reason with null text produces a snapshot the persistence
     * provider may refuse to store.
     */
    @Basic(optional = false)
    @Column(name = "reason_text")    
    private String reasonText;        
      
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    
    /**
     * Left out of JPA inserts and updates, so the value fromOriginal copies here is not written by
     * the insert and only comes back when the row is read from the table.
     */
    @Column(name = "last_changed_on",insertable = false, updatable = false)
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

    public Integer getReasonId() {
        return reasonId;
    }

    public void setReasonId(Integer reasonId) {
        this.reasonId = reasonId;
    }

    public String getReasonText() {
        return reasonText;
    }

    public void setReasonText(String reasonText) {
        this.reasonText = reasonText;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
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
    
    // Factories ///////////////////////////////////////////////////////////////
    
    @XmlTransient
    public static GlamHisRequestReason added(GlamRequestReason reason){
        GlamHisRequestReason hisRequest = GlamHisRequestReason.fromOriginal(reason);
        hisRequest.setHisAction("ADDED");
        return hisRequest;
    }
    @XmlTransient
    public static GlamHisRequestReason updated(GlamRequestReason reason){
        GlamHisRequestReason hisRequest = GlamHisRequestReason.fromOriginal(reason);
        hisRequest.setHisAction("UPDATED");
        return hisRequest;
    }
    @XmlTransient
    public static GlamHisRequestReason deleted(GlamRequestReason reason){
        // A DELETED snapshot copies isDeleted as the reason holds it, because this factory does
        // not set the flag itself.
        GlamHisRequestReason hisRequest = GlamHisRequestReason.fromOriginal(reason);
        hisRequest.setHisAction("DELETED");
        return hisRequest;
    }
    
    @XmlTransient
    public static GlamHisRequestReason fromOriginal(GlamRequestReason original){
        GlamHisRequestReason history = new GlamHisRequestReason();
        // A null original throws NullPointerException here; hisId and hisAction stay null for the
        // database and the factory to fill.
        history.setReasonId(original.getReasonId());
        history.setReasonText(original.getReasonText());
        history.setIsDeleted(original.getIsDeleted());
        history.setLastChangedBy(original.getLastChangedBy());
        history.setLastChangedOn(original.getLastChangedOn());
        return history;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Only hisId counts here. An unsaved record hashes to 73 * 7 + 0 = 511, and the hash
        // changes once an id is assigned, so an instance put into a HashSet before it is persisted
        // may not be found there afterwards.
        hash = 73 * hash + (this.hisId != null ? this.hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass never equals a
        // GlamHisRequestReason, even when both have the same hisId.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GlamHisRequestReason other = (GlamHisRequestReason) obj;
        // The != test compares references, and equals runs only when they differ; two records that
        // both have a null hisId pass this test and count as equal.
        if (this.hisId != other.hisId && (this.hisId == null || !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }
}
