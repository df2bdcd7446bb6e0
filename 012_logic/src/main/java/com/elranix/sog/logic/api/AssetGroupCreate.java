/*
 * Carries an asset group between client and server as a single XML-bound bean that serves as both
 * request and reply. The client fills the naming, type, entry and feature fields, and the same
 * type comes back with the group id and both SchemaAsset values set.
 */
package com.elranix.sog.logic.api;

import com.elranix.sog.logic.api.ICommonEnums.eEntryType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request to create or update an asset group; on return it carries the group id and both
 * assets. Features are named by id; assetId names the asset of the group they belong to (the
 * enter asset when null).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AssetGroupCreate extends AssetGroupBase {

    /**
     * With field access, JAXB reads and writes these private fields directly, so renaming a getter
     * or setter below does not change the XML; renaming a field or its element name does. All
     * fields are object types, so any left null is omitted from the XML rather than written as a
     * default.
     */
    @XmlElement(name = "groupId")
    private Integer groupId;
    @XmlElement(name = "schemaId")
    private Integer schemaId;
    @XmlElement(name = "name")
    private String name;
    @XmlElement(name = "abbreviation")
    private String abbreviation;
    @XmlElement(name = "enterName")
    private String enterName;
    @XmlElement(name = "exitName")
    private String exitName;
    /**
     * Written as the enum constant name (SAFE_DOOR or PRE_LOCK), the same text eGroupType.value
     * returns and fromValue accepts.
     */
    @XmlElement(name = "groupType")
    private eGroupType groupType;
    @XmlElement(name = "entryType")
    private eEntryType entryType;
    /**
     * Boolean, so there are three states: true, false, or not given (null).
     */
    @XmlElement(name = "clearingDevice")
    private Boolean clearingDevice;
    @XmlElement(name = "assetId")
    private Integer assetId;
    /**
     * Each array entry appears as its own repeated feature element, with no wrapping element, and
     * each carries only an id.
     */
    @XmlElement(name = "feature")
    private BaseEntity[] features;
    /**
     * These are full SchemaAsset objects, unlike the features, which are named by id only.
     */
    @XmlElement(name = "enterAsset")
    private SchemaAsset enterAsset;
    @XmlElement(name = "exitAsset")
    private SchemaAsset exitAsset;

    /**
     * Implements the abstract getter of AssetGroupBase. The setter exists only on this subclass,
     * because the base declares no setter for groupId or schemaId.
     */
    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Integer getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Integer schemaId) {
        this.schemaId = schemaId;
    }

    /**
     * This getter and setter, and the enterName and exitName pairs below, override the abstract
     * accessors of AssetGroupBase, so code holding the base type reaches these fields through
     * them.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Abbreviation is not declared in AssetGroupBase, so it can be reached only through this
     * subclass.
     */
    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getEnterName() {
        return enterName;
    }

    public void setEnterName(String enterName) {
        this.enterName = enterName;
    }

    public String getExitName() {
        return exitName;
    }

    public void setExitName(String exitName) {
        this.exitName = exitName;
    }

    public eGroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(eGroupType groupType) {
        this.groupType = groupType;
    }

    public eEntryType getEntryType() {
        return entryType;
    }

    public void setEntryType(eEntryType entryType) {
        this.entryType = entryType;
    }

    public Boolean getClearingDevice() {
        return clearingDevice;
    }

    public void setClearingDevice(Boolean clearingDevice) {
        this.clearingDevice = clearingDevice;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes its entries changes
     * this object.
     */
    public BaseEntity[] getFeatures() {
        return features;
    }

    public void setFeatures(BaseEntity[] features) {
        this.features = features;
    }

    public SchemaAsset getEnterAsset() {
        return enterAsset;
    }

    public void setEnterAsset(SchemaAsset enterAsset) {
        this.enterAsset = enterAsset;
    }

    public SchemaAsset getExitAsset() {
        return exitAsset;
    }

    public void setExitAsset(SchemaAsset exitAsset) {
        this.exitAsset = exitAsset;
    }
}
