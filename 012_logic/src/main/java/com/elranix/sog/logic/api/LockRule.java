/*
 * Binds one lock rule to XML: the asset and lock identifiers, a description, the lock's current
 * state from Lock.eLockState, and the state AssetRule.eRuleType requires. LockOperation holds a
 * list of these.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.Lock;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One rule of a lock operation sent to a key: the lock, its current state and the required one.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LockRule {

    @XmlElement(name = "assetId")
    private Integer assetId;
    @XmlElement(name = "apId")
    private String apId;
    /**
     * A primitive long, unlike the other fields, so it is never null. It defaults to 0 and is
     * always written to XML, even when never set.
     */
    @XmlElement(name = "rfId")
    private long rfId;
    @XmlElement(name = "description")
    private String description;
    /**
     * state is the lock's present state and rule the required one. They are different enum types,
     * so matching them needs an explicit mapping.
     */
    @XmlElement(name = "state")
    private Lock.eLockState state;
    @XmlElement(name = "rule")
    private AssetRule.eRuleType rule;

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public String getApId() {
        return apId;
    }

    public void setApId(String apId) {
        this.apId = apId;
    }

    /**
     * Returns 0 when never set, because the field is primitive.
     */
    public long getRfId() {
        return rfId;
    }

    public void setRfId(long rfId) {
        this.rfId = rfId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Lock.eLockState getState() {
        return state;
    }

    public void setState(Lock.eLockState state) {
        this.state = state;
    }

    public AssetRule.eRuleType getRule() {
        return rule;
    }

    public void setRule(AssetRule.eRuleType rule) {
        this.rule = rule;
    }
}
