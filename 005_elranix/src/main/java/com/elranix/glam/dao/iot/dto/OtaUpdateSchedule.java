/*
 * Holds one scheduled firmware update for a device, with boxed fields that stay null until set.
 * The fallbackFirmware factory fills every field for an update that is flagged as a fallback and
 * starts immediately.
 */
package com.elranix.glam.dao.iot.dto;

public class OtaUpdateSchedule {
    private Integer deviceId;
    private Integer referenceId;
    private String euid;
    private String version;
    private Integer start;
    private Integer firmwareId;
    private Boolean fallbackUpdate;

    public Integer getDeviceId() { return deviceId; }
    public void setDeviceId(Integer deviceId) { this.deviceId = deviceId; }
    public Integer getReferenceId() { return referenceId; }
    public void setReferenceId(Integer referenceId) { this.referenceId = referenceId; }
    public String getEuid() { return euid; }
    public void setEuid(String euid) { this.euid = euid; }
    public String getVersion() {return version;}
    public void setVersion(String version) {this.version = version;}
    public Integer getStart() { return start; }
    public void setStart(Integer start) { this.start = start; }
    public Integer getFirmwareId() { return firmwareId; }
    public void setFirmwareId(Integer firmwareId) { this.firmwareId = firmwareId; }
    public Boolean getFallbackUpdate() { return fallbackUpdate; }
    public void setFallbackUpdate(Boolean fallbackUpdate) { this.fallbackUpdate = fallbackUpdate; }

    /**
     * Marks the schedule as a fallback, stores -1 as its referenceId, and sets start to the
     * current time, so it is due at once.
     */
    public static OtaUpdateSchedule fallbackFirmware(
            int deviceId,
            String euid,
            int firmwareId,
            String firmwareVersion) {
        OtaUpdateSchedule otaUpdateSchedule = new OtaUpdateSchedule();
        otaUpdateSchedule.setFallbackUpdate(true);
        otaUpdateSchedule.setReferenceId(-1);
        otaUpdateSchedule.setDeviceId(deviceId);
        // Start is kept in whole seconds: 1700000000123 ms divided by 1000 gives 1700000000, and
        // the remainder is dropped before the int cast.
        otaUpdateSchedule.setStart((int)(System.currentTimeMillis() / 1000L));
        otaUpdateSchedule.setEuid(euid);
        otaUpdateSchedule.setFirmwareId(firmwareId);
        otaUpdateSchedule.setVersion(firmwareVersion);
        return otaUpdateSchedule;
    }
}
