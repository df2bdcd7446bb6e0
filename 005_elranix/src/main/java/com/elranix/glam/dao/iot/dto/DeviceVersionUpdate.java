/*
 * A plain holder, with no XML annotations, for a device's firmware, bootloader and modem version
 * strings and its PCB identifier. Every field starts null and changes only through its setter.
 */
package com.elranix.glam.dao.iot.dto;

public class DeviceVersionUpdate {
    private String version;
    private String bootloaderVersion;
    private String modemVersion;
    private String pcb;

    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public String getBootloaderVersion() {
        return bootloaderVersion;
    }
    public void setBootloaderVersion(String bootloaderVersion) {
        this.bootloaderVersion = bootloaderVersion;
    }
    public String getModemVersion() {
        return modemVersion;
    }
    public void setModemVersion(String modemVersion) {
        this.modemVersion = modemVersion;
    }
    public String getPcb() {
        return pcb;
    }
    public void setPcb(String pcb) {
        this.pcb = pcb;
    }
}
