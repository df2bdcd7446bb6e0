/*
 * Maps one row of glam_objholder_unsafe_point_history. Each row records a holder flagged by the
 * unsafe-lock monitor, together with the lock, the person, the key object, the site, two
 * timestamps, the reason and the run. Every field is a plain column with a getter and setter and
 * no entity joins, so loading a row loads nothing else. The class declares no @Id of its own, so
 * its identifier comes from GlamHistoryBase.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * History of the unsafe-lock monitor: one row per holder and lock flagged in a run (the pre-check
 * or the main run), with the names as they were at the time.
 */
@Entity
@Table(name = "glam_objholder_unsafe_point_history")
@XmlRootElement
public class GlamObjholderUnsafePointHistory extends GlamHistoryBase implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Why the holder was flagged. */
    public enum eUnsafeReason {
        /**
         * Stored by constant name (see the reason field), so renaming LOCK_UNSAFE or
         * KEY_NOT_DOCKED would leave existing rows unreadable. Adding or reordering constants
         * changes nothing already stored.
         */
        LOCK_UNSAFE,
        KEY_NOT_DOCKED
    }

    /** The monitor run that logged the row. */
    public enum eUnsafeRunType {
        PRE_CHECK,
        MAIN
    }

    /**
     * Lock, user, key object and site are held as plain string ids with no join to their entities,
     * so nothing here checks that they still exist.
     */
    @Column(name = "access_point_id")
    private String accessPointId;
    @Column(name = "lock_name")
    private String lockName;
    @Column(name = "user_id")
    private String userId;
    /**
     * The person's names are stored in the row itself rather than looked up through userId.
     */
    @Column(name = "first_name")
    private String firstName;
    @Column(name = "last_name")
    private String lastName;
    @Column(name = "access_object_id")
    private String accessObjectId;
    @Column(name = "access_object_box_no")
    private String accessObjectBoxNo;
    @Column(name = "site_point_id")
    private String sitePointId;
    @Column(name = "site_name")
    private String siteName;
    /**
     * TemporalType.TIMESTAMP keeps both date and time of day, which a DATE mapping would drop.
     */
    @Column(name = "hup_date_flagged")
    @Temporal(TemporalType.TIMESTAMP)
    private Date hupDateFlagged;
    @Column(name = "hup_logged_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date hupLoggedOn;
    @Column(name = "reason")
    @Enumerated(EnumType.STRING)
    private eUnsafeReason reason;
    /**
     * Stored as the text PRE_CHECK or MAIN rather than an ordinal, so the column survives
     * reordering of eUnsafeRunType but not renaming of its constants.
     */
    @Column(name = "run")
    @Enumerated(EnumType.STRING)
    private eUnsafeRunType run;

    /**
     * JPA and JAXB create the object empty through this constructor and then fill its fields.
     */
    public GlamObjholderUnsafePointHistory() {
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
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

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public String getAccessObjectBoxNo() {
        return accessObjectBoxNo;
    }

    public void setAccessObjectBoxNo(String accessObjectBoxNo) {
        this.accessObjectBoxNo = accessObjectBoxNo;
    }

    public String getSitePointId() {
        return sitePointId;
    }

    public void setSitePointId(String sitePointId) {
        this.sitePointId = sitePointId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public Date getHupDateFlagged() {
        return hupDateFlagged;
    }

    public void setHupDateFlagged(Date hupDateFlagged) {
        this.hupDateFlagged = hupDateFlagged;
    }

    public Date getHupLoggedOn() {
        return hupLoggedOn;
    }

    public void setHupLoggedOn(Date hupLoggedOn) {
        this.hupLoggedOn = hupLoggedOn;
    }

    public eUnsafeReason getReason() {
        return reason;
    }

    public void setReason(eUnsafeReason reason) {
        this.reason = reason;
    }

    public eUnsafeRunType getRun() {
        return run;
    }

    public void setRun(eUnsafeRunType run) {
        this.run = run;
    }

}
