package com.elranix.sog.logic.feature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Details of a time delay (or cooldown) in progress on a lock, sent back with the refusal: when
 * it started and ends, and the keyholder who started it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TimeDelay {

    /**
     * Times are kept as strings that are already formatted, so XML binding never converts a date.
     */
    @XmlElement(name = "startedOn")
    private String startedOn;
    @XmlElement(name = "endsOn")
    private String endsOn;
    /**
     * Id of the keyholder who started the delay; the two name fields belong to the same user.
     */
    @XmlElement(name = "userId")
    private String userId;
    @XmlElement(name = "firstName")
    private String firstName;
    @XmlElement(name = "lastName")
    private String lastName;

    public String getStartedOn() {
        return startedOn;
    }

    public void setStartedOn(String startedOn) {
        this.startedOn = startedOn;
    }

    public String getEndsOn() {
        return endsOn;
    }

    public void setEndsOn(String endsOn) {
        this.endsOn = endsOn;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
