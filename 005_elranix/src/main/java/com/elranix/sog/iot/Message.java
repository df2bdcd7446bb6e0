/*
 * Holds one received device message: its frame type, device, sequence number, signal-to-noise
 * value and receive time.
 */
package com.elranix.sog.iot;

import java.util.Date;

public class Message {
    public enum eMessageType
    {
        UNKNOWN,
        TREND_FRAME,
        ALERT_FRAME,
    }

    private eMessageType messageType;
    private Device device;
    private Number sequence;
    private Number snr;
    private Date receivedOn;

    public Date getReceivedOn() {
        return receivedOn;
    }

    public void setReceivedOn(Date receivedOn) {
        this.receivedOn = receivedOn;
    }

    public eMessageType getMessageType() {
        return messageType;
    }

    /**
     * Matching is case-insensitive, so "Trend Frame" maps to TREND_FRAME. Any other text maps to
     * UNKNOWN, and a null argument throws NullPointerException from toLowerCase().
     */
    public void setMessageType(String messageType) {
        switch( messageType.toLowerCase() )
        {
            case "trend frame" : this.messageType = eMessageType.TREND_FRAME; break;
            case "alert frame" : this.messageType = eMessageType.ALERT_FRAME; break;
            default : this.messageType = eMessageType.UNKNOWN; break;
        }
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Number getSequence() {
        return sequence;
    }

    public void setSequence(Number sequence) {
        this.sequence = sequence;
    }

    public Number getSnr() {
        return snr;
    }

    public void setSnr(Number snr) {
        this.snr = snr;
    }
}
