/*
 * Composite key whose equals and hashCode both use the type and the id. Two key objects built from
 * the same pair therefore count as the same template when Hibernate looks one up or caches it.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * Key of glam_alarm_message: the message type and the message id within that type.
 */
@Embeddable
public class GlamAlarmMessagePK implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stored by enum constant name, which is also how AlarmLogBase writes alarm_message_type, so
     * the join compares like values.
     */
    @Basic(optional = false)
    @Column(name = "message_type")
    @Enumerated(EnumType.STRING)
    private IOT_Enums.eMessageType messageType;

    @Basic(optional = false)
    @Column(name = "message_id")
    private Short messageId;

    public GlamAlarmMessagePK() {
    }

    public GlamAlarmMessagePK(IOT_Enums.eMessageType messageType, Short messageId) {
        this.messageType = messageType;
        this.messageId = messageId;
    }

    public IOT_Enums.eMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(IOT_Enums.eMessageType messageType) {
        this.messageType = messageType;
    }

    public Short getMessageId() {
        return messageId;
    }

    public void setMessageId(Short messageId) {
        this.messageId = messageId;
    }

    @Override
    public boolean equals(Object object) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(object instanceof GlamAlarmMessagePK)) {
            return false;
        }
        GlamAlarmMessagePK other = (GlamAlarmMessagePK) object;
        // Enum constants are single instances, so comparing references is exact; two null types
        // count as equal.
        if (this.messageType != other.messageType) {
            return false;
        }
        // Short is compared with equals because == compares references, which can differ for equal
        // values outside the cached range -128 to 127.
        return this.messageId == null ? other.messageId == null : this.messageId.equals(other.messageId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals so that equal keys hash alike; a null field adds 0.
        int hash = 7;
        hash = 31 * hash + (messageType != null ? messageType.hashCode() : 0);
        hash = 31 * hash + (messageId != null ? messageId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.iot.GlamAlarmMessagePK[ messageType=" + messageType + ", messageId=" + messageId + " ]";
    }
}
