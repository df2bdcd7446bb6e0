/*
 * Reports one site inspection as a JAXB bean bound by field: its id, an outcome and a reason from
 * the two nested enums, a free-text comment and warning, who created it and when, and two lists.
 * Both lists are wrapped: dockRequired holds keyholderDock elements and locks holds lock elements.
 * Nothing here ties outcome to reason or checks which list is filled.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.Lock;
import com.elranix.glam.api.minimal.UserMinimal;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Outcome of a site inspection: the keys still to be docked, or the locks still open.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SiteInspection {

    /**
     * The Java name eOutcome is written in the schema as eInspectionOutcome, so the schema type
     * name differs from the Java one. The XML values are the constant names.
     */
    @XmlType(name = "eInspectionOutcome")
    @XmlEnum
    public enum eOutcome {
        PENDING,
        SUCCEEDED,
        FAILED;
    }

    /**
     * The six reasons are independent constants, and this class does not restrict which reasons go
     * with which outcome.
     */
    @XmlType(name = "eInspectionReason")
    @XmlEnum
    public enum eReason {
        NO_INSPECTION_MADE,
        EVERYTHING_LOCKED,
        KEYS_REQUIRED_DOCKED,
        ACTION_REQUIRED_LOCKS_UNLOCKED,
        EXCEPTION_FOR_UNLOCKED,
        UNLOCKED_NO_EXCEPTION;
    }

    @XmlElement(name = "id")
    private Integer id;
    @XmlElement(name = "outcome")
    private eOutcome outcome;
    @XmlElement(name = "reason")
    private eReason reason;
    @XmlElement(name = "comment")
    private String comment;
    @XmlElement(name = "warning")
    private String warning;
    @XmlElement(name = "createdOn")
    private Integer createdOn;
    @XmlElement(name = "createdBy")
    private UserMinimal createdBy;
    /**
     * A null list writes no wrapper element, while an empty list writes an empty dockRequired
     * element. Both setters keep the caller's own List objects rather than copies.
     */
    @XmlElementWrapper(name = "dockRequired")
    @XmlElement(name = "keyholderDock")
    private List<KeyholderDock> dockRequired;
    @XmlElementWrapper(name = "locks")
    @XmlElement(name = "lock")
    private List<Lock> locks;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public eOutcome getOutcome() {
        return outcome;
    }

    public void setOutcome(eOutcome outcome) {
        this.outcome = outcome;
    }

    public eReason getReason() {
        return reason;
    }

    public void setReason(eReason reason) {
        this.reason = reason;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public Integer getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Integer createdOn) {
        this.createdOn = createdOn;
    }

    public UserMinimal getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(UserMinimal createdBy) {
        this.createdBy = createdBy;
    }

    public List<KeyholderDock> getDockRequired() {
        return dockRequired;
    }

    public void setDockRequired(List<KeyholderDock> dockRequired) {
        this.dockRequired = dockRequired;
    }

    public List<Lock> getLocks() {
        return locks;
    }

    public void setLocks(List<Lock> locks) {
        this.locks = locks;
    }
}
