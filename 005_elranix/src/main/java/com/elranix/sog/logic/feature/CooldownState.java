package com.elranix.sog.logic.feature;

/**
 * State of a cooldown on a lock, kept as JSON with the lock's feature row: its length in seconds.
 */
public class CooldownState {

    /**
     * Length in seconds; null when the stored JSON has none.
     */
    private Integer delay;

    public Integer getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }
}
