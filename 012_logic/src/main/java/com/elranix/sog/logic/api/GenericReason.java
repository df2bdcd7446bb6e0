package com.elranix.sog.logic.api;

import com.elranix.glam.api.IReasonShared.eReasonType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A reason from the reason list, with its type. Access request reasons are of type REASON.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GenericReason extends RequestReason {

    /**
     * Null unless it is set. The factory below is the only place in this class that sets it.
     */
    @XmlElement(name = "type")
    private eReasonType type;

    public eReasonType getType() {
        return type;
    }

    public void setType(eReasonType type) {
        this.type = type;
    }

    /**
     * A new reason of the kind given for access requests.
     */
    public static GenericReason createAccessRequest() {
        // Only the type is set; every field inherited from RequestReason is left at its default.
        GenericReason reason = new GenericReason();
        reason.setType(eReasonType.REASON);
        return reason;
    }
}
