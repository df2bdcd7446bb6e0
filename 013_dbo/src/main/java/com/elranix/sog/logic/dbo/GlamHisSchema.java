/*
 * Maps the glam_his_schema table, which keeps copies of site schema states. Each public static
 * factory copies a GlamSchema into a new, unsaved row through fromSchema and stamps it with a
 * fixed action text, and the row must still be persisted to be stored. The database supplies
 * his_id on insert and last_changed_on, which JPA never writes.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * History of a site schema: a copy of the schema row for every change, tagged with the action.
 */
@Entity
@Table(name = "glam_his_schema")
public class GlamHisSchema implements Serializable {
    /**
     * Fixed at 1; Java serialization compares this value, not the field list, when reading an
     * instance back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Identity strategy: the database assigns his_id when the row is inserted, so it stays null on
     * a factory-built row until the row is persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    /**
     * Set by the factories to ADDED, UPDATED, DELETED, RESTORED, INVALIDATED or VALIDATED; the
     * column itself is a plain string and takes any value through the setter.
     */
    @Column(name = "his_action")
    private String hisAction;
    /**
     * A plain integer copy of the schema id, not a JPA relation, so loading a history row never
     * loads the schema.
     */
    @Column(name = "schema_id")
    private Integer schemaId;
    @Column(name = "schema_name")
    private String schemaName;
    @Column(name = "schema_description")
    private String schemaDescription;
    /**
     * Geometry is copied as boxed Floats, so a null in the schema stays null here rather than
     * becoming zero.
     */
    @Column(name = "schema_width")
    private Float schemaWidth;
    @Column(name = "schema_height")
    private Float schemaHeight;
    @Column(name = "schema_x")
    private Float schemaX;
    @Column(name = "schema_y")
    private Float schemaY;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "schema_valid")
    private Boolean schemaValid;
    /**
     * Two separate validators, A and B, each with its own user id here and its own Integer
     * validation time below.
     */
    @Column(name = "schema_validated_by_a")
    private String schemaValidatedByUserIdA;
    @Column(name = "schema_validated_by_b")
    private String schemaValidatedByUserIdB;
    @Column(name = "schema_validated_on_by_a")
    private Integer schemaValidatedOnByUserA;
    @Column(name = "schema_validated_on_by_b")
    private Integer schemaValidatedOnByUserB;
    @Column(name = "schema_created_by")
    private String schemaCreatedBy;
    @Column(name = "schema_created_on")
    private Integer schemaCreatedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * Left out of INSERT and UPDATE, so whatever the entity holds is ignored; the value comes from
     * the database, is seen only once the row is read back, and has no setter.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    private Date lastChangedOn;

    /**
     * No-argument constructor that JPA needs to create instances when loading rows.
     */
    public GlamHisSchema() {
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public Integer getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Integer schemaId) {
        this.schemaId = schemaId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getSchemaDescription() {
        return schemaDescription;
    }

    public void setSchemaDescription(String schemaDescription) {
        this.schemaDescription = schemaDescription;
    }

    public Float getSchemaWidth() {
        return schemaWidth;
    }

    public void setSchemaWidth(Float schemaWidth) {
        this.schemaWidth = schemaWidth;
    }

    public Float getSchemaHeight() {
        return schemaHeight;
    }

    public void setSchemaHeight(Float schemaHeight) {
        this.schemaHeight = schemaHeight;
    }

    public Float getSchemaX() {
        return schemaX;
    }

    public void setSchemaX(Float schemaX) {
        this.schemaX = schemaX;
    }

    public Float getSchemaY() {
        return schemaY;
    }

    public void setSchemaY(Float schemaY) {
        this.schemaY = schemaY;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Boolean getSchemaValid() {
        return schemaValid;
    }

    public void setSchemaValid(Boolean schemaValid) {
        this.schemaValid = schemaValid;
    }

    public String getSchemaValidatedByUserIdA() {
        return schemaValidatedByUserIdA;
    }

    public void setSchemaValidatedByUserIdA(String schemaValidatedByUserIdA) {
        this.schemaValidatedByUserIdA = schemaValidatedByUserIdA;
    }

    public String getSchemaValidatedByUserIdB() {
        return schemaValidatedByUserIdB;
    }

    public void setSchemaValidatedByUserIdB(String schemaValidatedByUserIdB) {
        this.schemaValidatedByUserIdB = schemaValidatedByUserIdB;
    }

    public Integer getSchemaValidatedOnByUserA() {
        return schemaValidatedOnByUserA;
    }

    public void setSchemaValidatedOnByUserA(Integer schemaValidatedOnByUserA) {
        this.schemaValidatedOnByUserA = schemaValidatedOnByUserA;
    }

    public Integer getSchemaValidatedOnByUserB() {
        return schemaValidatedOnByUserB;
    }

    public void setSchemaValidatedOnByUserB(Integer schemaValidatedOnByUserB) {
        this.schemaValidatedOnByUserB = schemaValidatedOnByUserB;
    }

    public String getSchemaCreatedBy() {
        return schemaCreatedBy;
    }

    public void setSchemaCreatedBy(String schemaCreatedBy) {
        this.schemaCreatedBy = schemaCreatedBy;
    }

    public Integer getSchemaCreatedOn() {
        return schemaCreatedOn;
    }

    public void setSchemaCreatedOn(Integer schemaCreatedOn) {
        this.schemaCreatedOn = schemaCreatedOn;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    /**
     * Each factory below fixes one action text and delegates to fromSchema; for example,
     * validated(s) yields a row whose his_action is VALIDATED.
     */
    public static GlamHisSchema added(GlamSchema schema) {
        return fromSchema(schema, "ADDED");
    }

    public static GlamHisSchema updated(GlamSchema schema) {
        return fromSchema(schema, "UPDATED");
    }

    public static GlamHisSchema deleted(GlamSchema schema) {
        return fromSchema(schema, "DELETED");
    }

    public static GlamHisSchema restored(GlamSchema schema) {
        return fromSchema(schema, "RESTORED");
    }

    public static GlamHisSchema invalidated(GlamSchema schema) {
        return fromSchema(schema, "INVALIDATED");
    }

    public static GlamHisSchema validated(GlamSchema schema) {
        return fromSchema(schema, "VALIDATED");
    }

    /**
     * An unsaved history row holding the current state of the schema; the id and change time are
     * left to the database.
     */
    private static GlamHisSchema fromSchema(GlamSchema schema, String hisAction) {
        GlamHisSchema his = new GlamHisSchema();
        his.setHisAction(hisAction);
        // schema is dereferenced without a check, so a null argument throws NullPointerException
        // here.
        his.setSchemaId(schema.getSchemaId());
        his.setSchemaName(schema.getSchemaName());
        his.setSchemaDescription(schema.getSchemaDescription());
        his.setSchemaWidth(schema.getSchemaWidth());
        his.setSchemaHeight(schema.getSchemaHeight());
        his.setSchemaX(schema.getSchemaX());
        his.setSchemaY(schema.getSchemaY());
        // The deleted and validity flags are copied as they stand, so a deleted(s) row records
        // whatever isDeleted the schema holds at call time; the factory chosen does not change
        // these flags.
        his.setIsDeleted(schema.getIsDeleted());
        his.setSchemaValid(schema.getSchemaValid());
        his.setSchemaValidatedByUserIdA(schema.getSchemaValidatedByUserIdA());
        his.setSchemaValidatedByUserIdB(schema.getSchemaValidatedByUserIdB());
        his.setSchemaValidatedOnByUserA(schema.getSchemaValidatedOnByUserA());
        his.setSchemaValidatedOnByUserB(schema.getSchemaValidatedOnByUserB());
        his.setSchemaCreatedBy(schema.getSchemaCreatedBy());
        his.setSchemaCreatedOn(schema.getSchemaCreatedOn());
        // For example, updated(s) on a schema with id 7 named "Yard" gives his_action UPDATED,
        // schema_id 7, schema_name "Yard", and a null his_id until saved.
        his.setLastChangedBy(schema.getLastChangedBy());
        return his;
    }
}
