/*
 * Builds and maps rows of the glam_his_actionable history table, each a snapshot of a
 * GlamLogicActionable plus a tag naming what happened to it. Every static factory calls
 * fromOriginal to copy the live item's fields into a fresh instance, then sets hisAction to a
 * fixed string, leaving persistence to the caller. This code does not fill hisId or lastChangedOn:
 * the first comes from the identity column on insert, and the second is mapped read-only.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.glam.api.ActionableLog;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Audit trail for logical actionable logs.
 */
@Entity
@Table(name = "glam_his_actionable")
@XmlRootElement
public class GlamHisLogicActionable implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Every factory leaves this null, and IDENTITY generation means it only gets a value once the
     * row is inserted and flushed, so a freshly built snapshot has no id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    
    @Column(name = "action_id")
    private String actionId;
   
    /**
     * Stored as the constant's name rather than its ordinal, so renaming an eActionLogType
     * constant leaves older history rows unreadable, while reordering constants does no harm.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "action_type")    
    private ActionableLog.eActionLogType actionType;
    
    @Column(name = "access_object_id")
    private String accessObjectId;
    
    @Column(name = "access_point_id")
    private String accessPointId;
    
    @Column(name = "usr_id")
    private String usrId;
    
    /**
     * Uses the same name-based storage as actionType and keeps the state the item had when the
     * snapshot was taken.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "action_state")
    private ActionableLog.eActionLogState actionState;
    
    @Column(name = "changed_by")
    private String changedBy;
    
    @Column(name = "changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date changedOn;
    
    @Column(name = "stakeholder_id")
    private String stakeholderId;
    
    @Column(name = "transaction_id")
    private String transactionId;
   
    @Column(name = "clearable")
    private boolean clearable;    
    
    @Column(name = "time_action_logged")
    private Integer timeActionLogged;
    
    @Column(name = "point_id")
    private String pointId;
    
    @Column(name = "request_id")
    private Integer requestId;
    
    @Column(name = "asset_id")
    private Integer assetId;
    
    /**
     * Mapped with insertable and updatable false, so JPA never writes this field; a value set
     * through setLastChangedOn is not saved, and the field only has meaning on instances loaded
     * from the table.
     */
    @Column(name = "last_changed_on",updatable = false,insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    
    /**
     * fromOriginal fills this from the item's changedBy, so it equals changedBy in every snapshot
     * the factories build.
     */
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    
    /**
     * A free-text tag that the factories below set, one string per kind of event; queries that
     * filter history by event must use exactly the strings those factories write.
     */
    @Column(name = "his_action")
    private String hisAction;

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public ActionableLog.eActionLogType getActionType() {
        return actionType;
    }

    public void setActionType(ActionableLog.eActionLogType actionType) {
        this.actionType = actionType;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public ActionableLog.eActionLogState getActionState() {
        return actionState;
    }

    public void setActionState(ActionableLog.eActionLogState actionState) {
        this.actionState = actionState;
    }

    public String getChangedBy() {
        return changedBy;
    }

    public void setChangedBy(String changedBy) {
        this.changedBy = changedBy;
    }

    public Date getChangedOn() {
        return changedOn;
    }

    public void setChangedOn(Date changedOn) {
        this.changedOn = changedOn;
    }

    public String getStakeholderId() {
        return stakeholderId;
    }

    public void setStakeholderId(String stakeholderId) {
        this.stakeholderId = stakeholderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public boolean isClearable() {
        return clearable;
    }

    public void setClearable(boolean clearable) {
        this.clearable = clearable;
    }

    public Integer getTimeActionLogged() {
        return timeActionLogged;
    }

    public void setTimeActionLogged(Integer timeActionLogged) {
        this.timeActionLogged = timeActionLogged;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
    
     // Factories ///////////////////////////////////////////////////////////////
    
    @XmlTransient
    public static GlamHisLogicActionable created(GlamLogicActionable item){
        // Records an item being added; the tag is ADDED, which is the same word the request reason
        // history uses for its added factory.
        GlamHisLogicActionable hisActionable = GlamHisLogicActionable.fromOriginal(item);        
        hisActionable.setHisAction("ADDED");        
        return hisActionable;
    }
    @XmlTransient
    public static GlamHisLogicActionable updated(GlamLogicActionable item){
        // Copies whatever values the item holds at call time, so calling it after the change is
        // applied records the new state.
        GlamHisLogicActionable hisActionable = GlamHisLogicActionable.fromOriginal(item);        
        hisActionable.setHisAction("UPDATED");        
        return hisActionable;
    }
    @XmlTransient
    public static GlamHisLogicActionable deleted(GlamLogicActionable item){
        // A DELETED row still copies every field, so the history keeps the last content of the
        // removed item.
        GlamHisLogicActionable hisActionable = GlamHisLogicActionable.fromOriginal(item);        
        hisActionable.setHisAction("DELETED");        
        return hisActionable;
    }
     @XmlTransient
    public static GlamHisLogicActionable acknowledged(GlamLogicActionable item){
        // Only tags the snapshot; the acknowledged state is whatever actionState the item already
        // carries, because this factory does not change it.
        GlamHisLogicActionable hisActionable = GlamHisLogicActionable.fromOriginal(item);        
        hisActionable.setHisAction("ACKNOWLEDGED");        
        return hisActionable;
    }
    @XmlTransient
    public static GlamHisLogicActionable cleared(GlamLogicActionable item){
        // Like the other factories, it leaves clearable and actionState as the item has them and
        // only sets the tag, so the caller must update the item first if the snapshot should show
        // it cleared.
        GlamHisLogicActionable hisActionable = GlamHisLogicActionable.fromOriginal(item);        
        hisActionable.setHisAction("CLEAERED");        
        return hisActionable;
    }
    
     @XmlTransient
    public static GlamHisLogicActionable fromOriginal(GlamLogicActionable item){
        // A null item fails with NullPointerException at the first getter call; hisId, hisAction
        // and lastChangedOn stay null here, and the factories supply hisAction.
        GlamHisLogicActionable history = new GlamHisLogicActionable();
       history.setActionId(item.getActionId());
       history.setActionType(item.getActionType());
       history.setAccessObjectId(item.getAccessObjectId());
       history.setAccessPointId(item.getAccessPointId());
       history.setUsrId(item.getUsrId());
       history.setActionState(item.getActionState());
       history.setChangedBy(item.getChangedBy());
       // lastChangedBy is taken from changedBy, not from any last-changed field of the item.
       history.setLastChangedBy(item.getChangedBy());
       // changedOn is the item's own timestamp and is separate from lastChangedOn, which this
       // method never sets.
       history.setChangedOn(item.getChangedOn());
       history.setStakeholderId(item.getStakeholderId());
       history.setTransactionId(item.getTransactionId());
       history.setClearable(item.isClearable());
       history.setTimeActionLogged(item.getTimeActionLogged());
       history.setPointId(item.getPointId());
       history.setRequestId(item.getRequestId());
       history.setAssetId(item.getAssetId());
       return history;
    }
    
}
