package com.elranix.sog.iot;

import com.elranix.glam.api.iot.IOT_Enums.eNodeSensorType;

import org.json.simple.JSONObject;

/**
 * Fields every sensor entry of a device update frame has: its number on the device ("id"), an
 * optional label, whether it is hidden and the alarm flag the device raised for it. Each is null
 * when its key is absent. The type comes from the frame section the entry was found in, so the
 * subclasses or the parser set it.
 */
public abstract class Sensor {
	private Integer id;
	private String label;
	private Boolean hidden;
	private Boolean alarm;
	/**
	 * Left null by updateFromJSON. It stays null until a subclass or caller sets it.
	 */
	private eNodeSensorType type;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public Boolean getAlarm() {
		return alarm;
	}

	public void setAlarm(Boolean alarm) {
		this.alarm = alarm;
	}

	public eNodeSensorType getType() {
		return type;
	}

	public void setType(eNodeSensorType type) {
		this.type = type;
	}

	/**
	 * Reads the common fields of a sensor entry.
	 */
	protected void updateFromJSON(JSONObject sensorObject) {
		// json-simple parses whole numbers as Long. intValue narrows the value and wraps numbers
		// outside the int range, so 4294967297 becomes 1.
		Number id = (Number) sensorObject.get("id");
		if (id != null)
			setId(id.intValue());
		setLabel((String) sensorObject.get("label"));
		// These casts throw ClassCastException for a JSON string such as "true". Only real JSON
		// booleans are accepted.
		setHidden((Boolean) sensorObject.get("hidden"));
		setAlarm((Boolean) sensorObject.get("alarm"));
	}
}
