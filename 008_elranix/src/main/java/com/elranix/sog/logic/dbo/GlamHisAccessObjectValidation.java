/*
 * Maps a history row in glam_his_access_object_validation that records an action, who made it and
 * a keyHisId reference. resetKey builds the VALIDATED_RESET_KEY entry for a user.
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

/**
 * Used to capture the reset key actions in glam
 */
@Entity
@Table(name = "glam_his_access_object_validation")
public class GlamHisAccessObjectValidation implements Serializable {

	/**
	 * Action text that resetKey writes into his_action.
	 */
	public static String VALIDATED_RESET_KEY = "VALIDATED_RESET_KEY";
	
	/**
	 * Generated by the database on insert, so it stays null until the row is saved.
	 */
	@Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
	
	@Column(name = "his_action")
    private String hisAction;
	
	@Column(name = "last_changed_by")
    private String lastChangedBy;
	
	/**
	 * Neither inserted nor updated by Hibernate, so setLastChangedOn changes only the in-memory
	 * value; the column keeps whatever the database puts there.
	 */
	@Column(name = "last_changed_on", updatable = false, insertable = false)
	@Temporal(javax.persistence.TemporalType.TIMESTAMP)
	private Date lastChangedOn;
	
	@Column(name = "key_his_id")
    private Long keyHisId;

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

	public String getLastChangedBy() {
		return lastChangedBy;
	}

	public void setLastChangedBy(String lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}

	public Date getLastChangedOn() {
		return lastChangedOn;
	}

	public void setLastChangedOn(Date lastChangedOn) {
		this.lastChangedOn = lastChangedOn;
	}

	public Long getKeyHisId() {
		return keyHisId;
	}

	public void setKeyHisId(Long keyHisId) {
		this.keyHisId = keyHisId;
	}
	
	public static GlamHisAccessObjectValidation resetKey(Long keyHisId, String userId) {
		// Leaves hisId and lastChangedOn unset. The given user id goes into lastChangedBy.
		GlamHisAccessObjectValidation h = new GlamHisAccessObjectValidation();
		h.setHisAction(VALIDATED_RESET_KEY);
		h.setLastChangedBy(userId);
		h.setKeyHisId(keyHisId);
		return h;
	}
	
}
