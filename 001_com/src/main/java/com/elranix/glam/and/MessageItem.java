/*
 * Holds one notification's subscription flags, recipient details and the unsafe lock entries it
 * reports. Each entry is sorted into one of two lists by its reason, so left-open locks and
 * undocked ones can be rendered separately.
 */
package com.elranix.glam.and;

import java.util.ArrayList;
import java.util.List;

public class MessageItem extends BaseMessageItem {

    private boolean subscribed = false;
    private boolean precheck = false;
    private UserInfo recipient;
    private final List<UnsafeEntry> unsafeEntries = new ArrayList<>();
    private final List<UnsafeEntry> unsafeOpenEntries = new ArrayList<>();

    /**
     * The inherited emailAddress list is created on first use, so it stays null for an item with
     * no addresses. Duplicate addresses are kept.
     */
    public void addEmailAddress(String emailAddr) {
        if (this.emailAddress == null) {
            this.emailAddress = new ArrayList<>();
        }
        this.emailAddress.add(emailAddr);
    }

    public void addUnsafeEntry(UnsafeEntry entry) {
        // LEFT_OPEN entries go to unsafeOpenEntries and NO_DOCK entries to unsafeEntries. An entry
        // with a null reason makes the switch throw NullPointerException.
        switch (entry.getReason()) {
            case LEFT_OPEN:
                this.unsafeOpenEntries.add(entry);
                break;
            case NO_DOCK:
                this.unsafeEntries.add(entry);
                break;
        }
    }

    public void addUnsafeEntries(List<UnsafeEntry> entries) {
        for (UnsafeEntry entry : entries) {
            addUnsafeEntry(entry);
        }
    }

    /**
     * Returns the live list, so changes made by callers affect this item.
     */
    public List<UnsafeEntry> getUnsafeEntries() {
        return unsafeEntries;
    }

    public List<UnsafeEntry> getUnsafeOpenEntries() {
        return unsafeOpenEntries;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void setSubscriber(String name, String surname) {
        this.recipient = new UserInfo(name, surname);
    }

    public boolean isPrecheck() {
        return precheck;
    }

    public void setPrecheck(boolean precheck) {
        this.precheck = precheck;
    }

    @Override
    public String toString() {
        return this.msgHeader + "\n" + this.msg;
    }
}
