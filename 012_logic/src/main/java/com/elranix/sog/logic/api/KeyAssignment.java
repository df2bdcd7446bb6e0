/*
 * Pairs a Key with a Keyholder and records who requested and handled that pairing, when, why and
 * with what comment, marshalled by JAXB field by field. No method checks or links the values, so
 * state, action and the timestamps mean only what callers put in them.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.Keyholder;
import com.elranix.krest.base.SystemUser;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyAssignment")
public class KeyAssignment {
    @XmlElement(name = "id") private Integer id;
    @XmlElement(name = "key") private Key key;
    @XmlElement(name = "keyholder") private Keyholder keyholder;
    /**
     * State and action are free-form strings with no fixed set of values here; any text, including
     * null, is accepted and marshalled as given.
     */
    @XmlElement(name = "state") private String state;
    @XmlElement(name = "action") private String action;
    @XmlElement(name = "requestedBy") private SystemUser requestedBy;
    /**
     * java.util.Date is mutable and the getters return the stored instance, so changing a returned
     * Date also changes this record.
     */
    @XmlElement(name = "requestedOn") private Date requestedOn;
    /**
     * Stays null until set; nothing here keeps handledOn after requestedOn.
     */
    @XmlElement(name = "handledBy") private SystemUser handledBy;
    @XmlElement(name = "handledOn") private Date handledOn;
    @XmlElement(name = "reason") private GenericReason reason;
    @XmlElement(name = "comment") private String comment;
    @XmlElement(name = "lastChangedOn") private Date lastChangedOn;
    /**
     * Set independently of the other dates; no setter derives lastChangedOn from them.
     */
    @XmlElement(name = "acknowledgedOn") private Date acknowledgedOn;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public Keyholder getKeyholder() {
        return keyholder;
    }

    /**
     * The parameter is spelled keyHolder but assigns the keyholder field; JAXB uses field access
     * and never calls this setter.
     */
    public void setKeyholder(Keyholder keyHolder) {
        this.keyholder = keyHolder;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public SystemUser getRequestedBy() {
        return requestedBy;
    }

    public void setRequestedBy(SystemUser requestedBy) {
        this.requestedBy = requestedBy;
    }

    public SystemUser getHandledBy() {
        return handledBy;
    }

    public void setHandledBy(SystemUser handledBy) {
        this.handledBy = handledBy;
    }

    public GenericReason getReason() {
        return reason;
    }

    public void setReason(GenericReason reason) {
        this.reason = reason;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getRequestedOn() {
        return requestedOn;
    }

    public void setRequestedOn(Date requestedOn) {
        this.requestedOn = requestedOn;
    }

    public Date getHandledOn() {
        return handledOn;
    }

    public void setHandledOn(Date handledOn) {
        this.handledOn = handledOn;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public Date getAcknowledgedOn() {
        return acknowledgedOn;
    }

    public void setAcknowledgedOn(Date acknowledgedOn) {
        this.acknowledgedOn = acknowledgedOn;
    }
}
