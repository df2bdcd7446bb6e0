package com.elranix.glam.api.iot;

/**
 * An IoT device as something that is assigned: its device id and the asset or lock it sits on.
 */
public interface IAssignable {
	Integer getDeviceId();

	/**
	 * Takes a primitive int while getDeviceId returns Integer, so the id can read as null but
	 * cannot be set to null here.
	 */
	void setId(int id);

	Integer getAssetId();

	String getLockId();
}
