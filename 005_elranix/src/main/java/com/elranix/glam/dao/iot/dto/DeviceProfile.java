package com.elranix.glam.dao.iot.dto;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

import java.io.IOException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A device profile as uploaded (JSON) and listed: the hardware (family and PCB) and version it
 * is for, the device type and communication, the up and down mappings and meta data (kept as
 * JSON text), the firmware versions it applies to and the device defaults.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceProfile")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceProfile {
    /** Entry types of a device type map: a family, a board (PCB), a version of a board, one device. */
    public static final Integer FAMILY_PROFILE = 0;
    /**
     * These entry types are boxed Integers; compare them with equals, since == on Integer compares
     * references.
     */
    public static final Integer BOARD_PROFILE = 1;
    public static final Integer BOARD_VERSION_PROFILE = 2;
    public static final Integer DEVICE_PROFILE = 3;

    /**
     * ignoreUnknown on the class lets an uploaded profile carry extra JSON fields; they are
     * dropped instead of failing the upload.
     */
    @XmlElement(name = "profile")
    private String profile;
    @XmlElement(name = "version")
    private String version;
    @XmlElement(name = "family")
    private String family;
    @XmlElement(name = "pcb")
    private String pcb;
    @XmlElement(name = "type")
    private DeviceType type;
    @XmlElement(name = "communication")
    private DeviceCommunication communication;
    /**
     * up, down and meta go through JsonTextDeserializer only when read by Jackson; JAXB reads them
     * as plain text.
     */
    @XmlElement(name = "up")
    @JsonDeserialize(using = JsonTextDeserializer.class)
    private String up;
    @XmlElement(name = "down")
    @JsonDeserialize(using = JsonTextDeserializer.class)
    private String down;
    @XmlElement(name = "meta")
    @JsonDeserialize(using = JsonTextDeserializer.class)
    private String meta;
    @XmlElement(name = "minVersion")
    private String minVersion;
    @XmlElement(name = "maxVersion")
    private String maxVersion;
    @XmlElement(name = "defaults")
    private DeviceDefault defaults;

    public DeviceProfile() {
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public DeviceCommunication getCommunication() {
        return communication;
    }

    public void setCommunication(DeviceCommunication communication) {
        this.communication = communication;
    }

    public String getUp() {
        return up;
    }

    public void setUp(String up) {
        this.up = up;
    }

    public String getDown() {
        return down;
    }

    public void setDown(String down) {
        this.down = down;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    public void setMaxVersion(String maxVersion) {
        this.maxVersion = maxVersion;
    }

    public DeviceDefault getDefaults() {
        return defaults;
    }

    public void setDefaults(DeviceDefault defaults) {
        this.defaults = defaults;
    }

    /**
     * A profile that names a version is stored as a version of its board; one without a version
     * replaces the board profile itself.
     */
    public boolean versionedBoard() {
        // Only null and the empty string count as no version; a version of spaces, such as " ",
        // counts as versioned.
        return version != null && !version.isEmpty();
    }

    /**
     * Reads a JSON value as its text: a string as it is, any other value (object, array, number)
     * as its JSON form, so the mappings and meta data of an uploaded profile are kept verbatim.
     */
    public static class JsonTextDeserializer extends JsonDeserializer<String> {
        @Override
        public String deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException {
            // readValueAsTree consumes the whole current value, nested objects and arrays
            // included, leaving the parser after it.
            JsonNode node = parser.readValueAsTree();
            // An explicit JSON null gives a null field rather than the text null.
            if (node == null || node.isNull()) {
                return null;
            }
            // Examples: "abc" gives abc without quotes, {"a":1} gives {"a":1}, and 5 gives 5. A
            // string holding JSON text and the same JSON written inline therefore yield equal
            // fields.
            return node.isTextual() ? node.getTextValue() : node.toString();
        }
    }

}
