/*
 * Describes one site schema as a JAXB bean bound by field: its identity and text, its size and
 * placement, its deletion and validation flags, who created and validated it, and how many assets
 * of each kind it holds. Every field is a boxed or reference type, so any of them can be null and
 * is then left out of the written XML. The class holds no logic, and nothing in it fills the
 * counters or the validation fields.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.SogSystemUser;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A site schema (layout of assets) with its validation state and asset counts per type.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Schema {

    @XmlElement(name = "schemaId")
    private Integer schemaId;
    @XmlElement(name = "name")
    private String name;
    @XmlElement(name = "description")
    private String description;
    /**
     * width, height, x and y are Float, so each keeps single precision and may be null
     * independently of the others.
     */
    @XmlElement(name = "width")
    private Float width;
    @XmlElement(name = "height")
    private Float height;
    @XmlElement(name = "x")
    private Float x;
    @XmlElement(name = "y")
    private Float y;
    /**
     * deleted and isValidated are Boolean, so null, false and true are three distinct states.
     * Compare with Boolean.TRUE.equals rather than unboxing.
     */
    @XmlElement(name = "deleted")
    private Boolean deleted;
    @XmlElement(name = "isValidated")
    private Boolean isValidated;
    /**
     * The creation stamp is split into the user (createdBy) and an Integer time (createdOn).
     * Neither setter touches the other field, so one can be set while the other stays null.
     */
    @XmlElement(name = "createdBy")
    private SogSystemUser createdBy;
    @XmlElement(name = "createdOn")
    private Integer createdOn;
    /**
     * There are two separate validation slots, A and B, each with its own user and Integer time.
     * The class keeps them independent and does not compare the two users or relate them to
     * isValidated.
     */
    @XmlElement(name = "validatedByA")
    private SogSystemUser validatedByA;
    @XmlElement(name = "validatedOnA")
    private Integer validatedOnA;
    @XmlElement(name = "validatedByB")
    private SogSystemUser validatedByB;
    @XmlElement(name = "validatedOnB")
    private Integer validatedOnB;
    /**
     * One Integer counter per asset kind, each a separate element; a null counter is omitted from
     * the XML rather than written as 0. Adding a constant to SchemaAssetBase.eAssetType does not
     * add a counter here, so a new kind needs its own field, getter and setter.
     */
    @XmlElement(name = "cntAtm")
    private Integer cntAtm;
    @XmlElement(name = "cntBcr")
    private Integer cntBcr;
    @XmlElement(name = "cntCashAcceptor")
    private Integer cntCashAcceptor;
    @XmlElement(name = "cntDnr")
    private Integer cntDnr;
    @XmlElement(name = "cntDropNGo")
    private Integer cntDropNGo;
    @XmlElement(name = "cntDropSafe")
    private Integer cntDropSafe;
    @XmlElement(name = "cntFailSafe")
    private Integer cntFailSafe;
    @XmlElement(name = "cntSafeDoor")
    private Integer cntSafeDoor;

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

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Because access is by field, the XML element name comes from the annotation on the
     * isValidated field, not from this getter's name.
     */
    public Boolean getIsValidated() {
        return isValidated;
    }

    public void setIsValidated(Boolean isValidated) {
        this.isValidated = isValidated;
    }

    public SogSystemUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(SogSystemUser createdBy) {
        this.createdBy = createdBy;
    }

    public Integer getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Integer createdOn) {
        this.createdOn = createdOn;
    }

    public SogSystemUser getValidatedByA() {
        return validatedByA;
    }

    public void setValidatedByA(SogSystemUser validatedByA) {
        this.validatedByA = validatedByA;
    }

    public Integer getValidatedOnA() {
        return validatedOnA;
    }

    public void setValidatedOnA(Integer validatedOnA) {
        this.validatedOnA = validatedOnA;
    }

    public SogSystemUser getValidatedByB() {
        return validatedByB;
    }

    public void setValidatedByB(SogSystemUser validatedByB) {
        this.validatedByB = validatedByB;
    }

    public Integer getValidatedOnB() {
        return validatedOnB;
    }

    public void setValidatedOnB(Integer validatedOnB) {
        this.validatedOnB = validatedOnB;
    }

    public Integer getCntAtm() {
        return cntAtm;
    }

    public void setCntAtm(Integer cntAtm) {
        this.cntAtm = cntAtm;
    }

    public Integer getCntBcr() {
        return cntBcr;
    }

    public void setCntBcr(Integer cntBcr) {
        this.cntBcr = cntBcr;
    }

    public Integer getCntCashAcceptor() {
        return cntCashAcceptor;
    }

    public void setCntCashAcceptor(Integer cntCashAcceptor) {
        this.cntCashAcceptor = cntCashAcceptor;
    }

    public Integer getCntDnr() {
        return cntDnr;
    }

    public void setCntDnr(Integer cntDnr) {
        this.cntDnr = cntDnr;
    }

    public Integer getCntDropNGo() {
        return cntDropNGo;
    }

    public void setCntDropNGo(Integer cntDropNGo) {
        this.cntDropNGo = cntDropNGo;
    }

    public Integer getCntDropSafe() {
        return cntDropSafe;
    }

    public void setCntDropSafe(Integer cntDropSafe) {
        this.cntDropSafe = cntDropSafe;
    }

    public Integer getCntFailSafe() {
        return cntFailSafe;
    }

    public void setCntFailSafe(Integer cntFailSafe) {
        this.cntFailSafe = cntFailSafe;
    }

    public Integer getCntSafeDoor() {
        return cntSafeDoor;
    }

    public void setCntSafeDoor(Integer cntSafeDoor) {
        this.cntSafeDoor = cntSafeDoor;
    }
}
