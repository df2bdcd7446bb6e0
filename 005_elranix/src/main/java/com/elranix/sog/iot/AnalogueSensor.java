/*
 * Builds an analogue sensor from a JSON object, first filling common sensor fields through
 * updateFromJSON and then reading its measurement and unit.
 */
package com.elranix.sog.iot;

import org.json.simple.JSONObject;

public class AnalogueSensor extends Sensor {
	private Number measurement;
	private String unit;

	public Number getMeasurement() {
		return measurement;
	}

	public void setMeasurement(Number measurement) {
		this.measurement = measurement;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public static AnalogueSensor parse(JSONObject sensorObject) {
		AnalogueSensor sensor = new AnalogueSensor();
		sensor.updateFromJSON(sensorObject);

		// Now add sensor specific attributes
		Number measurement = (Number) sensorObject.get("measurement");
		String unit = (String) sensorObject.get("unit");

		sensor.setMeasurement(measurement);
		sensor.setUnit(unit);

		return sensor;
	}
}
