/*
 * Maps one row of glam_access_point_family. The row is keyed by a number the application assigns,
 * since the id has no generator. getPrimaryKey and setPrimaryKey expose that same id through
 * IDescribableEntity, so shared code can read or set it without knowing the entity type.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A lock family (PCB type), keyed by the family code the lock reports.
 */
@Entity
@Table(name = "glam_access_point_family")
public class GlamAccessPointFamily implements Serializable, IDescribableEntity {
    private static final long serialVersionUID = 1L;

    /**
     * No generated value is declared, so familyId must be set before the entity is persisted.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "family_id")
    private Integer familyId;
    @Column(name = "name")
    private String name;
    @Column(name = "description")
    private String description;

    public GlamAccessPointFamily() {
    }

    public Integer getFamilyId() {
        return familyId;
    }

    public void setFamilyId(Integer familyId) {
        this.familyId = familyId;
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

    /**
     * Returns familyId, the same field as getFamilyId, so both getters always agree.
     */
    @Override
    public Integer getPrimaryKey() {
        return familyId;
    }

    /**
     * Writes familyId directly, so calling this on a managed entity changes its identity.
     */
    @Override
    public void setPrimaryKey(Integer primaryKey) {
        this.familyId = primaryKey;
    }

}
