package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A feature in force on an asset of a site, with the asset it applies to.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AssetFeature {

    @XmlElement(name = "asset")
    private SchemaAsset asset;
    /**
     * Declared as the base type. A subclass instance is written with a type marker, which JAXB can
     * only name for classes listed in LogicFeature's XmlSeeAlso.
     */
    @XmlElement(name = "feature")
    private LogicFeature feature;

    public SchemaAsset getAsset() {
        return asset;
    }

    public void setAsset(SchemaAsset asset) {
        this.asset = asset;
    }

    public LogicFeature getFeature() {
        return feature;
    }

    public void setFeature(LogicFeature feature) {
        this.feature = feature;
    }
}
