/*
 * Registration record for one device, bound to XML by field. It holds the device's identity (euid,
 * family, pcb, state, pac), its id, name, communication and type codes, firmware and bootloader
 * versions, report and trend rates, and a certificate. It also holds one list per sensor kind,
 * nested credentials and APN objects, and a list of thresholds. The class only holds data; every
 * accessor reads or writes its field directly.
 */
package com.elranix.glam.dao.iot.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceRegistration")
public class DeviceRegistration {

    /**
     * The Java field is euId but the element is the all lower-case euid.
     */
    @XmlElement(name = "euid")
    private String euId;
    @XmlElement(name = "family")
    private String family;
    @XmlElement(name = "pcb")
    private String pcb;
    @XmlElement(name = "state")
    private String state;
    @XmlElement(name = "pac")
    private String pac;
    /**
     * DeviceId, DeviceName, DeviceCommunication and DeviceType use capitalised element names,
     * unlike the other fields, so incoming documents must spell them exactly that way or the
     * fields stay null.
     */
    @XmlElement(name = "DeviceId")
    private Integer deviceId;
    @XmlElement(name = "DeviceName")
    private String deviceName;
    /**
     * deviceCommunication and deviceType are bare Integer codes; nothing here checks their range.
     */
    @XmlElement(name = "DeviceCommunication")
    private Integer deviceCommunication;
    @XmlElement(name = "DeviceType")
    private Integer deviceType;
    @XmlElement(name = "version")
    private String version;
    @XmlElement(name = "bootloaderVersion")
    private String bootloaderVersion;

    /**
     * reportRate and trendRate are boxed Integer values, so a registration without them leaves
     * null rather than 0, and nothing here applies a unit.
     */
    @XmlElement(name = "reportRate")
    private Integer reportRate;
    @XmlElement(name = "trendRate")
    private Integer trendRate;

    @XmlElement(name = "certificate")
    private String certificate;
    /**
     * Each sensor list gathers every repeated element of that name in document order; for example,
     * two temperature elements give a list holding two TemperatureSensor entries.
     */
    @XmlElement(name = "temperature")
    private List<TemperatureSensor> temperature;
    @XmlElement(name = "humidity")
    private List<HumiditySensor> humidity;
    /**
     * This element name uses an underscore, digital_input, unlike the camel-case Java field.
     */
    @XmlElement(name = "digital_input")
    private List<DigitalInputSensor> digitalInput;
    @XmlElement(name = "current")
    private List<CurrentSensor> current;
    @XmlElement(name = "voltage")
    private List<VoltageSensor> voltage;
    @XmlElement(name = "analogue")
    private List<AnalogueSensor> analogue;
    @XmlElement(name = "accelerometer")
    private List<AccelerometerSensor> accelerometer;
    @XmlElement(name = "distance")
    private List<DistanceSensor> distance;
    @XmlElement(name = "pressure")
    private List<PressureSensor> pressure;

    /**
     * credentials and apn are single nested objects, not lists, so only one of each is bound.
     */
    @XmlElement(name = "credentials")
    private Credentials credentials;
    @XmlElement(name = "apn")
    private DeviceApn apn;

    /**
     * thresholds is a list of SensorThreshold kept beside the per-sensor limits that the
     * AlarmThresholdBase subclasses carry; nothing here keeps the two in step.
     */
    @XmlElement(name = "thresholds")
    private List<SensorThreshold> thresholds;

    public String getEuId() {
        return euId;
    }
    public void setEuId(String euId) {
        this.euId = euId;
    }
    public String getPac() {
        return pac;
    }
    public void setPac(String pac) {
        this.pac = pac;
    }
    public String getDeviceName() {
        return deviceName;
    }
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    public Integer getDeviceCommunication() {
        return deviceCommunication;
    }
    public void setDeviceCommunication(Integer deviceCommunication) {
        this.deviceCommunication = deviceCommunication;
    }
    public Integer getDeviceType() {
        return deviceType;
    }
    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public String getCertificate() {
        return certificate;
    }
    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }
    /**
     * Each list getter returns the stored list itself, so a caller that adds to or removes from it
     * changes this registration.
     */
    public List<TemperatureSensor> getTemperature() {
        return temperature;
    }
    public void setTemperature(List<TemperatureSensor> temperature) {
        this.temperature = temperature;
    }
    public List<HumiditySensor> getHumidity() {
        return humidity;
    }
    public void setHumidity(List<HumiditySensor> humidity) {
        this.humidity = humidity;
    }
    public List<DigitalInputSensor> getDigitalInput() {
        return digitalInput;
    }
    public void setDigitalInput(List<DigitalInputSensor> digitalInput) {
        this.digitalInput = digitalInput;
    }
    public List<CurrentSensor> getCurrent() {
        return current;
    }
    public void setCurrent(List<CurrentSensor> current) {
        this.current = current;
    }
    public List<VoltageSensor> getVoltage() {
        return voltage;
    }
    public void setVoltage(List<VoltageSensor> voltage) {
        this.voltage = voltage;
    }
    public List<AccelerometerSensor> getAccelerometer() {
        return accelerometer;
    }
    public void setAccelerometer(List<AccelerometerSensor> accelerometer) {
        this.accelerometer = accelerometer;
    }
    public Integer getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public Integer getReportRate() {
        return reportRate;
    }
    public void setReportRate(Integer reportRate) {
        this.reportRate = reportRate;
    }
    public List<AnalogueSensor> getAnalogue() {
        return analogue;
    }
    public void setAnalogue(List<AnalogueSensor> analogue) {
        this.analogue = analogue;
    }
    public List<DistanceSensor> getDistance() {
        return distance;
    }
    public void setDistance(List<DistanceSensor> distance) {
        this.distance = distance;
    }
    public List<PressureSensor> getPressure() {
        return pressure;
    }
    public void setPressure(List<PressureSensor> pressure) {
        this.pressure = pressure;
    }
    public Credentials getCredentials() {
        return credentials;
    }
    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }
    public String getFamily() {
        return family;
    }
    public void setFamily(String family) {
        this.family = family;
    }
    public String getPcb() {
        return pcb;
    }
    public void setPcb(String pcb) {
        this.pcb = pcb;
    }
    public List<SensorThreshold> getThresholds() {
        return thresholds;
    }
    public void setThresholds(List<SensorThreshold> thresholds) {
        this.thresholds = thresholds;
    }
    public DeviceApn getApn() {
        return apn;
    }
    public void setApn(DeviceApn apn) {
        this.apn = apn;
    }

    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }
    public Integer getTrendRate() {
        return trendRate;
    }
    public void setTrendRate(Integer trendRate) {
        this.trendRate = trendRate;
    }
    public String getBootloaderVersion() {
        return bootloaderVersion;
    }
    public void setBootloaderVersion(String bootloaderVersion) {
        this.bootloaderVersion = bootloaderVersion;
    }
}
