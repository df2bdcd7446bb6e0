/*
 * Maps one row of glam_key_assignment, linking a key to a keyholder with a state, an action,
 * request and handling details and an optional reason. Each linked object (key, keyholder, reason,
 * requesting user and handling user) is joined over the same column as a plain id field and is
 * marked neither insertable nor updatable. Stored values therefore change only through the id
 * fields, and the objects are filled in when rows are loaded. Equality and hashing depend on gkaId
 * alone.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.glam.dbo.BaseUserOnly;
import com.elranix.glam.dbo.GlamAccessObjectKeyMinimal;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_key_assignment")
@XmlRootElement

public class GlamKeyAssignment implements Serializable
{
    // <editor-fold defaultstate="collapsed" desc="attributes">
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "gka_id")
    private Integer gkaId;
    
    /**
     * optional=false marks gkaKeyId, gkaKeyholderId, gkaState and gkaAction as values required for
     * a stored assignment, unlike the request, handling and reason columns below.
     */
    @Basic(optional = false)
    @Column(name = "gka_key_id")
    private String gkaKeyId;
    
    @Basic(optional = false)
    @Column(name = "gka_keyholder_id")
    private String gkaKeyholderId;
    
    @Basic(optional = false)
    @Column(name = "gka_state")
    private String gkaState;
    
    @Basic(optional = false)
    @Column(name = "gka_action")
    private String gkaAction;
    
    @Column(name = "gka_requested_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date gkaRequestedOn;
    
    @Column(name = "gka_requested_by")
    private String gkaRequestedBy;
    
    @Column(name = "gka_handled_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date gkaHandledOn;
    
    @Column(name = "gka_handled_by")
    private String gkaHandledBy;
    
    /**
     * Stored in column ggr_id, the same column the reason association joins on, so setting
     * reasonId is what changes the stored reason.
     */
    @Column(name = "ggr_id")
    private Integer reasonId;
    
    @Column(name = "reason_comment")
    private String reasonComment;
    
    /**
     * JPA never writes this timestamp or acknowledgedOn, because insertable and updatable are
     * false. Their values come only from loading the row, so setLastChangedOn and
     * setAcknowledgedOn affect the in-memory object only.
     */
    @Column(name = "last_changed_on", insertable=false, updatable=false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    
    @Column(name = "acknowledged_on", insertable=false, updatable=false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date acknowledgedOn;
    
    /**
     * Shares column gka_key_id with gkaKeyId. Calling setKeyMinimal does not change which key is
     * stored; only gkaKeyId does.
     */
    @JoinColumn(name = "gka_key_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    private GlamAccessObjectKeyMinimal keyMinimal;

    @JoinColumn(name = "gka_keyholder_id", referencedColumnName = "usr_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    private BaseUserOnly keyholderBase;
    
    /**
     * NotFoundAction.IGNORE loads reason as null when ggr_id is null or points to no row, so
     * callers have to null-check getReason().
     */
    @JoinColumn(name = "ggr_id", referencedColumnName = "ggr_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)    
    protected GlamGenericReason reason;
    
    /**
     * reqBy and handBy resolve gka_requested_by and gka_handled_by against usr_id, and they also
     * come back null when the id matches no row.
     */
    @JoinColumn(name = "gka_requested_by", referencedColumnName = "usr_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)    
    protected BaseUserOnly reqBy;
    
    @JoinColumn(name = "gka_handled_by", referencedColumnName = "usr_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)    
    protected BaseUserOnly handBy;
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="getter / setter">

    public Integer getGkaId() {
        return gkaId;
    }

    public void setGkaId(Integer gkaId) {
        this.gkaId = gkaId;
    }

    public String getGkaKeyId() {
        return gkaKeyId;
    }

    public void setGkaKeyId(String gkaKeyId) {
        this.gkaKeyId = gkaKeyId;
    }

    public String getGkaKeyholderId() {
        return gkaKeyholderId;
    }

    public void setGkaKeyholderId(String gkaKeyholderId) {
        this.gkaKeyholderId = gkaKeyholderId;
    }

    public String getGkaState() {
        return gkaState;
    }

    public void setGkaState(String gkaState) {
        this.gkaState = gkaState;
    }

    public String getGkaAction() {
        return gkaAction;
    }

    public void setGkaAction(String gkaAction) {
        this.gkaAction = gkaAction;
    }

    public Date getGkaRequestedOn() {
        return gkaRequestedOn;
    }

    public void setGkaRequestedOn(Date gkaRequestedOn) {
        this.gkaRequestedOn = gkaRequestedOn;
    }

    public String getGkaRequestedBy() {
        return gkaRequestedBy;
    }

    public void setGkaRequestedBy(String gkaRequestedBy) {
        this.gkaRequestedBy = gkaRequestedBy;
    }

    public Date getGkaHandledOn() {
        return gkaHandledOn;
    }

    public void setGkaHandledOn(Date gkaHandledOn) {
        this.gkaHandledOn = gkaHandledOn;
    }

    public String getGkaHandledBy() {
        return gkaHandledBy;
    }

    public void setGkaHandledBy(String gkaHandledBy) {
        this.gkaHandledBy = gkaHandledBy;
    }

    public Integer getReasonId() {
        return reasonId;
    }

    public void setReasonId(Integer reasonId) {
        this.reasonId = reasonId;
    }

    public String getReasonComment() {
        return reasonComment;
    }

    public void setReasonComment(String reasonComment) {
        this.reasonComment = reasonComment;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }
    
    public Date getAcknowledgedOn() {
        return acknowledgedOn;
    }

    public void setAcknowledgedOn(Date acknowledgedOn) {
        this.acknowledgedOn = acknowledgedOn;
    }

    public GlamAccessObjectKeyMinimal getKeyMinimal() {
        return keyMinimal;
    }

    public void setKeyMinimal(GlamAccessObjectKeyMinimal keyMinimal) {
        this.keyMinimal = keyMinimal;
    }

    public BaseUserOnly getKeyholderBase() {
        return keyholderBase;
    }

    public void setKeyholderBase(BaseUserOnly keyholderBase) {
        this.keyholderBase = keyholderBase;
    }

    public GlamGenericReason getReason() {
        return reason;
    }

    public void setReason(GlamGenericReason reason) {
        this.reason = reason;
    }

    public BaseUserOnly getReqBy() {
        return reqBy;
    }

    public void setReqBy(BaseUserOnly reqBy) {
        this.reqBy = reqBy;
    }

    public BaseUserOnly getHandBy() {
        return handBy;
    }

    public void setHandBy(BaseUserOnly handBy) {
        this.handBy = handBy;
    }
// </editor-fold>
    
    @Override
    public int hashCode() {
        // Starts from 7 and mixes in the id once. For gkaId 3 the result is 71 * 7 + 3 = 500, and
        // a null id gives 497.
        int hash = 7;
        hash = 71 * hash + (this.gkaId != null ? this.gkaId.hashCode() : 0);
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
        // Because this compares getClass, an instance of any subclass is never equal to a plain
        // GlamKeyAssignment, even when the ids match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GlamKeyAssignment other = (GlamKeyAssignment) obj;
        // The == test compares Integer references, so it is true for the same object or for two
        // nulls. Otherwise equals compares the values, so two separate Integer objects holding
        // 1000 match through the second branch.
        return this.gkaId == other.gkaId || (this.gkaId != null && this.gkaId.equals(other.gkaId));
    }
}
