/*
 * Holds the version, PCB, family and CRC-32 value that describe a firmware image.
 */
package com.elranix.glam.dao.iot.dto;

public class FirmwareHeader {
    private String ver;
    private String pcb;
    private String family;
    /**
     * A Long, which can hold any unsigned 32-bit checksum, such as 4294967295, that an int could
     * not.
     */
    private Long crc32;

    public String getVer() {
        return ver;
    }
    /**
     * The parameter is named version but it sets the ver field.
     */
    public void setVer(String version) {
        this.ver = version;
    }
    public String getPcb() {
        return pcb;
    }
    public void setPcb(String pcb) {
        this.pcb = pcb;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public Long getCrc32() {
        return crc32;
    }

    public void setCrc32(Long crc32) {
        this.crc32 = crc32;
    }
}
