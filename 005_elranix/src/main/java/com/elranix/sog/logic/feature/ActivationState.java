package com.elranix.sog.logic.feature;

/**
 * State of an activation of a lock, kept as JSON with the lock's feature row: whether it ends on
 * its own when it expires.
 */
public class ActivationState {

    /**
     * Boxed, so it is null when the stored JSON carries no value.
     */
    private Boolean autoSuspend;

    public Boolean getAutoSuspend() {
        return autoSuspend;
    }

    public void setAutoSuspend(Boolean autoSuspend) {
        this.autoSuspend = autoSuspend;
    }
}
