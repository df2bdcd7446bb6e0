/*
 * Maps one row of the glam_lock_logic_feature table to a JPA entity whose identity is the
 * composite key in GlamLockLogicFeaturePK, an access point id paired with a feature type. The
 * other columns hold a state string, a numeric feature id, a start timestamp, a duration and an
 * expiry timestamp, and the user, key, lock, point and transaction ids the feature relates to.
 * Every setter stores its argument as given, so nothing here keeps the duration and the expiry
 * consistent. Equality and hashing look only at the key, so two instances with the same access
 * point and type compare equal whatever their other fields hold.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * JOINED inheritance means any subclass entity keeps its own columns in a separate table joined to
 * this one on the key columns, and the key field is protected so subclasses can reach it. The
 * lastChangedOn field is mapped to the started_on column, not to a column of its own name.
 */
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@Table(name = "glam_lock_logic_feature")
public class GlamLockLogicFeature implements Serializable {

	//======================================================================
    // embedded ID (primary key(access point, type)
    //======================================================================
	@EmbeddedId
	protected GlamLockLogicFeaturePK glamLockLogicFeaturePK;
	
    //======================================================================
    // members
    //======================================================================
	@Temporal(javax.persistence.TemporalType.TIMESTAMP)
	@Column(name = "started_on")
	private Date lastChangedOn;
	@Column(name = "feature_state")
	private String featureState;
	@Column(name="feature_id")
	private Integer featureId;
	@Column(name="duration_seconds")
	private Integer durationSeconds;
	@Temporal(javax.persistence.TemporalType.TIMESTAMP)
	@Column(name = "expire_on")
	private Date expireOn;
	@Column(name="user_id")
	private String userId;
	@Column(name="key_id")
	private String keyId;
	@Column(name="lock_id")
	private String lockId;
	@Column(name="point_id")
	private String pointId;
	@Column(name="transaction_id")
	private String transactionId;
	
	
	public GlamLockLogicFeaturePK getGlamLockLogicFeaturePK() {
		return glamLockLogicFeaturePK;
	}
	public void setGlamLockLogicFeaturePK(GlamLockLogicFeaturePK glamLockLogicFeaturePK) {
		this.glamLockLogicFeaturePK = glamLockLogicFeaturePK;
	}
	public Date getLastChangedOn() {
		return lastChangedOn;
	}
	public void setLastChangedOn(Date lastChangedOn) {
		this.lastChangedOn = lastChangedOn;
	}
	public String getFeatureState() {
		return featureState;
	}
	public void setFeatureState(String featureState) {
		this.featureState = featureState;
	}
	public Integer getFeatureId() {
		return featureId;
	}
	public void setFeatureId(Integer featureId) {
		this.featureId = featureId;
	}
	public Integer getDurationSeconds() {
		return durationSeconds;
	}
	public void setDurationSeconds(Integer durationSeconds) {
		this.durationSeconds = durationSeconds;
	}
	public Date getExpireOn() {
		return expireOn;
	}
	public void setExpireOn(Date expireOn) {
		this.expireOn = expireOn;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getKeyId() {
		return keyId;
	}
	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}
	public String getLockId() {
		return lockId;
	}
	public void setLockId(String lockId) {
		this.lockId = lockId;
	}
	public String getPointId() {
		return pointId;
	}
	public void setPointId(String pointId) {
		this.pointId = pointId;
	}
	public String getTransactionId() {
	  return transactionId;
	}
	
	public void setTransactionId(String transactionId) {
	  this.transactionId = transactionId;
	}
	@Override
	public int hashCode() {
		int hash = 3;
		// Starts from a seed of 3 and folds in the key's hash, so a null key gives 97 * 3 = 291,
		// and otherwise the result is 291 plus the key's hash code, wrapping on int overflow.
		hash = 97 * hash + (this.glamLockLogicFeaturePK != null ? this.glamLockLogicFeaturePK.hashCode() : 0);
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
		// Because the exact classes are compared, a subclass instance never equals a base
		// instance, even when both share the same key.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final GlamLockLogicFeature other = (GlamLockLogicFeature) obj;
		// The reference test covers both keys being null or being the same object. Otherwise a
		// null key here fails, and a non-null key defers to GlamLockLogicFeaturePK.equals.
		if (this.glamLockLogicFeaturePK != other.glamLockLogicFeaturePK && (this.glamLockLogicFeaturePK == null || !this.glamLockLogicFeaturePK.equals(other.glamLockLogicFeaturePK))) {
			return false;
		}
		return true;
	}
		
}
