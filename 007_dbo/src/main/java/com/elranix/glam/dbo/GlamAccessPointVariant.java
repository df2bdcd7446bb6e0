/*
 * Maps glam_access_point_variant, keyed by a number the application assigns, since no generator is
 * declared. The primary-key methods from IDescribableEntity read and write variantId itself, so
 * generic code and getVariantId see the same value.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A lock variant (auxiliary type), keyed by the variant code the lock reports.
 */
@Entity
@Table(name = "glam_access_point_variant")
public class GlamAccessPointVariant implements Serializable, IDescribableEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Must be set before persisting, as the database does not generate it.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "variant_id")
    private Integer variantId;
    @Column(name = "name")
    private String name;
    @Column(name = "description")
    private String description;

    public GlamAccessPointVariant() {
    }

    public Integer getVariantId() {
        return variantId;
    }

    public void setVariantId(Integer variantId) {
        this.variantId = variantId;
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
     * Returns variantId, so it is null until a key is assigned.
     */
    @Override
    public Integer getPrimaryKey() {
        return variantId;
    }

    /**
     * Writes variantId directly, the same as setVariantId.
     */
    @Override
    public void setPrimaryKey(Integer primaryKey) {
        this.variantId = primaryKey;
    }

}
