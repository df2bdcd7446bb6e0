package com.elranix.glam.and;

import java.util.Date;

/**
 * One site found without a site inspection in the checked window, with the time it was found.
 */
public class InspectionEntry {
	private final GenericName site;
	private final Date detectedOn;

	/**
	 * The Date is stored as given, not copied, so later changes to the caller's Date show here.
	 */
	public InspectionEntry(String siteName, Date detectedOn) {
		this.site = new GenericName(siteName);
		this.detectedOn = detectedOn;
	}

	public GenericName getSite() {
		return site;
	}

	public Date getDetectedOn() {
		return detectedOn;
	}
}
