package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A fingerprint template of a keyholder, Base64 encoded; when enrolled from a key it also carries
 * the time of enrolment (seconds since the epoch) and the enrolment schedule it belongs to.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Fingerprint {

    @XmlElement(name = "id")
    private Integer id;
    @XmlElement(name = "userId")
    private String userId;
    /**
     * Base64 text, so the template takes about three quarters of its length in bytes: 400
     * characters decode to 300 bytes.
     */
    @XmlElement(name = "data")
    private String data;
    /**
     * Null, like enrolledOn, for a print that was not enrolled from a key.
     */
    @XmlElement(name = "enrolmentScheduleId")
    private Integer enrolmentScheduleId;
    /**
     * Seconds since the epoch; multiply by 1000L to get milliseconds.
     */
    @XmlElement(name = "enrolledOn")
    private Integer enrolledOn;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Integer getEnrolmentScheduleId() {
        return enrolmentScheduleId;
    }

    public void setEnrolmentScheduleId(Integer enrolmentScheduleId) {
        this.enrolmentScheduleId = enrolmentScheduleId;
    }

    public Integer getEnrolledOn() {
        return enrolledOn;
    }

    public void setEnrolledOn(Integer enrolledOn) {
        this.enrolledOn = enrolledOn;
    }
}
