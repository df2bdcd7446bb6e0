/*
 * Maps the part shared by every logic feature to glam_logic_feature; JOINED inheritance gives each
 * subclass its own table keyed by the same feature id, joined on load and written together on
 * save. featureType is protected and has no setter, so only a subclass or Hibernate sets it.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.LogicFeature;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Base row of every logic feature (glam_logic_feature); the settings of each type live in the
 * joined subclass tables. A feature instance made for one asset of a site refers to its link
 * row of glam_site_ap_asset_feature through saafId.
 */
@Entity
@Table(name = "glam_logic_feature")
@Inheritance(strategy = InheritanceType.JOINED)
public class GlamLogicFeature implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY generation: null on a new instance, then set from the database when the row is
     * inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "feature_id")
    private Integer featureId;
    @Column(name = "feature_name")
    private String featureName;
    /**
     * Stored as the enum constant's name. Because the base table holds it, a query on the base
     * type can filter by feature type without joining the subclass tables.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "feature_type")
    protected LogicFeature.eLogicFeatureType featureType;
    @Column(name = "feature_enabled")
    private Boolean enabled;
    @Column(name = "feature_is_template")
    private Boolean isTemplate;
    // unique: glam_site_ap_asset_feature joins its one feature on this column
    @Column(name = "saaf_id", unique = true)
    private Integer saafId;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * Hibernate never writes this column and there is no setter, so only a loaded row carries a
     * value.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    private Date lastChangedOn;

    public GlamLogicFeature() {
    }

    public Integer getFeatureId() {
        return featureId;
    }

    public void setFeatureId(Integer featureId) {
        this.featureId = featureId;
    }

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public LogicFeature.eLogicFeatureType getFeatureType() {
        return featureType;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getIsTemplate() {
        return isTemplate;
    }

    public void setIsTemplate(Boolean isTemplate) {
        this.isTemplate = isTemplate;
    }

    public Integer getSaafId() {
        return saafId;
    }

    public void setSaafId(Integer saafId) {
        this.saafId = saafId;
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

    @Override
    public int hashCode() {
        // Based on featureId alone: 0 while the id is null, then the Integer's hash, which for an
        // id of 42 is 42. The value changes once the database assigns the id.
        return featureId != null ? featureId.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlamLogicFeature)) {
            return false;
        }
        GlamLogicFeature other = (GlamLogicFeature) object;
        // Two instances with null ids count as equal; otherwise equal ids make equal features.
        // Because the test is instanceof, a subclass instance can equal a base instance with the
        // same id.
        return featureId == null ? other.featureId == null : featureId.equals(other.featureId);
    }
}
