package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Enums of access requests; stored by name.
 */
public interface ISharedAccessRequestEnums {
	
	/**
	 * Where an access request came from. GLAM is the default of a stored request; the others are
	 * told apart by the user agent of the request.
	 */
	@XmlType(name="eRequestMethod")
	@XmlEnum
	public enum eRequestMethod
	{
		GLAM,
		ANDROID,
		WEB_MOBILE,
		WEB_DESKTOP;
	}
	
	/**
	 * The request method for a user agent: none (or empty) is GLAM itself, an Android agent is
	 * ANDROID, another mobile agent WEB_MOBILE and any other agent WEB_DESKTOP.
	 */
	public static eRequestMethod getRequestMethod(String userAgent)
	{
		if (userAgent == null || userAgent.isEmpty()) {
			return eRequestMethod.GLAM;
		}
		// Lower-cased once so both tests match any case, e.g. "Android" or "ANDROID".
		String agent = userAgent.toLowerCase();
		// Tested before "mobile" because Android phone agents also contain "Mobile"; swapping the
		// tests would make them WEB_MOBILE.
		if (agent.contains("android")) {
			return eRequestMethod.ANDROID;
		}
		if (agent.contains("mobile")) {
			return eRequestMethod.WEB_MOBILE;
		}
		return eRequestMethod.WEB_DESKTOP;
	}
}
