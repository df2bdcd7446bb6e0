/*
 * Carries the ids of a newly created site transaction, and of the user, access point and asset it
 * belongs to, as a JAXB-bound record. Field access binds the four private fields directly under
 * the element names in their annotations, so the getters and setters play no part in marshalling.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Identifies a site transaction just created for one asset of a site.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SiteTransactionCreated {

    @XmlElement(name = "siteTransactionId")
    private String siteTransactionId;
    @XmlElement(name = "userId")
    private String userId;
    @XmlElement(name = "accessPointId")
    private String accessPointId;
    /**
     * Boxed, so an absent asset element leaves null rather than zero; the other three ids are
     * strings.
     */
    @XmlElement(name = "assetId")
    private Integer assetId;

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
}
