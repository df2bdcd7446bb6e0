/*
 * Builds a digital input sensor from JSON by filling common fields through updateFromJSON, setting
 * its type to DINPUT and reading a Boolean status that stays null when absent.
 */
package com.elranix.sog.iot;

import com.elranix.glam.api.iot.IOT_Enums;

import org.json.simple.JSONObject;

public class DigitalSensor extends Sensor {
	private Boolean status;

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public static DigitalSensor parse(JSONObject sensorObject) {
		DigitalSensor sensor = new DigitalSensor();
		sensor.updateFromJSON(sensorObject);
		sensor.setType(IOT_Enums.eNodeSensorType.DINPUT);

		// Now add sensor specific attributes
		Boolean status = (Boolean) sensorObject.get("status");

		sensor.setStatus(status);

		return sensor;
	}
}
