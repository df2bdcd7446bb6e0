/*
 * Extends a route point with what is held about a site: its schema, validation and access history,
 * the keyholder on site, its endpoints, and its mode and type, all bound to XML through the
 * fields. Every accessor reads or writes one field and touches no other, so pairs such as schemaId
 * and schema, or a user and its time, stay consistent only if callers set both. Points in time are
 * held as Integer values rather than Date, unlike KeyAssignment, and no conversion happens here.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.Keyholder;
import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.krest.base.SystemUser;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Site")
public class Site extends RoutePoint{
    // Site General
    @XmlElement(name = "schemaId") private Integer schemaId;
    /**
     * Boxed flag, so null, false and true are three separate states, and a null from getDeleted
     * must not be unboxed.
     */
    @XmlElement(name = "deleted") private Boolean deleted;
    @XmlElement(name = "abbreviation") private String abbreviation;
    /**
     * The full schema object travels next to schemaId; setSchema does not update schemaId, nor the
     * other way round.
     */
    @XmlElement(name = "schema") private Schema schema;
    /**
     * No check here keeps minAllowedTime at or below maxAllowedTime, and either may be null.
     */
    @XmlElement(name = "maxAllowedTime") private Integer maxAllowedTime;
    @XmlElement(name = "isUnsafe") private Boolean isUnsafe;
    /**
     * isValidated is a flag of its own; the class does not derive it from the A and B validator
     * fields below.
     */
    @XmlElement(name = "isValidated") private Boolean isValidated;
    @XmlElement(name = "createdBy") private SystemUser createdBy;
    @XmlElement(name = "createdOn") private Integer createdOn;
    /**
     * Two validator slots, A and B, each have their own user and time; nothing here requires them
     * to differ or to be filled in order.
     */
    @XmlElement(name = "validatedByA") private SystemUser validatedByA;
    @XmlElement(name = "validatedOnA") private Integer validatedOnA;
    @XmlElement(name = "validatedByB") private SystemUser validatedByB;
    @XmlElement(name = "validatedOnB") private Integer validatedOnB;
    @XmlElement(name = "schemaSetBy") private SystemUser schemaSetBy;
    @XmlElement(name = "schemaSetOn") private Integer schemaSetOn;
    /**
     * Last access and current presence are tracked separately, siteLastAccessedBy/On and
     * atSite/atSiteFrom, each as a Keyholder and an Integer time set by separate calls.
     */
    @XmlElement(name = "siteLastAccessedBy") private Keyholder siteLastAccessedBy;
    @XmlElement(name = "siteLastAccessedOn") private Integer siteLastAccessedOn;
    @XmlElement(name = "atSite") private Keyholder atSite;
    @XmlElement(name = "atSiteFrom") private Integer atSiteFrom;
    /**
     * Starts null. JAXB omits the endpoints wrapper when the list is null and writes an empty
     * wrapper for an empty list, so null and empty marshal differently; unmarshalling leaves the
     * field null when the wrapper is absent.
     */
    @XmlElementWrapper(name = "endpoints")
    @XmlElement(name = "endpoint") private List<Endpoint> endpoints = null;
    @XmlElement(name = "siteNumber") private Integer siteNumber;
    /**
     * Mode and type are enums from ICommonEnums and stay null when their element is missing, with
     * no default like the one AssetLogic gives its entry type.
     */
    @XmlElement(name = "mode") private ICommonEnums.eSiteorAssetMode mode;
    @XmlElement(name = "minAllowedTime") private Integer minAllowedTime;
    @XmlElement(name = "type") private ICommonEnums.eSiteType type;
    @XmlElement(name = "branchCode") private String branchCode;
    /**
     * keyPowerDownTime and the other numeric settings are stored as given, with no range or sign
     * check in the setters.
     */
    @XmlElement(name = "keyPowerDownTime") private Integer keyPowerDownTime;
    @XmlElement(name = "siteMaintenanceModeComment") private String siteMaintenanceModeComment;
    @XmlElement(name = "ggrId") private Integer ggrId;
    @XmlElement(name = "reason") private GenericReason reason;
    /**
     * A plain Integer set by callers; nothing here increments it when the site is accessed.
     */
    @XmlElement(name = "siteAccessCount") private Integer siteAccessCount;
    /**
     * Boxed like the other flags, so null stands apart from false.
     */
    @XmlElement(name = "inDisasterMode") private Boolean inDisasterMode;

    //Site general
    public Integer getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Integer schemaId) {
        this.schemaId = schemaId;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public Integer getMaxAllowedTime() {
        return maxAllowedTime;
    }

    public void setMaxAllowedTime(Integer maxAllowedTime) {
        this.maxAllowedTime = maxAllowedTime;
    }

    public Boolean getIsUnsafe() {
        return isUnsafe;
    }

    public void setIsUnsafe(Boolean isUnsafe) {
        this.isUnsafe = isUnsafe;
    }

    public Boolean getIsValidated() {
        return isValidated;
    }

    public void setIsValidated(Boolean isValidated) {
        this.isValidated = isValidated;
    }

    public SystemUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(SystemUser createdBy) {
        this.createdBy = createdBy;
    }

    public Integer getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Integer createdOn) {
        this.createdOn = createdOn;
    }

    public SystemUser getValidatedByA() {
        return validatedByA;
    }

    public void setValidatedByA(SystemUser validatedByA) {
        this.validatedByA = validatedByA;
    }

    public Integer getValidatedOnA() {
        return validatedOnA;
    }

    public void setValidatedOnA(Integer validatedOnA) {
        this.validatedOnA = validatedOnA;
    }

    public SystemUser getValidatedByB() {
        return validatedByB;
    }

    public void setValidatedByB(SystemUser validatedByB) {
        this.validatedByB = validatedByB;
    }

    public Integer getValidatedOnB() {
        return validatedOnB;
    }

    public void setValidatedOnB(Integer validatedOnB) {
        this.validatedOnB = validatedOnB;
    }

    public SystemUser getSchemaSetBy() {
        return schemaSetBy;
    }

    public void setSchemaSetBy(SystemUser schemaSetBy) {
        this.schemaSetBy = schemaSetBy;
    }

    public Integer getSchemaSetOn() {
        return schemaSetOn;
    }

    public void setSchemaSetOn(Integer schemaSetOn) {
        this.schemaSetOn = schemaSetOn;
    }

    public Keyholder getSiteLastAccessedBy() {
        return siteLastAccessedBy;
    }

    public void setSiteLastAccessedBy(Keyholder siteLastAccessedBy) {
        this.siteLastAccessedBy = siteLastAccessedBy;
    }

    public Integer getSiteLastAccessedOn() {
        return siteLastAccessedOn;
    }

    public void setSiteLastAccessedOn(Integer siteLastAccessedOn) {
        this.siteLastAccessedOn = siteLastAccessedOn;
    }

    public Keyholder getAtSite() {
        return atSite;
    }

    public void setAtSite(Keyholder atSite) {
        this.atSite = atSite;
    }

    public Integer getAtSiteFrom() {
        return atSiteFrom;
    }

    public void setAtSiteFrom(Integer atSiteFrom) {
        this.atSiteFrom = atSiteFrom;
    }

    /**
     * Returns the live list, not a copy, so adding or removing endpoints through it changes this
     * site.
     */
    public List<Endpoint> getEndpoints() {
        return endpoints;
    }

    /**
     * Stores the caller's list as is, so later changes to that list show here; passing null clears
     * the endpoints.
     */
    public void setEndpoints(List<Endpoint> endpoints) {
        this.endpoints = endpoints;
    }

    public Integer getSiteNumber() {
        return siteNumber;
    }

    public void setSiteNumber(Integer siteNumber) {
        this.siteNumber = siteNumber;
    }

    public ICommonEnums.eSiteorAssetMode getMode() {
        return mode;
    }

    public void setMode(ICommonEnums.eSiteorAssetMode mode) {
        this.mode = mode;
    }

    public Integer getMinAllowedTime() {
        return minAllowedTime;
    }

    public void setMinAllowedTime(Integer minAllowedTime) {
        this.minAllowedTime = minAllowedTime;
    }

    public ICommonEnums.eSiteType getType() {
        return type;
    }

    public void setType(ICommonEnums.eSiteType type) {
        this.type = type;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public Integer getKeyPowerDownTime() {
        return keyPowerDownTime;
    }

    public void setKeyPowerDownTime(Integer keyPowerDownTime) {
        this.keyPowerDownTime = keyPowerDownTime;
    }

    public String getSiteMaintenanceModeComment() {
        return siteMaintenanceModeComment;
    }

    public void setSiteMaintenanceModeComment(String siteMaintenanceModeComment) {
        this.siteMaintenanceModeComment = siteMaintenanceModeComment;
    }

    public Integer getGgrId() {
        return ggrId;
    }

    public void setGgrId(Integer ggrId) {
        this.ggrId = ggrId;
    }

    /**
     * This is a GenericReason, the same type KeyAssignment uses, not the RequestReason of
     * SiteTransactionRequest.
     */
    public GenericReason getReason() {
        return reason;
    }

    public void setReason(GenericReason reason) {
        this.reason = reason;
    }

    public Integer getSiteAccessCount() {
        return siteAccessCount;
    }

    public void setSiteAccessCount(Integer siteAccessCount) {
        this.siteAccessCount = siteAccessCount;
    }

    public Boolean getInDisasterMode() {
        return inDisasterMode;
    }

    public void setInDisasterMode(Boolean inDisasterMode) {
        this.inDisasterMode = inDisasterMode;
    }
}
