/*
 * Holds the asset fields shared by its subclasses as a JAXB bean bound by field, and defines
 * eAssetType, the set of asset kinds. Subclasses add their own fields, and because JAXB walks the
 * class hierarchy, the elements declared here are written along with theirs.
 */
package com.elranix.sog.logic.api;

import com.elranix.sog.logic.api.ICommonEnums.eEntryType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields shared by every form of a schema asset (the listed asset and the create/update request).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaAssetBase {

    @XmlType(name = "eAssetType")
    @XmlEnum
    public enum eAssetType {
        ATM,
        BCR,
        CASH_ACCEPTOR,
        DNR,
        DROP_N_GO,
        DROPSAFE,
        FAILSAFE,
        PRE_LOCK,
        SAFE_DOOR_GATE,
        SAFE_DOOR_GATE_DUAL;

        /**
         * Delegates to the enum's valueOf, which matches the exact, case-sensitive constant name.
         * "DROP_N_GO" gives DROP_N_GO, "drop_n_go" throws IllegalArgumentException, and null
         * throws NullPointerException.
         */
        public static eAssetType fromValue(String v) {
            return valueOf(v);
        }
    }

    @XmlElement(name = "assetId")
    private Integer assetId;
    @XmlElement(name = "schemaId")
    private Integer schemaId;
    @XmlElement(name = "name")
    private String name;
    @XmlElement(name = "description")
    private String description;
    @XmlElement(name = "width")
    private Float width;
    @XmlElement(name = "height")
    private Float height;
    @XmlElement(name = "x")
    private Float x;
    @XmlElement(name = "y")
    private Float y;
    /**
     * type is a plain Integer kept apart from assetType, and nothing in this class derives one
     * from the other.
     */
    @XmlElement(name = "type")
    private Integer type;
    @XmlElement(name = "deleted")
    private Boolean deleted;
    @XmlElement(name = "entryType")
    private eEntryType entryType;
    @XmlElement(name = "assetType")
    private eAssetType assetType;
    /**
     * clearingDevice and deleted are Boolean, so an absent element leaves null rather than false.
     */
    @XmlElement(name = "clearingDevice")
    private Boolean clearingDevice;

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public Integer getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Integer schemaId) {
        this.schemaId = schemaId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Float getWidth() {
        return width;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    public Float getHeight() {
        return height;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public Float getX() {
        return x;
    }

    public void setX(Float x) {
        this.x = x;
    }

    public Float getY() {
        return y;
    }

    public void setY(Float y) {
        this.y = y;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public eEntryType getEntryType() {
        return entryType;
    }

    public void setEntryType(eEntryType entryType) {
        this.entryType = entryType;
    }

    public eAssetType getAssetType() {
        return assetType;
    }

    public void setAssetType(eAssetType assetType) {
        this.assetType = assetType;
    }

    public Boolean getClearingDevice() {
        return clearingDevice;
    }

    public void setClearingDevice(Boolean clearingDevice) {
        this.clearingDevice = clearingDevice;
    }
}
