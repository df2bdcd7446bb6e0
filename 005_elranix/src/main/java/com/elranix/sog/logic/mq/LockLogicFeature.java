/*
 * Holds a lock logic feature in internal form for publishing, with ids as strings and times as
 * Date values; LockLogicFeatureMessage carries the same facts as formatted strings and minimal
 * lock, user, site and key objects. It has no logic: every field is set and read as given, and
 * nothing checks that the fields agree with each other.
 */
package com.elranix.sog.logic.mq;

import com.elranix.sog.logic.api.LogicFeature;

import java.util.Date;

/**
 * A logic feature that came into force on a lock (time delay, cooldown, ...), to be published: who
 * started it with which key at which site, when it started and expires, and its state.
 */
public class LockLogicFeature {

    private LogicFeature.eLogicFeatureType featureType;
    private Date startedOn;
    private Date expireOn;
    /**
     * Stored as given; nothing derives it from startedOn and expireOn or checks it against them.
     */
    private Integer durationSeconds;
    private String userId;
    private String keyId;
    private String lockId;
    private String pointId;
    /**
     * Declared as Object so each feature type can carry its own state class; readers must check
     * the type before casting.
     */
    private Object state;

    public LogicFeature.eLogicFeatureType getFeatureType() {
        return featureType;
    }

    public void setFeatureType(LogicFeature.eLogicFeatureType featureType) {
        this.featureType = featureType;
    }

    public Date getStartedOn() {
        return startedOn;
    }

    public void setStartedOn(Date startedOn) {
        this.startedOn = startedOn;
    }

    public Date getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(Date expireOn) {
        this.expireOn = expireOn;
    }

    public Integer getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(Integer durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }
}
