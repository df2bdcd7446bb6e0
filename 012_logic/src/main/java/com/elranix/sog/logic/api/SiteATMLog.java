/*
 * Records one log entry for an asset as a JAXB bean bound by field, and declares the three enums
 * that type its operation, confirmation and notification fields. The user, access object, access
 * point and site point ids are strings, while assetId and siteNumber are Integers. Alongside the
 * ids it carries siteName, atmName and glamAssetName, which this class stores but does not derive
 * from the ids.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One logged opening or closing of a cash management asset, with its confirmation and
 * notification state.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SiteATMLog {

    @XmlType(name = "eOperation")
    @XmlEnum
    public enum eOperation {
        OPENED,
        CLOSED;
    }

    @XmlType(name = "eConfirmationStatus")
    @XmlEnum
    public enum eConfirmationStatus {
        UNCONFIRMED,
        CONFIRMED;

        /**
         * Does an exact, case-sensitive lookup through valueOf. "CONFIRMED" maps to CONFIRMED,
         * "confirmed" throws IllegalArgumentException, and null throws NullPointerException. Only
         * this enum of the three offers fromValue.
         */
        public static eConfirmationStatus fromValue(String v) {
            return valueOf(v);
        }
    }

    /**
     * With PENDING as the sole constant, notified can hold only PENDING or null.
     */
    @XmlType(name = "eNotificationStatus")
    @XmlEnum
    public enum eNotificationStatus {
        PENDING;
    }

    @XmlElement(name = "id")
    private String id;
    @XmlElement(name = "userId")
    private String userId;
    @XmlElement(name = "accessObjectId")
    private String accessObjectId;
    @XmlElement(name = "accessPointId")
    private String accessPointId;
    @XmlElement(name = "sitePointId")
    private String sitePointId;
    @XmlElement(name = "assetId")
    private Integer assetId;
    @XmlElement(name = "operation")
    private eOperation operation;
    @XmlElement(name = "confirmation")
    private eConfirmationStatus confirmation;
    /**
     * The annotation fixes eventOccured as the element name. Renaming the field alone leaves the
     * XML unchanged, but changing the annotation changes what clients send and receive.
     */
    @XmlElement(name = "eventOccured")
    private Integer eventOccured;
    @XmlElement(name = "notified")
    private eNotificationStatus notified;
    @XmlElement(name = "siteNumber")
    private Integer siteNumber;
    /**
     * porId and porIdAlt are two independent strings; the class neither requires one when the
     * other is missing nor compares them.
     */
    @XmlElement(name = "porId")
    private String porId;
    @XmlElement(name = "porIdAlt")
    private String porIdAlt;
    @XmlElement(name = "siteName")
    private String siteName;
    /**
     * siteName, atmName and glamAssetName are stored beside the ids, and setting an id does not
     * update them.
     */
    @XmlElement(name = "atmName")
    private String atmName;
    @XmlElement(name = "glamAssetName")
    private String glamAssetName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getSitePointId() {
        return sitePointId;
    }

    public void setSitePointId(String sitePointId) {
        this.sitePointId = sitePointId;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public eOperation getOperation() {
        return operation;
    }

    public void setOperation(eOperation operation) {
        this.operation = operation;
    }

    public eConfirmationStatus getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(eConfirmationStatus confirmation) {
        this.confirmation = confirmation;
    }

    public Integer getEventOccured() {
        return eventOccured;
    }

    public void setEventOccured(Integer eventOccured) {
        this.eventOccured = eventOccured;
    }

    public eNotificationStatus getNotified() {
        return notified;
    }

    public void setNotified(eNotificationStatus notified) {
        this.notified = notified;
    }

    public Integer getSiteNumber() {
        return siteNumber;
    }

    public void setSiteNumber(Integer siteNumber) {
        this.siteNumber = siteNumber;
    }

    public String getPorId() {
        return porId;
    }

    public void setPorId(String porId) {
        this.porId = porId;
    }

    public String getPorIdAlt() {
        return porIdAlt;
    }

    public void setPorIdAlt(String porIdAlt) {
        this.porIdAlt = porIdAlt;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getAtmName() {
        return atmName;
    }

    public void setAtmName(String atmName) {
        this.atmName = atmName;
    }

    public String getGlamAssetName() {
        return glamAssetName;
    }

    public void setGlamAssetName(String glamAssetName) {
        this.glamAssetName = glamAssetName;
    }
}
