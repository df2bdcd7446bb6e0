package com.elranix.interlock.api;

/**
 * Enumerations shared by the interlock services and their clients.
 */
public interface ISharedEnums {

	/**
	 * How an access request reached the system.
	 */
	public enum eRequestMethod {
		/**
		 * Filters accept a constant's ordinal as well as its name, so reordering these constants
		 * changes what a number selects.
		 */
		UNKNOWN,
		SMS,
		ANDROID,
		WEB_MOBILE,
		WEB_DESKTOP
	}

	/**
	 * Processing state of an access request: BUSY while it is being stored, UNHANDLED once it is
	 * complete and waits to be processed, PROCESSED after it was handled.
	 */
	public enum eProcessState {
		/**
		 * The same ordinal rule holds here: "0" means UNHANDLED, so the order must stay fixed.
		 */
		UNHANDLED,
		BUSY,
		PROCESSED
	}
}
