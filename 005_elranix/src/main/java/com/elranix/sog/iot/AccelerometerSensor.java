package com.elranix.sog.iot;

import com.elranix.glam.api.iot.IOT_Enums;

import org.json.simple.JSONObject;

/**
 * Accelerometer entry of a device update frame: the x, y and z readings.
 */
public class AccelerometerSensor extends Sensor {
	private Number x;
	private Number y;
	private Number z;

	public Number getX() {
		return x;
	}

	public void setX(Number x) {
		this.x = x;
	}

	public Number getY() {
		return y;
	}

	public void setY(Number y) {
		this.y = y;
	}

	public Number getZ() {
		return z;
	}

	public void setZ(Number z) {
		this.z = z;
	}

	/**
	 * Type is set to ACCELEROMETER after the common fields are read; an axis is null when absent.
	 */
	public static AccelerometerSensor parse(JSONObject sensorObject) {
		AccelerometerSensor sensor = new AccelerometerSensor();
		sensor.updateFromJSON(sensorObject);
		// Set after the common fields so the accelerometer type holds whatever updateFromJSON
		// does.
		sensor.setType(IOT_Enums.eNodeSensorType.ACCELEROMETER);

		// Now add sensor specific attributes
		sensor.setX((Number) sensorObject.get("x"));
		sensor.setY((Number) sensorObject.get("y"));
		sensor.setZ((Number) sensorObject.get("z"));

		return sensor;
	}
}
