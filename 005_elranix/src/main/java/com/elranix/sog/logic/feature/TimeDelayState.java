package com.elranix.sog.logic.feature;

/**
 * State of a time delay on a lock, kept as JSON with the lock's feature row: whether the delay or
 * the grace period after it is running, and their lengths in seconds.
 */
public class TimeDelayState {

    /**
     * Which phase is running: the delay itself, or the grace period that follows it.
     */
    public enum eTimeDelayState {
        DELAY_IN_PROGRESS,
        GRACE_IN_PROGRESS
    }

    private eTimeDelayState state;
    /**
     * Both lengths are in seconds and boxed, so each is null when unset.
     */
    private Integer delay;
    private Integer grace;
    private Boolean duress;

    public eTimeDelayState getState() {
        return state;
    }

    public void setState(eTimeDelayState state) {
        this.state = state;
    }

    public Integer getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    public Integer getGrace() {
        return grace;
    }

    public void setGrace(Integer grace) {
        this.grace = grace;
    }

    public Boolean getDuress() {
        return duress;
    }

    public void setDuress(Boolean duress) {
        this.duress = duress;
    }
}
