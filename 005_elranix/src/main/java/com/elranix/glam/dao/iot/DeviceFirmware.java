/*
 * Carries one firmware record to and from XML; because field access is chosen, JAXB reads and
 * writes the fields directly, so the getters and setters only serve Java callers and hold no
 * logic.
 */
package com.elranix.glam.dao.iot;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A device firmware as listed for OTA: id, version, whether it is the preferred one, and the
 * hardware (family and PCB) it is for.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceFirmware")
public class DeviceFirmware {
    /**
     * The id is a primitive int, so a record without an id element reads back as 0, never null.
     */
    @XmlElement(name = "id")
    private int id;
    @XmlElement(name = "version")
    private String version;
    /**
     * Boxed Boolean, so it stays null when the element is absent, a third state besides true and
     * false; a caller that unboxes it must check for null first or get a NullPointerException.
     */
    @XmlElement(name = "preferred")
    private Boolean preferred;
    @XmlElement(name = "family")
    private String family;
    @XmlElement(name = "pcb")
    private String pcb;

    public DeviceFirmware() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Boolean getPreferred() {
        return preferred;
    }

    public void setPreferred(Boolean preferred) {
        this.preferred = preferred;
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

}
