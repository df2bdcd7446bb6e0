package com.elranix.glam.api;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The outcome of scheduling over-the-air updates for keys: the counts and the updates that failed,
 * each with its reason code.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtaScheduleLinkResponse")
public class OtaScheduleLinkResponse {
	/**
	 * The counts are set by the caller; nothing here ties failed to the size of failedItems, or
	 * total to succeeded plus failed.
	 */
	@XmlElement(name = "total") private Integer total;
	@XmlElement(name = "succeeded") private Integer succeeded;
	@XmlElement(name = "failed") private Integer failed;
	@XmlElement(name = "failedItems") private List<FailedItem> failedItems;

	/**
	 * The constant names are the reason codes of the errors raised, so they must stay as they are.
	 */
	public enum FailedReasonCode {
		SFC_GENERAL_ERROR,
		SFC_UNKNOWN_KEY,
		SFC_UNKNOWN_SCHEDULE,
		SFC_UNKNOWN_FIRMWARE,
		SFC_UNKNOWN_CERT_RENEWAL,
		SFC_UPDATE_BUSY,
	}

	/**
	 * Without annotations, JAXB maps this class through its public getter and setter pairs, so
	 * renaming them renames the elements.
	 */
	public static final class FailedItem {
		private FailedReasonCode code;
		private String message;
		private OtaScheduleBase link;

		public FailedReasonCode getCode() { return code; }
		public void setCode(FailedReasonCode code) { this.code = code; }
		public String getMessage() { return message; }
		public void setMessage(String message) { this.message = message; }
		public OtaScheduleBase getLink() { return link; }
		public void setLink(OtaScheduleBase link) { this.link = link; }
	}

	/**
	 * A failed item whose code is parsed from its name; an unknown name gives SFC_GENERAL_ERROR.
	 */
	public static FailedItem from(String sfcCode, String message, OtaScheduleBase link) {
		FailedItem item = new FailedItem();
		item.setLink(link);
		item.setMessage(message);
		// The fallback for a name that valueOf() rejects; the match is exact and case-sensitive,
		// so "sfc_unknown_key" also lands here.
		FailedReasonCode code = FailedReasonCode.SFC_GENERAL_ERROR;
		try {
			code = FailedReasonCode.valueOf(sfcCode);
		} catch (IllegalArgumentException e) {
		}
		item.setCode(code);
		return item;
	}

	public OtaScheduleLinkResponse() {
		this.failedItems = new ArrayList<FailedItem>();
	}

	/**
	 * Keeps the given list itself, so later changes by the caller show here.
	 */
	public OtaScheduleLinkResponse(Integer total, Integer succeeded, Integer failed, List<FailedItem> failedItems) {
		this.total = total;
		this.succeeded = succeeded;
		this.failed = failed;
		this.failedItems = failedItems;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public Integer getSucceeded() {
		return succeeded;
	}

	public void setSucceeded(Integer succeeded) {
		this.succeeded = succeeded;
	}

	public Integer getFailed() {
		return failed;
	}

	public void setFailed(Integer failed) {
		this.failed = failed;
	}

	public List<FailedItem> getFailedItems() {
		return failedItems;
	}

	public void setFailedItems(List<FailedItem> failedItems) {
		this.failedItems = failedItems;
	}
}
