/*
 * Persists one access point log row in glam_access_point_log, taking its columns from
 * GlamAccessPointLogBase and adding a read-only link to the GlamSiteTransaction whose
 * site_transaction_id equals the row's transaction_id. The named queries look rows up by single
 * column values.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_access_point_log")
@XmlRootElement
@NamedQueries({
		// Each query compares one property with a named parameter; properties such as keyLogTime
		// and transactionId come from the base class, so renaming them there breaks these query
		// strings.
		@NamedQuery(name = "GlamAccessPointLog.findAll", query = "SELECT g FROM GlamAccessPointLog g"),
		@NamedQuery(name = "GlamAccessPointLog.findByAccessPointLogId", query = "SELECT g FROM GlamAccessPointLog g WHERE g.accessPointLogId = :accessPointLogId"),
		@NamedQuery(name = "GlamAccessPointLog.findByAccessObjectId", query = "SELECT g FROM GlamAccessPointLog g WHERE g.accessObjectId = :accessObjectId"),
		@NamedQuery(name = "GlamAccessPointLog.findByAccessObjectSerialNo", query = "SELECT g FROM GlamAccessPointLog g WHERE g.accessObjectSerialNo = :accessObjectSerialNo"),
		@NamedQuery(name = "GlamAccessPointLog.findByKeyLogTime", query = "SELECT g FROM GlamAccessPointLog g WHERE g.keyLogTime = :keyLogTime"),
		@NamedQuery(name = "GlamAccessPointLog.findByTransactionId", query = "SELECT g FROM GlamAccessPointLog g WHERE g.transactionId = :transactionId"),
		@NamedQuery(name = "GlamAccessPointLog.findByKeyholderId", query = "SELECT g FROM GlamAccessPointLog g WHERE g.keyholderId = :keyholderId") })
public class GlamAccessPointLog extends GlamAccessPointLogBase implements IPrimaryKey, Serializable {
	// With insertable and updatable false this join is read-only, so transaction_id is written
	// only through the base mapping; NotFound IGNORE turns a missing transaction row into a null
	// field instead of an error.
	@JoinColumn(name = "transaction_id", referencedColumnName = "site_transaction_id", insertable=false, updatable=false)
	@OneToOne(optional = true)
	@NotFound(action = NotFoundAction.IGNORE)
	protected GlamSiteTransaction siteTransaction;

	public GlamSiteTransaction getSiteTransaction() {
		return siteTransaction;
	}

	public void setSiteTransaction(GlamSiteTransaction siteTransaction) {
		this.siteTransaction = siteTransaction;
	}

	public GlamAccessPointLog() {
		super();
	}

	public GlamAccessPointLog(String accessPointLogId) {
		super(accessPointLogId);
	}

	// Passes both values to the base constructor unchanged.
	public GlamAccessPointLog(String accessPointLogId, int keyLogTime) {
		super(accessPointLogId, keyLogTime);
	}

}
