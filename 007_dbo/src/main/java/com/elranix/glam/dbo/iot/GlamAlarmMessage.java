/*
 * Holds one alarm text template under an embedded composite key, which AlarmLogBase reaches
 * through its two message columns.
 */
package com.elranix.glam.dbo.iot;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A message template of the IoT alarms, keyed by message type and message id.
 */
@Entity
@Table(name = "glam_alarm_message")
public class GlamAlarmMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * No value is generated for this key, so a new template needs its key object set before it is
     * persisted.
     */
    @EmbeddedId
    private GlamAlarmMessagePK glamAlarmMessagePK;
    @Column(name = "message")
    private String message;

    public GlamAlarmMessage() {
    }

    public GlamAlarmMessagePK getGlamAlarmMessagePK() {
        return glamAlarmMessagePK;
    }

    public void setGlamAlarmMessagePK(GlamAlarmMessagePK glamAlarmMessagePK) {
        this.glamAlarmMessagePK = glamAlarmMessagePK;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
