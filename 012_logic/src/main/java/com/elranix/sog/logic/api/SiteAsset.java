/*
 * Links a String pointId to one asset, given by its Integer assetId, and carries that asset's
 * mode. It is a JAXB bean bound by field with no logic.
 */
package com.elranix.sog.logic.api;

import com.elranix.sog.logic.api.ICommonEnums.eSiteorAssetMode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One asset of a site and its mode (operational or maintenance).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SiteAsset {

    @XmlElement(name = "pointId")
    private String pointId;
    @XmlElement(name = "assetId")
    private Integer assetId;
    /**
     * mode comes from ICommonEnums.eSiteorAssetMode. A null mode is left out of the XML, so
     * readers must allow it to be missing.
     */
    @XmlElement(name = "mode")
    private eSiteorAssetMode mode;

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public eSiteorAssetMode getMode() {
        return mode;
    }

    public void setMode(eSiteorAssetMode mode) {
        this.mode = mode;
    }
}
