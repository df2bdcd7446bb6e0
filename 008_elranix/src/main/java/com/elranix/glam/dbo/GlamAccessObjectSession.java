/*
 * Persists session data for an access object: a session number and a secret blob. The row is keyed
 * by the access object id itself rather than a generated key, so each access object has at most
 * one row. setId from IPrimaryKey writes the same key field as setAccessObjectId.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "glam_access_object_session")
public class GlamAccessObjectSession implements Serializable, IPrimaryKey
{
	// MEMBERS

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the caller and never generated, so it has to be set before the entity is
	 * persisted.
	 */
	@Id
	@Basic(optional = false)
	@Column(name = "access_object_id")
	private String accessObjectId; // containing object PK

	@Column(name = "aos_session_no")
	private Integer sessionNo;

	/**
	 * Lob maps the secret to a large binary column. The getter and setter pass the array reference
	 * itself, so changes made to the array by a caller reach this entity.
	 */
	@Column(name = "aos_session_secret")
	@Lob
	private byte[] sessionSecret;

	/**
	 * The database supplies this timestamp. setLastChangedOn only changes the in-memory value,
	 * which inserts and updates never write.
	 */
	@Column(name = "last_changed_on", insertable = false, updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	// GETTERS & SETTERS

	public String getAccessObjectId() {
		return accessObjectId;
	}

	public void setAccessObjectId(String accessObjectId) {
		this.accessObjectId = accessObjectId;
	}

	public Integer getSessionNo() {
		return sessionNo;
	}

	public void setSessionNo(Integer sessionNo) {
		this.sessionNo = sessionNo;
	}

	public byte[] getSessionSecret() {
		return sessionSecret;
	}

	public void setSessionSecret(byte[] sessionSecret) {
		this.sessionSecret = sessionSecret;
	}

	public Date getLastChangedOn() {
		return lastChangedOn;
	}

	public void setLastChangedOn(Date lastChangedOn) {
		this.lastChangedOn = lastChangedOn;
	}

    /**
     * Same effect as setAccessObjectId; lets generic code set the key through IPrimaryKey.
     */
    @Override
	public void setId(String accessObjectId)
	{
		this.accessObjectId = accessObjectId;
	}
}
