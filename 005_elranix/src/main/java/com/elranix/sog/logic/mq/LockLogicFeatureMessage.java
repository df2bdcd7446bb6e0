/*
 * Carries a lock logic feature out through JAXB with field access, so the XmlElement names on the
 * fields set the element names, each equal to its field name. Times are kept as strings, so
 * callers format them before setting them; lock, user, site and key are minimal objects marshalled
 * as nested elements. The class holds no logic.
 */
package com.elranix.sog.logic.mq;

import com.elranix.glam.api.minimal.KeyMinimal;
import com.elranix.glam.api.minimal.LockMinimal;
import com.elranix.glam.api.minimal.SiteMinimal;
import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.sog.logic.api.LogicFeature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Notification of a logic feature in force on a lock (a time delay or cooldown), as published and
 * as listed for a keyholder; times are formatted date strings.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LockLogicFeatureMessage {

    /**
     * An enum field, marshalled by JAXB as the constant name unless the enum maps its values
     * otherwise.
     */
    @XmlElement(name = "featureType")
    private LogicFeature.eLogicFeatureType featureType;
    @XmlElement(name = "durationSeconds")
    private Integer durationSeconds;
    @XmlElement(name = "startedOn")
    private String startedOn;
    @XmlElement(name = "expireOn")
    private String expireOn;
    /**
     * Kept apart from startedOn and expireOn; nothing in this class ties it to either.
     */
    @XmlElement(name = "date")
    private String date;
    /**
     * Typed as Object, so JAXB writes the runtime class with an xsi:type attribute and can marshal
     * it only if that class is known to the JAXB context.
     */
    @XmlElement(name = "state")
    private Object state;
    /**
     * A null reference is left out of the output, as JAXB omits null elements not marked nillable;
     * the same holds for user, site and key.
     */
    @XmlElement(name = "lock")
    private LockMinimal lock;
    @XmlElement(name = "user")
    private UserMinimal user;
    @XmlElement(name = "site")
    private SiteMinimal site;
    @XmlElement(name = "key")
    private KeyMinimal key;

    public LogicFeature.eLogicFeatureType getFeatureType() {
        return featureType;
    }

    public void setFeatureType(LogicFeature.eLogicFeatureType featureType) {
        this.featureType = featureType;
    }

    public Integer getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(Integer durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public String getStartedOn() {
        return startedOn;
    }

    public void setStartedOn(String startedOn) {
        this.startedOn = startedOn;
    }

    public String getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(String expireOn) {
        this.expireOn = expireOn;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }

    public LockMinimal getLock() {
        return lock;
    }

    public void setLock(LockMinimal lock) {
        this.lock = lock;
    }

    public UserMinimal getUser() {
        return user;
    }

    public void setUser(UserMinimal user) {
        this.user = user;
    }

    public SiteMinimal getSite() {
        return site;
    }

    public void setSite(SiteMinimal site) {
        this.site = site;
    }

    public KeyMinimal getKey() {
        return key;
    }

    public void setKey(KeyMinimal key) {
        this.key = key;
    }
}
