/*
 * JPA entity for the glam_logic_feature_activation table that extends GlamLogicFeature with
 * auto-deactivation settings: a flag, a number of seconds and a time kept as a string.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.LogicFeature;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "glam_logic_feature_activation")
public class GlamLogicFeatureActivation extends com.elranix.sog.logic.dbo.GlamLogicFeature implements Serializable {

	@Column(name="lfa_auto_deactivate")
	private Boolean autoDeactivate;
	@Column(name="lfa_auto_deactivate_seconds")
	private Integer autoDeactivateSeconds;
	@Column(name="lfa_auto_deactivate_time")
	private String autoDeactivateTime;
	
	
	/**
	 * Tags every new instance with the ACTIVATION feature type through the inherited featureType
	 * field.
	 */
	public GlamLogicFeatureActivation() {
		this.featureType = LogicFeature.eLogicFeatureType.ACTIVATION;
	}
	
	public Boolean getAutoDeactivate() {
		return autoDeactivate;
	}
	
	public void setAutoDeactivate(Boolean autoDeactivate) {
		// A null argument is stored as false. The mapping is on fields, though, so a null column
		// loaded from the table still reaches the getter as null.
		this.autoDeactivate = (autoDeactivate == null ? false : autoDeactivate);
	}

	public Integer getAutoDeactivateSeconds() {
		return autoDeactivateSeconds;
	}

	public void setAutoDeactivateSeconds(Integer autoDeactivateSeconds) {
		this.autoDeactivateSeconds = autoDeactivateSeconds;
	}

	public String getAutoDeactivateTime() {
		return autoDeactivateTime;
	}

	public void setAutoDeactivateTime(String autoDeactivateTime) {
		this.autoDeactivateTime = autoDeactivateTime;
	}

}
