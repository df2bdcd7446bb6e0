package com.elranix.sog.iot;

import com.elranix.glam.api.iot.IOT_Enums;

import org.json.simple.JSONObject;

/**
 * GPS entry of a device update frame: the position the device reported.
 */
public class GPSSensor extends Sensor {
	private Double latitude;
	private Double longitude;

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Type is set to GPS after the common fields are read; the position stays null unless both
	 * coordinates are present.
	 */
	public static GPSSensor parse(JSONObject sensorObject) {
		GPSSensor sensor = new GPSSensor();
		sensor.updateFromJSON(sensorObject);
		sensor.setType(IOT_Enums.eNodeSensorType.GPS);

		// Now add sensor specific attributes
		Number latitude = (Number) sensorObject.get("latitude");
		Number longitude = (Number) sensorObject.get("longitude");
		if (latitude != null && longitude != null) {
			// Widens integral coordinates, so a latitude of 12 becomes 12.0.
			sensor.setLatitude(latitude.doubleValue());
			sensor.setLongitude(longitude.doubleValue());
		}

		return sensor;
	}
}
