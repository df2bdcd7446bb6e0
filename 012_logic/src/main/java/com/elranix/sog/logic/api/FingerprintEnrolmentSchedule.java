/*
 * Binds an enrolment schedule to XML. It joins the ids that locate it (accessObjectId, keyBoxNo,
 * userId) with the display names of keyholder and requester, the time window, the print count and
 * two flags. Every field is an object type, so each may be null and is then left out of the XML.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A schedule for enrolling fingerprints of a keyholder on a key between start and end (seconds
 * since the epoch), with the number of prints to take and whether earlier prints are cleared.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FingerprintEnrolmentSchedule {

    /**
     * Fingerprint.enrolmentScheduleId holds an Integer of this kind to tie a print to its
     * schedule.
     */
    @XmlElement(name = "id")
    private Integer id;
    /**
     * accessObjectId and keyBoxNo are plain Strings, kept as given; nothing here checks their
     * format.
     */
    @XmlElement(name = "accessObjectId")
    private String accessObjectId;
    @XmlElement(name = "keyBoxNo")
    private String keyBoxNo;
    @XmlElement(name = "userId")
    private String userId;
    /**
     * Display text carried alongside userId. Only the keyholder's id is held; the requester
     * appears by name alone.
     */
    @XmlElement(name = "keyholderFullName")
    private String keyholderFullName;
    @XmlElement(name = "requesterFullName")
    private String requesterFullName;
    /**
     * Integer epoch seconds. Nothing here checks that start comes before end: start 1000 with end
     * 900 is accepted as is.
     */
    @XmlElement(name = "start")
    private Integer start;
    @XmlElement(name = "end")
    private Integer end;
    /**
     * Boxed, so null (not given) differs from 0. No range is enforced here.
     */
    @XmlElement(name = "fingerprintCount")
    private Integer fingerprintCount;
    @XmlElement(name = "clearFingerprints")
    private Boolean clearFingerprints;
    /**
     * Because the field is named isComplete, the accessors are getIsComplete and setIsComplete
     * rather than isComplete(). The XML element keeps the name isComplete, since field access is
     * used.
     */
    @XmlElement(name = "isComplete")
    private Boolean isComplete;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public String getKeyBoxNo() {
        return keyBoxNo;
    }

    public void setKeyBoxNo(String keyBoxNo) {
        this.keyBoxNo = keyBoxNo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getKeyholderFullName() {
        return keyholderFullName;
    }

    public void setKeyholderFullName(String keyholderFullName) {
        this.keyholderFullName = keyholderFullName;
    }

    public String getRequesterFullName() {
        return requesterFullName;
    }

    public void setRequesterFullName(String requesterFullName) {
        this.requesterFullName = requesterFullName;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }

    public Integer getFingerprintCount() {
        return fingerprintCount;
    }

    public void setFingerprintCount(Integer fingerprintCount) {
        this.fingerprintCount = fingerprintCount;
    }

    public Boolean getClearFingerprints() {
        return clearFingerprints;
    }

    public void setClearFingerprints(Boolean clearFingerprints) {
        this.clearFingerprints = clearFingerprints;
    }

    public Boolean getIsComplete() {
        return isComplete;
    }

    public void setIsComplete(Boolean isComplete) {
        this.isComplete = isComplete;
    }
}
