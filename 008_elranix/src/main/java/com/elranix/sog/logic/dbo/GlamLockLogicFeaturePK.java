/*
 * Composite primary key embedded in GlamLockLogicFeature, made of an access point id and a feature
 * type. Both hashCode and equals use both parts, so the key can identify an entity and also serve
 * as a map key.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.LogicFeature;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Embeddable
public class GlamLockLogicFeaturePK implements Serializable {
	
	@Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;
	
	/**
	 * The value is stored by enum constant name, so renaming a constant of eLogicFeatureType
	 * changes which stored rows it matches.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "feature_type")
	private LogicFeature.eLogicFeatureType featureType;
	
	/**
	 * JPA needs this no-argument constructor to build the key when it loads rows.
	 */
	public GlamLockLogicFeaturePK() {
		
	}
	
	public GlamLockLogicFeaturePK(String pointId, LogicFeature.eLogicFeatureType type) {
		this.accessPointId = pointId;
		this.featureType = type;
	}
	
	public String getAccessPointId() {
		return accessPointId;
	}
	public void setAccessPointId(String apId) {
		this.accessPointId = apId;
	}

	public LogicFeature.eLogicFeatureType getFeatureType() {
		return featureType;
	}

	public void setFeatureType(LogicFeature.eLogicFeatureType paraType) {
		this.featureType = paraType;
	}
	
	@Override
	public int hashCode() {
		int hash = 3;
		// Each part is folded in with multiplier 11 from a seed of 3, and a null part adds 0; with
		// both parts null the result is 11 * (11 * 3) = 363.
		hash = 11 * hash + (this.accessPointId != null ? this.accessPointId.hashCode() : 0);
		hash = 11 * hash + (this.featureType != null ? this.featureType.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final GlamLockLogicFeaturePK other = (GlamLockLogicFeaturePK) obj;
		if ((this.accessPointId == null) ? (other.accessPointId != null) : !this.accessPointId.equals(other.accessPointId)) {
			return false;
		}
		if (this.featureType != other.featureType) {
			return false;
		}
		return true;
	}

}
