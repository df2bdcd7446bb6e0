/*
 * Maps a row of glam_actionable on top of GlamActionableBase, adding a request id, an asset id and
 * acknowledgement details. It also holds three read-only links: to a site asset request, a site
 * asset and a site transaction request. resetAcknowledgement clears the acknowledgement and moves
 * the action state back to UNACKNOWLEDGED through setters inherited from the base class.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.dbo.GlamActionableBase;
import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_actionable")
@XmlRootElement
public class GlamLogicActionable extends GlamActionableBase implements IPrimaryKey, Serializable
{
    // <editor-fold defaultstate="collapsed" desc="attributes ...">
    @Column(name = "request_id")
    private Integer requestId;
    
    /**
     * The asset_id column is also part of both composite joins below. The stored value changes
     * only through assetId, never through the associated objects.
     */
    @Column(name = "asset_id")
    private Integer assetId;

    @Column(name = "acknowledged_by")
    private String acknowledgedBy;
    
    @Column(name = "acknowledged_on")    
    @Temporal(TemporalType.TIMESTAMP)
    private Date acknowledgedOn;
    
    /**
     * Matches on request_id, access_point_id and asset_id together, so the link loads only when a
     * row agrees on all three. With IGNORE, a partial or missing match leaves glamSiteAssetRequest
     * null.
     */
    @JoinColumns({
                     @JoinColumn(
                            name="request_id", 
                            referencedColumnName="request_id", 
                            insertable = false, 
                            updatable = false
                        ),
                     @JoinColumn(
                            name="access_point_id", 
                            referencedColumnName="access_point_id", 
                            insertable = false, 
                            updatable = false
                        ),
                     @JoinColumn(
                            name="asset_id", 
                            referencedColumnName="asset_id", 
                            insertable = false, 
                            updatable = false
                        )
                 })
    @OneToOne(optional=true)
    @NotFound(action= NotFoundAction.IGNORE)    
    private GlamSiteTransactionApAssetRequest glamSiteAssetRequest;
    
    /**
     * Joins this row's point_id to site_point_id and asset_id to asset_id. It does not use
     * request_id, so it can resolve even when no request is linked.
     */
    @JoinColumns({
                     @JoinColumn(
                            name="point_id", 
                            referencedColumnName="site_point_id", 
                            insertable = false, 
                            updatable = false
                        ),
                     @JoinColumn(
                            name="asset_id", 
                            referencedColumnName="asset_id", 
                            insertable = false, 
                            updatable = false
                        )
                 })
    @OneToOne(optional=true)
    @NotFound(action= NotFoundAction.IGNORE)    
    private GlamSiteApAsset glamSiteApAsset;
    
    
    /**
     * request_id is read-only on this side as well. Change requestId to point the actionable at
     * another request, and expect null here when no request row matches.
     */
    @JoinColumn(name="request_id", referencedColumnName="request_id", insertable = false, updatable = false)
    @OneToOne(optional=true)
    @NotFound(action= NotFoundAction.IGNORE)    
    private GlamSiteTransactionRequest glamSiteTransactionRequest;
    // </editor-fold>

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
    
    // <editor-fold defaultstate="collapsed" desc="getter / setter">
    public GlamSiteTransactionApAssetRequest getGlamSiteAssetRequest() {
        return glamSiteAssetRequest;
    }

    public void setGlamSiteAssetRequest(GlamSiteTransactionApAssetRequest glamSiteAssetRequest) {
        this.glamSiteAssetRequest = glamSiteAssetRequest;
    }

    public GlamSiteTransactionRequest getGlamSiteTransactionRequest() {
        return glamSiteTransactionRequest;
    }

    public void setGlamSiteTransactionRequest(GlamSiteTransactionRequest glamSiteTransactionRequest) {
        this.glamSiteTransactionRequest = glamSiteTransactionRequest;
    }

    public String getAcknowledgedBy() {
        return acknowledgedBy;
    }

    public void setAcknowledgedBy(String acknowledgedBy) {
        this.acknowledgedBy = acknowledgedBy;
    }

    public Date getAcknowledgedOn() {
        return acknowledgedOn;
    }

    public void setAcknowledgedOn(Date acknowledgedOn) {
        this.acknowledgedOn = acknowledgedOn;
    }

    public GlamSiteApAsset getGlamSiteApAsset() {
        return glamSiteApAsset;
    }

    public void setGlamSiteApAsset(GlamSiteApAsset glamSiteApAsset) {
        this.glamSiteApAsset = glamSiteApAsset;
    }
    // </editor-fold>

    
    @Transient
    public void resetAcknowledgement(String userId) { 
        // Clears both acknowledgement fields before resetting the state, then records who made the
        // reset and when. The changes stay in memory until the entity is managed or merged and
        // then flushed.
        this.acknowledgedOn=null;
        this.acknowledgedBy=null;
        this.setActionState(ActionableLog.eActionLogState.UNACKNOWLEDGED);
        this.setChangedBy(userId);
        // Calendar.getInstance().getTime() yields the current instant as a Date, the same moment
        // that new Date() would give.
        this.setChangedOn(Calendar.getInstance().getTime());
    }
    
    @Override
    public String toString() {
        // Uses getActionId from the base class, so instances print by action id alone, for example
        // "[ actionId=12 ]".
        return "com.elranix.glam.dbo.GlamLogicActionable[ actionId=" + getActionId() + " ]";
    }
}
