/*
 * Data holder that JAXB turns to and from an XML element derived from the class name, with one
 * child element per field. Under field access JAXB reads and writes the fields directly, so the
 * getters and setters serve Java callers only and add no checks or conversion. Most values are
 * boxed types that stay null when their element is absent; the exceptions are the primitive serial
 * number and the entry type, which starts as MULTIPLE.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssetLogic")
public class AssetLogic {
    @XmlElementWrapper(name = "states")
    @XmlElement(name = "stateItem") LockOperation operations;
    @XmlElement(name = "assetId") private Integer assetId;
    @XmlElement(name = "apId") private String apId;
    @XmlElement(name = "rfId") private Long rfId;
    /**
     * Primitive, so an absent serialNo element leaves 0 rather than null, and a caller can't tell
     * a missing value from a real 0.
     */
    @XmlElement(name = "serialNo") private int serialNo;
    @XmlElement(name = "description") private String description;
    /**
     * Boxed, so getIsExitLock may return null, and unboxing that into a boolean throws
     * NullPointerException.
     */
    @XmlElement(name = "isExitLock") private Boolean isExitLock;
    /**
     * JAXB builds the object with the no-arg constructor and sets only the elements it finds, so a
     * document without entryType keeps MULTIPLE; setEntryType(null) still clears it, and
     * getEntryType then returns null.
     */
    @XmlElement(name = "entryType") private ICommonEnums.eEntryType entryType = ICommonEnums.eEntryType.MULTIPLE;
    @XmlElement(name = "minTime") private Integer minTime;
    @XmlElement(name = "privateKey") private String privateKey;
    @XmlElement(name = "featureVersion") private Integer featureVersion;
    @XmlElement(name = "pendingKey") private String pendingKey;
    /**
     * No relation between timeDelay and timeDelayGrace is enforced here; each is set and read on
     * its own.
     */
    @XmlElement(name = "timeDelay") private Integer timeDelay;
    @XmlElement(name = "timeDelayGrace") private Integer timeDelayGrace;
    @XmlElement(name = "duressEnabled") private Boolean duressEnabled;
    @XmlElement(name = "duressDelay") private Integer duressDelay;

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
     * Returns the stored reference itself, so changes made to it show up in this object and in its
     * next marshalled output.
     */
    public LockOperation getOperations() {
        return operations;
    }

    public void setOperations(LockOperation operations) {
        this.operations = operations;
    }

    public Long getRfId() {
        return rfId;
    }

    public void setRfId(Long rfId) {
        this.rfId = rfId;
    }

    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getIsExitLock() {
        return isExitLock;
    }

    public void setIsExitLock(Boolean isExitLock) {
        this.isExitLock = isExitLock;
    }

    public ICommonEnums.eEntryType getEntryType() {
        return entryType;
    }

    public void setEntryType(ICommonEnums.eEntryType entryType) {
        this.entryType = entryType;
    }

    public Integer getMinTime() {
        return minTime;
    }

    public void setMinTime(Integer minTime) {
        this.minTime = minTime;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public Integer getFeatureVersion() {
        return featureVersion;
    }

    public void setFeatureVersion(Integer featureVersion) {
        this.featureVersion = featureVersion;
    }

    public String getPendingKey() {
        return pendingKey;
    }

    public void setPendingKey(String pendingKey) {
        this.pendingKey = pendingKey;
    }

    public Integer getTimeDelay() {
        return timeDelay;
    }

    public void setTimeDelay(Integer timeDelay) {
        this.timeDelay = timeDelay;
    }

    public Integer getTimeDelayGrace() {
        return timeDelayGrace;
    }

    public void setTimeDelayGrace(Integer timeDelayGrace) {
        this.timeDelayGrace = timeDelayGrace;
    }

    /**
     * Like the other Boolean fields, this is null when never set, so test it with
     * Boolean.TRUE.equals rather than by unboxing.
     */
    public Boolean getDuressEnabled() {
        return duressEnabled;
    }

    public void setDuressEnabled(Boolean duressEnabled) {
        this.duressEnabled = duressEnabled;
    }

    public Integer getDuressDelay() {
        return duressDelay;
    }

    public void setDuressDelay(Integer duressDelay) {
        this.duressDelay = duressDelay;
    }
}
