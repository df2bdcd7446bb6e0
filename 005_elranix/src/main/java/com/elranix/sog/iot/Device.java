/*
 * Collects what one device frame reported: serial, type, revision, battery level and the sensor
 * readings. Analogue readings go into one map keyed by sensor type, each key holding a list
 * created on its first add. Accelerometer, GPS, digital and diagnostic readings each go to their
 * own list, created on first add. The typed add and get methods are thin wrappers over that map or
 * those lists, so a getter returns null, not an empty list, for any kind never added.
 */
package com.elranix.sog.iot;

import com.elranix.glam.api.iot.IOT_Enums.eNodeSensorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Device {
	private String serial;
	private String type;
	private Integer revision;
	private Number batteryLevel;

	/**
	 * Holds only kinds added through addSensor; the typed wrappers use TEMPERATURE through
	 * SIGNAL_STRENGTH, but addSensor accepts any eNodeSensorType.
	 */
	private final HashMap<eNodeSensorType, List<AnalogueSensor>> sensors = new HashMap<>();

	/**
	 * These four lists stay null until their first add, so callers of their getters must check for
	 * null.
	 */
	private List<AccelerometerSensor> accelerometerSensors;
	private List<GPSSensor> gpsSensors;

	private List<DigitalSensor> digitalInputs;
	private List<DiagnosticSensor> diagnosticInputs;

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getRevision() {
		return revision;
	}

	public void setRevision(Integer revision) {
		this.revision = revision;
	}

	public Number getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(Number batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public void addSensor(eNodeSensorType sensorType, AnalogueSensor sensor) {
		// Creates the list on the first reading of a type, so two temperature adds end in one list
		// of size two under TEMPERATURE, in insertion order.
		if(this.sensors.get(sensorType) == null)
			this.sensors.put(sensorType, new ArrayList<AnalogueSensor>());
		this.sensors.get(sensorType).add(sensor);
	}

	public void addTemperature(AnalogueSensor temperature) {
		this.addSensor(eNodeSensorType.TEMPERATURE, temperature);
	}

	public void addHumidty(AnalogueSensor humidity) {
		this.addSensor(eNodeSensorType.HUMIDITY, humidity);
	}

	public void addVoltage(AnalogueSensor voltage) {
		this.addSensor(eNodeSensorType.VOLTAGE, voltage);
	}

	public void addCurrent(AnalogueSensor current) {
		this.addSensor(eNodeSensorType.CURRENT, current);
	}

	public void addAnalogue(AnalogueSensor analogue) {
		this.addSensor(eNodeSensorType.ANALOGUE, analogue);
	}

	public void addAirPressure(AnalogueSensor airPressure) {
		this.addSensor(eNodeSensorType.AIR_PRESSURE, airPressure);
	}

	public void addAmbientLight(AnalogueSensor ambientLight) {
		this.addSensor(eNodeSensorType.AMBIENT_LIGHT, ambientLight);
	}

	public void addSignalStrenght(AnalogueSensor signalStrength) {
		this.addSensor(eNodeSensorType.SIGNAL_STRENGTH, signalStrength);
	}

	public void addAccelerometer(AccelerometerSensor sensor) {
		if(accelerometerSensors == null)
			accelerometerSensors = new ArrayList<>();
		accelerometerSensors.add(sensor);
	}

	public void addGPS(GPSSensor sensor) {
		if(gpsSensors == null)
			gpsSensors = new ArrayList<GPSSensor>();
		gpsSensors.add(sensor);
	}

	public void addDigitalInput(DigitalSensor sensor) {
		if(this.digitalInputs == null)
			this.digitalInputs = new ArrayList<DigitalSensor>();
		this.digitalInputs.add(sensor);
	}

	public void addDiagnosticInput(DiagnosticSensor sensor) {
		if(this.diagnosticInputs == null)
			this.diagnosticInputs = new ArrayList<DiagnosticSensor>();
		this.diagnosticInputs.add(sensor);
	}

	private List<AnalogueSensor> getSensors(eNodeSensorType sensorType) {
		// Returns the stored list itself, not a copy, or null when the type has no readings.
		return this.sensors.get(sensorType);
	}

	public List<AnalogueSensor> getTemperatures() {
		return getSensors(eNodeSensorType.TEMPERATURE);
	}

	public List<AnalogueSensor> getHumidities() {
		return getSensors(eNodeSensorType.HUMIDITY);
	}

	public List<AnalogueSensor> getVoltages() {
		return getSensors(eNodeSensorType.VOLTAGE);
	}

	public List<AnalogueSensor> getAnalogues() {
		return getSensors(eNodeSensorType.ANALOGUE);
	}

	public List<AnalogueSensor> getCurrents() {
		return getSensors(eNodeSensorType.CURRENT);
	}

	public List<AnalogueSensor> getAirPressures() {
		return getSensors(eNodeSensorType.AIR_PRESSURE);
	}

	public List<AnalogueSensor> getAmbientLights() {
		return getSensors(eNodeSensorType.AMBIENT_LIGHT);
	}

	public List<AnalogueSensor> getSignalStrengths() {
		return getSensors(eNodeSensorType.SIGNAL_STRENGTH);
	}

	/**
	 * Returns the internal list, so adding to it changes this device.
	 */
	public List<AccelerometerSensor> getAccelerometers() {
		return accelerometerSensors;
	}

	public List<GPSSensor> getGPSSensors() {
		return gpsSensors;
	}

	public List<DigitalSensor> getDigitalInputs() {
		return digitalInputs;
	}
	
	public List<DiagnosticSensor> getDiagnosticInputs() {
		return diagnosticInputs;
	}

	/**
	 * Exposes the live map, so changes made through it show up in every typed getter.
	 */
	public HashMap<eNodeSensorType, List<AnalogueSensor>> getSensors() {
		return sensors;
	}
}
