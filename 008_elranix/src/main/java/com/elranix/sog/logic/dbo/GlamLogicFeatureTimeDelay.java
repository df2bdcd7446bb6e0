/*
 * JPA entity for the glam_logic_feature_time_delay table that extends GlamLogicFeature with a
 * delay, a grace period and duress settings, each period held as a whole number of seconds.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.LogicFeature;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "glam_logic_feature_time_delay")
public class GlamLogicFeatureTimeDelay extends GlamLogicFeature implements Serializable {

	@Column(name="lftd_delay_seconds")
	private Integer delaySeconds;	
	@Column(name="lftd_grace_seconds")
	private Integer graceSeconds;
	@Column(name="lftd_duress_enabled")
	private Boolean duressEnabled;	
	@Column(name="lftd_duress_seconds")
	private Integer duressSeconds;

	public GlamLogicFeatureTimeDelay(){
		// Tags each new instance with the TIME_DELAY feature type.
		this.featureType = LogicFeature.eLogicFeatureType.TIME_DELAY;
	}
	
	public Integer getDelaySeconds() {
		return delaySeconds;
	}

	public void setDelaySeconds(Integer delaySeconds) {
		this.delaySeconds = delaySeconds;
	}

	public Boolean getDuressEnabled() {
		return duressEnabled;
	}

	public void setDuressEnabled(Boolean duressEnabled) {
		// Null becomes false on the way in, yet the getter returns the raw field, so a null column
		// read from the table comes back as null.
		this.duressEnabled = (duressEnabled == null ? false : duressEnabled);
	}

	public Integer getDuressSeconds() {
		return duressSeconds;
	}

	public void setDuressSeconds(Integer duressSeconds) {
		this.duressSeconds = duressSeconds;
	}

	public Integer getGraceSeconds() {
		return graceSeconds;
	}

	public void setGraceSeconds(Integer graceSeconds) {
		this.graceSeconds = graceSeconds;
	}

}
