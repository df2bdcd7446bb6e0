package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request to create or update a schema asset. Features are named by id only.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaAssetCreate extends SchemaAssetBase {

    /**
     * Bound to the same <feature> element name as SchemaAsset.features, but each entry is read as
     * a BaseEntity; null when the request has none.
     */
    @XmlElement(name = "feature")
    private BaseEntity[] features;

    public BaseEntity[] getFeatures() {
        return features;
    }

    public void setFeatures(BaseEntity[] features) {
        this.features = features;
    }
}
