/*
 * Describes one unsafe lock finding: the site, the lock, the keyholder, when it was detected and
 * why it is unsafe. The reason decides which list MessageItem files it under.
 */
package com.elranix.glam.and;

import java.util.Date;

public class UnsafeEntry {

    /**
     * These are the two reasons MessageItem's switch handles; an entry with any added constant
     * would match no case and be dropped there.
     */
    public enum UnsafeReason {

        LEFT_OPEN,
        NO_DOCK
    }
    private GenericName site;
    private GenericName lock;
    private UserInfo keyholder;
    private Date detectedOn;
    private UnsafeReason reason;

    /**
     * Wraps the raw names in GenericName and UserInfo values at construction.
     */
    public UnsafeEntry(String siteName, String lockName, String firstName, String lastName, Date detectedOn, UnsafeReason reason) {
        this.site = new GenericName(siteName);
        this.lock = new GenericName(lockName);
        this.keyholder = new UserInfo(firstName, lastName);
        this.detectedOn = detectedOn;
        this.reason = reason;
    }

    /**
     * Leaves every field null, so the reason must be set before the entry is passed to
     * MessageItem.addUnsafeEntry.
     */
    public UnsafeEntry() {
    }

    public GenericName getSite() {
        return site;
    }

    public void setSite(GenericName site) {
        this.site = site;
    }

    public GenericName getLock() {
        return lock;
    }

    public void setLock(GenericName lock) {
        this.lock = lock;
    }

    public UserInfo getKeyholder() {
        return keyholder;
    }

    public void setKeyholder(UserInfo keyholder) {
        this.keyholder = keyholder;
    }

    public Date getDetectedOn() {
        return detectedOn;
    }

    public void setDetectedOn(Date detectedOn) {
        this.detectedOn = detectedOn;
    }

    public UnsafeReason getReason() {
        return reason;
    }

    public void setReason(UnsafeReason reason) {
        this.reason = reason;
    }
}
