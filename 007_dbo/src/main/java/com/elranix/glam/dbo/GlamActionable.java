/*
 * Maps one row of the glam_actionable table to a JPA entity that can also be written out as an XML
 * root element. Each related record is held twice: once as a writable scalar id column, and once
 * as a read-only many-to-one link that reuses that column. Links are therefore changed only
 * through the id setters, and a link whose id matches no row loads as null instead of failing.
 * Three tag collections are never stored and are filled in by callers. Identity, hashing and
 * equality rest on actionId alone.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.glam.dbo.iot.Node;
import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_actionable")
@XmlRootElement
@NamedQueries({
    // Each named query matches a single column by equality. findByChangedOn needs the exact
    // timestamp, not a range. pointId, clearable, timeActionLogged, nodeId, deviceId and assetId
    // have no named query.
    @NamedQuery(name = "GlamActionable.findAll", query = "SELECT g FROM GlamActionable g"),
    @NamedQuery(name = "GlamActionable.findByActionId", query = "SELECT g FROM GlamActionable g WHERE g.actionId = :actionId"),
    @NamedQuery(name = "GlamActionable.findByActionType", query = "SELECT g FROM GlamActionable g WHERE g.actionType = :actionType"),
    @NamedQuery(name = "GlamActionable.findByAccessObjectId", query = "SELECT g FROM GlamActionable g WHERE g.accessObjectId = :accessObjectId"),
    @NamedQuery(name = "GlamActionable.findByAccessPointId", query = "SELECT g FROM GlamActionable g WHERE g.accessPointId = :accessPointId"),
    @NamedQuery(name = "GlamActionable.findByUsrId", query = "SELECT g FROM GlamActionable g WHERE g.usrId = :usrId"),
    @NamedQuery(name = "GlamActionable.findByActionState", query = "SELECT g FROM GlamActionable g WHERE g.actionState = :actionState"),
    @NamedQuery(name = "GlamActionable.findByChangedBy", query = "SELECT g FROM GlamActionable g WHERE g.changedBy = :changedBy"),
    @NamedQuery(name = "GlamActionable.findByChangedOn", query = "SELECT g FROM GlamActionable g WHERE g.changedOn = :changedOn"),
    @NamedQuery(name = "GlamActionable.findByStakeholderId", query = "SELECT g FROM GlamActionable g WHERE g.stakeholderId = :stakeholderId"),
    @NamedQuery(name = "GlamActionable.findByTransactionId", query = "SELECT g FROM GlamActionable g WHERE g.transactionId = :transactionId")})
@SuppressWarnings({"PersistenceUnitPresent", "FieldMayBeFinal"})
public class GlamActionable implements IPrimaryKey, Serializable {

    private static final long serialVersionUID = 1L;
    // The key is a String that is not generated here, so it must be set through the constructor,
    // setActionId or setId before the entity is persisted.
    @Id
    @Basic(optional = false)
    @Column(name = "action_id")
    private String actionId;
    // EnumType.STRING stores the constant's name, so stored rows depend on the enum constant names
    // rather than their order. Renaming a constant leaves existing rows unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "action_type")
    private ActionableLog.eActionLogType actionType;
    @Column(name = "access_object_id")
    private String accessObjectId;
    @Column(name = "access_point_id")
    private String accessPointId;
    // The site (point) the action is about, for site actions.
    @Column(name = "point_id")
    private String pointId;
    @Column(name = "usr_id")
    private String usrId;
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
    // This is a primitive column that the no-argument constructor sets to true. New actions are
    // clearable unless a caller sets it to false.
    @Column(name = "clearable")
    private boolean clearable;
    // This column is nullable. getTimeActionLogged hides the null from callers.
    @Column(name = "time_action_logged")
    private Integer timeActionLogged;
    @Column(name = "node_id")
    private Integer nodeId;
    @Column(name = "device_id")
    private Integer deviceId;
    @Column(name = "asset_id")
    private Integer assetId;
    // The link shares access_object_id with the scalar field. Because insertable and updatable are
    // false, the scalar field alone decides what is written. IGNORE makes an id with no matching
    // row load as a null link. The other links below follow the same pattern.
    @JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAccessObject glamAccessObject;
    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAccessPoint glamAccessPoint;
    @JoinColumn(name = "transaction_id", referencedColumnName = "transaction_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamTransaction glamTransaction;
    @JoinColumn(name = "asset_id", referencedColumnName = "asset_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAsset glamAsset;
    // usr_id is joined to the user_id column of the holder table, not to a column with the same
    // name.
    @JoinColumn(name = "usr_id", referencedColumnName = "user_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamObjholder user;
    // stakeholder_id is joined to the stakeholder's sh_id column.
    @JoinColumn(name = "stakeholder_id", referencedColumnName = "sh_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamSrmStakeholder stakeholder;
    // Node and device links use Integer ids, unlike the String ids of the other links.
    @JoinColumn(name = "node_id", referencedColumnName = "node_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private Node glamNode;
    @JoinColumn(name = "device_id", referencedColumnName = "device_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private Device glamDevice;

    // special
    @Transient
    private Collection<GlamTag> apTags = null;
    // None of the tag collections are persisted. Each stays null until a caller sets it.
    @Transient
    private Collection<GlamTag> ohTags = null;
    @Transient
    private Collection<GlamTag> aoTags = null;

    // JPA also uses this constructor when it loads a row, then overwrites clearable with the
    // column's stored value.
    public GlamActionable() {
        clearable = true;
    }

    public GlamActionable(String actionId) {
        // Calling this() first keeps the clearable default for entities built with an id.
        this();
        this.actionId = actionId;
    }

    // This method satisfies IPrimaryKey and has the same effect as setActionId.
    @Override
    public void setId(String id){
        actionId = id;
    }
    
    public GlamAccessObject getGlamAccessObject() {
        return glamAccessObject;
    }

    // This setter only replaces the in-memory reference. Nothing about it reaches the database, so
    // to move the link, call setAccessObjectId.
    public void setGlamAccessObject(GlamAccessObject glamAccessObject) {
        this.glamAccessObject = glamAccessObject;
    }

    public GlamAccessPoint getGlamAccessPoint() {
        return glamAccessPoint;
    }

    public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint) {
        this.glamAccessPoint = glamAccessPoint;
    }

    public GlamTransaction getGlamTransaction() {
        return glamTransaction;
    }

    public void setGlamTransaction(GlamTransaction glamTransaction) {
        this.glamTransaction = glamTransaction;
    }

    public GlamObjholder getUser() {
        return user;
    }

    public void setUser(GlamObjholder user) {
        this.user = user;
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

    // Changing the id does not refresh glamAccessObject on an entity that is already loaded. The
    // link follows the new id only after the entity is reloaded.
    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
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
        // A stored null comes back as 0. For example, an unset column and a logged value of 0 both
        // return 0, so the Integer result is never null.
        return timeActionLogged == null ? 0 : timeActionLogged;
    }

    public void setTimeActionLogged(Integer timeActionLogged) {
        this.timeActionLogged = timeActionLogged;
    }

    public GlamSrmStakeholder getStakeholder() {
        return stakeholder;
    }

    public void setStakeholder(GlamSrmStakeholder stakeholder) {
        this.stakeholder = stakeholder;
    }

    public Integer getNodeId() {
        return nodeId;
    }

    public void setNodeId(Integer nodeId) {
        this.nodeId = nodeId;
    }

    public Node getGlamNode() {
        return glamNode;
    }

    public void setGlamNode(Node glamNode) {
        this.glamNode = glamNode;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public Device getGlamDevice() {
        return glamDevice;
    }

    public void setGlamDevice(Device glamDevice) {
        this.glamDevice = glamDevice;
    }

    // The asset accessors are named getAsset and setAsset, not getGlamAsset and setGlamAsset. As
    // with the other links, only setAssetId changes the stored asset_id.
    public Integer getAssetId(){ return assetId;}

    public GlamAsset getAsset() {return this.glamAsset;}

    public void setAssetId(Integer value){ assetId = value;}

    public void setAsset(GlamAsset value) { this.glamAsset = value;}

    @XmlTransient
    public Collection<GlamTag> getApTags() {
        return apTags;
    }

    public void setApTags(Collection<GlamTag> apTags) {
        this.apTags = apTags;
    }

    @XmlTransient
    public Collection<GlamTag> getOhTags() {
        return ohTags;
    }

    public void setOhTags(Collection<GlamTag> ohTags) {
        this.ohTags = ohTags;
    }

    @XmlTransient
    public Collection<GlamTag> getAoTags() {
        return aoTags;
    }

    public void setAoTags(Collection<GlamTag> aoTags) {
        this.aoTags = aoTags;
    }

    @Override
    public int hashCode() {
        // The hash depends only on actionId, matching equals. A null id hashes to 0.
        int hash = 0;
        hash += (actionId != null ? actionId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamActionable)) {
            return false;
        }
        GlamActionable other = (GlamActionable) object;
        // The first clause rejects a null id paired with a non-null one. The second rejects
        // differing non-null ids. Two instances with null ids both pass and compare equal. For
        // example, ids "A" and "A" are equal, "A" and "B" are not, and null and "A" are not.
        if ((this.actionId == null && other.actionId != null) || (this.actionId != null && !this.actionId.equals(other.actionId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Only the key appears in the text, so two instances differing in other fields print the
        // same.
        return "com.elranix.glam.dbo.GlamActionable[ actionId=" + actionId + " ]";
    }
}
