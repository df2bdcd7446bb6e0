/*
 * JPA entity for the glam_logic_feature_multi_access table that extends GlamLogicFeature with a
 * verification count, a verification timeout and a multi-access type. The type defaults to
 * PER_TRANSACTION, and the getter never hands it out as null.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.api.LogicFeature;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

@Entity
@Table(name = "glam_logic_feature_multi_access")
public class GlamLogicFeatureMultiAccess extends com.elranix.sog.logic.dbo.GlamLogicFeature implements Serializable {

	@Column(name="lfma_verification_count")
	private Integer verificationCount;
	@Enumerated(EnumType.STRING)
	@Column(name = "lfma_type")
	private ICommonEnums.eMultiAccessType multiAccessType = ICommonEnums.eMultiAccessType.PER_TRANSACTION;
	@Column(name="lfma_verification_timeout")
	private Integer verificationTimeout;
	
	public GlamLogicFeatureMultiAccess() {
		// Tags each new instance with the MULTI_ACCESS feature type.
		this.featureType = LogicFeature.eLogicFeatureType.MULTI_ACCESS;
	}

	public Integer getVerificationCount() {
		return verificationCount;
	}

	public void setVerificationCount(Integer verificationCount) {
		this.verificationCount = verificationCount;
	}

	public ICommonEnums.eMultiAccessType getMultiAccessType() {
		// Maps a null field to PER_TRANSACTION, so callers need no null check.
		return (multiAccessType == null ? ICommonEnums.eMultiAccessType.PER_TRANSACTION : multiAccessType);
	}	

	public Integer getVerificationTimeout() {
		return verificationTimeout;
	}

	public void setVerificationTimeout(Integer verificationTimeout) {
		this.verificationTimeout = verificationTimeout;
	}
	
	public void setMultiAccessType(ICommonEnums.eMultiAccessType multiAccessType) {
		if(multiAccessType == null){
			this.multiAccessType = ICommonEnums.eMultiAccessType.PER_TRANSACTION;
		} else {			
			this.multiAccessType = multiAccessType;
		}
	}
}
