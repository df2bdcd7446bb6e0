/*
 * JPA entity for one row of the vmq_auth_acl table, identified by an embedded composite key and
 * holding a password string, publish and subscribe ACL strings, and audit columns for who last
 * changed the row and when. It has no logic beyond plain getters and setters.
 */
package com.elranix.glam.dbo.iot;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "vmq_auth_acl")
public class MqttAuthACL
{
	/**
	 * Composite primary key held as one embedded object; its columns are declared in
	 * MqttAuthACLPK, and it must be set before the entity is persisted.
	 */
	@EmbeddedId protected MqttAuthACLPK mqttAuthACL;
	@Column(name = "password") private String password;
	@Column(name = "publish_acl") private String publishACL;
	@Column(name = "subscribe_acl") private String subscribeACL;
	@Column(name = "last_changed_by") private String lastChangedBy;
	/**
	 * Excluded from INSERT and UPDATE, so a value passed to setLastChangedOn is never written;
	 * only the database's value is read back on load.
	 */
	@Column(name = "last_changed_on", insertable = false, updatable = false)
	@Temporal(TemporalType.TIMESTAMP) private Date lastChangedOn;

	/**
	 * Builds an entity with its key already set, ready for the other columns to be filled before
	 * persisting.
	 */
	public MqttAuthACL(final MqttAuthACLPK mqttAuthACL)
	{
		this.mqttAuthACL = mqttAuthACL;
	}

	/**
	 * No-argument constructor that JPA needs to instantiate the entity when loading rows.
	 */
	public MqttAuthACL()
	{
	}

	public MqttAuthACLPK getMqttAuthACL()
	{
		return mqttAuthACL;
	}

	public void setMqttAuthACL(MqttAuthACLPK mqttAuthACL)
	{
		this.mqttAuthACL = mqttAuthACL;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPublishACL()
	{
		return publishACL;
	}

	public void setPublishACL(String publishACL)
	{
		this.publishACL = publishACL;
	}

	public String getSubscribeACL()
	{
		return subscribeACL;
	}

	public void setSubscribeACL(String subscribeACL)
	{
		this.subscribeACL = subscribeACL;
	}

	public String getLastChangedBy()
	{
		return lastChangedBy;
	}

	public void setLastChangedBy(String lastChangedBy)
	{
		this.lastChangedBy = lastChangedBy;
	}

	public Date getLastChangedOn()
	{
		return lastChangedOn;
	}

	public void setLastChangedOn(Date lastChangedOn)
	{
		this.lastChangedOn = lastChangedOn;
	}
}
