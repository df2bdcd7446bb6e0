package com.elranix.glam.api.iot;

/**
 * Something an IoT device can be assigned through: its device id and the asset or lock it sits on.
 */
public interface IAssignable {
	Integer getDeviceId();

	Integer getAssetId();

	String getLockId();
}
