package com.elranix.sog.logic.batch;

import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.sog.logic.api.SchemaAssetMinimal;
import com.elranix.sog.logic.api.SiteMinimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The site transaction created from a row of a bulk schedule upload.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BulkScheduleRowSuccess {

    @XmlElement(name = "siteTransactionId")
    private String siteTransactionId;
    @XmlElement(name = "userId")
    private String userId;
    @XmlElement(name = "accessPointId")
    private String accessPointId;
    @XmlElement(name = "assetId")
    private Integer assetId;
    @XmlElement(name = "asset")
    private SchemaAssetMinimal asset;
    @XmlElement(name = "site")
    private SiteMinimal site;
    @XmlElement(name = "keyholder")
    private UserMinimal keyholder;

    public String getSiteTransactionId() {
        return siteTransactionId;
    }

    public void setSiteTransactionId(String siteTransactionId) {
        this.siteTransactionId = siteTransactionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public SchemaAssetMinimal getAsset() {
        return asset;
    }

    public void setAsset(SchemaAssetMinimal asset) {
        this.asset = asset;
    }

    public SiteMinimal getSite() {
        return site;
    }

    public void setSite(SiteMinimal site) {
        this.site = site;
    }

    public UserMinimal getKeyholder() {
        return keyholder;
    }

    public void setKeyholder(UserMinimal keyholder) {
        this.keyholder = keyholder;
    }
}
