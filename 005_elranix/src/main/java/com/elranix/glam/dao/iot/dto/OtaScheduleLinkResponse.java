/*
 * Carries the JAXB-bound outcome of linking OTA schedules to devices: total, succeeded and failed
 * counts plus one FailedItem per rejected link, holding a reason code, a message and the link it
 * concerns. The static from factory builds those items, mapping a textual code onto
 * FailedReasonCode. Counts and the failed list are set independently, so nothing here keeps failed
 * equal to the list size or total equal to succeeded plus failed.
 */
package com.elranix.glam.dao.iot.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtaScheduleLinkResponse")
public class OtaScheduleLinkResponse {
    public enum FailedReasonCode {
        SFC_GENERAL_ERROR,
        SFC_UNKNOWN_SCHEDULE,
        SFC_UNKNOWN_DEVICE,
        SFC_UNKNOWN_FIRMWARE,
        SFC_UPDATE_BUSY,
        SFC_INVALID_OTA_WINDOW,
    }

    public final static class FailedItem {
        private FailedReasonCode code;
        private String message;
        private OtaScheduleLink link;
        public FailedReasonCode getCode() { return code; }
        public void setCode(FailedReasonCode code) { this.code = code; }
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        public OtaScheduleLink getLink() { return link; }
        public void setLink(OtaScheduleLink link) { this.link = link; }
    }

    /**
     * Builds one FailedItem, keeping link and message as given and resolving the code by exact
     * constant name, so "SFC_UPDATE_BUSY" maps to SFC_UPDATE_BUSY while "sfc_update_busy" or an
     * unlisted name stays SFC_GENERAL_ERROR.
     */
    public static FailedItem from(String sfcCode, String message, OtaScheduleLink link) {
        FailedItem item = new FailedItem();
        item.setLink(link);
        item.setMessage(message);
        FailedReasonCode code = FailedReasonCode.SFC_GENERAL_ERROR;
        try {
            // The empty catch is the fallback: an unmatched name leaves the SFC_GENERAL_ERROR
            // default set above.
            code = FailedReasonCode.valueOf(sfcCode);
        } catch (IllegalArgumentException e) {}
        item.setCode(code);
        return item;
    }

    /**
     * With FIELD access, JAXB reads these fields directly, so the element names here apply even to
     * failedItems, which has no accessors.
     */
    @XmlElement(name = "total")
    private Integer total;
    
    @XmlElement(name = "succeeded")
    private Integer succeeded;

    @XmlElement(name = "failed")
    private Integer failed;

    @XmlElement(name = "failedItems")
    private List<FailedItem> failedItems;

    /**
     * Stores the given list reference itself, not a copy, and accepts null for any argument.
     */
    public OtaScheduleLinkResponse(Integer total, Integer succeeded,
            Integer failed, List<FailedItem> failedItems) {
        this.total = total;
        this.succeeded = succeeded;
        this.failed = failed;
        this.failedItems = failedItems;
    }

    /**
     * The no-arg form, which JAXB needs to instantiate the class, starts with an empty failed list
     * while the three counts stay null.
     */
    public OtaScheduleLinkResponse() {
        this.failedItems = new ArrayList<>();
    }

    public Integer getTotal() {return total;}
    public void setTotal(Integer total) {this.total = total;}
    public Integer getSucceeded() {return succeeded;}
    public void setSucceeded(Integer succeeded) {this.succeeded = succeeded;}
    public Integer getFailed() {return failed;}
    public void setFailed(Integer failed) {this.failed = failed;}
}
