/*
 * Extends the shared asset fields with what a client sees in a listing: an apId string, the Lock,
 * the AssetGroup and the attached features.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.Lock;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A schema asset as returned to clients, with its lock, group and features where requested.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaAsset extends SchemaAssetBase {

    @XmlElement(name = "apId")
    private String apId;
    @XmlElement(name = "lock")
    private Lock lock;
    @XmlElement(name = "group")
    private AssetGroup group;
    /**
     * The array is written as repeated feature elements with no wrapper, one per entry, and a null
     * array writes none. setFeatures keeps the caller's array itself, so later changes to its
     * entries show through getFeatures.
     */
    @XmlElement(name = "feature")
    private LogicFeature[] features;

    public String getApId() {
        return apId;
    }

    public void setApId(String apId) {
        this.apId = apId;
    }

    public Lock getLock() {
        return lock;
    }

    public void setLock(Lock lock) {
        this.lock = lock;
    }

    public AssetGroup getGroup() {
        return group;
    }

    public void setGroup(AssetGroup group) {
        this.group = group;
    }

    public LogicFeature[] getFeatures() {
        return features;
    }

    public void setFeatures(LogicFeature[] features) {
        this.features = features;
    }
}
