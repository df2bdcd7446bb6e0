/*
 * JPA entity for the krf_user table that maps a user's string key, username, names, contact
 * numbers, email and employee number. It also declares named JPQL queries that fetch every row or
 * look one up by key or by username. Equality and hashing depend only on the key, so two instances
 * with the same usrId match whatever their other fields hold. Every instance without a key hashes
 * to 0.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "krf_user")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "BaseUserOnly.findAll", query = "SELECT k FROM BaseUserOnly k"),
    @NamedQuery(name = "BaseUserOnly.findByUsrId", query = "SELECT k FROM BaseUserOnly k WHERE k.usrId = :usrId"),
    @NamedQuery(name = "BaseUserOnly.findByUsrUsername", query = "SELECT k FROM BaseUserOnly k WHERE k.usrUsername = :usrUsername") })
public class BaseUserOnly implements IPrimaryKey, Serializable {

	private static final long serialVersionUID = 1L;
	
	@Id
	@Basic(optional = false)
	@Column(name = "usr_id")
	protected String usrId;
	
	@Column(name = "usr_username")
	private String usrUsername;
	
	@Column(name = "usr_firstname")
	private String usrFirstname;
	
	@Column(name = "usr_lastname")
	private String usrLastname;
	
	@Column(name = "usr_contact_cell_no")
	private String usrContactCellNo;
	
	@Column(name = "usr_contact_work_no")
	private String usrContactWorkNo;
	
	@Column(name = "usr_contact_email")
	private String usrContactEmail;
	
	@Column(name = "usr_employee_no")
	private String usrEmployeeNo;

	// No-argument constructor that JPA uses to create instances when it loads rows; all fields
	// start null.
	public BaseUserOnly() {
	}

	public BaseUserOnly(String usrId) {
		this.usrId = usrId;
	}

	// Fulfils the IPrimaryKey key setter by writing the same field that setUsrId writes.
	@Override
	public void setId(String id) {
		this.usrId = id;
	}

	public String getUsrId() {
		return usrId;
	}

	public void setUsrId(String usrId) {
		this.usrId = usrId;
	}

	public String getUsrUsername() {
		return usrUsername;
	}

	public void setUsrUsername(String usrUsername) {
		this.usrUsername = usrUsername;
	}

	public String getUsrFirstname() {
		return usrFirstname;
	}

	public void setUsrFirstname(String usrFirstname) {
		this.usrFirstname = usrFirstname;
	}

	public String getUsrLastname() {
		return usrLastname;
	}
	
	// Marked transient, so JPA treats this as a computed value rather than a column. A missing
	// part prints as "null", so first "Ann" with no last name gives "Ann, null".
	@Transient
	public String getFullName()
	{
		return usrFirstname +", " + usrLastname;
	}

	public void setUsrLastname(String usrLastname) {
		this.usrLastname = usrLastname;
	}

	public String getUsrContactCellNo() {
		return usrContactCellNo;
	}

	public void setUsrContactCellNo(String usrContactCellNo) {
		this.usrContactCellNo = usrContactCellNo;
	}

	public String getUsrContactWorkNo() {
		return usrContactWorkNo;
	}

	public void setUsrContactWorkNo(String usrContactWorkNo) {
		this.usrContactWorkNo = usrContactWorkNo;
	}

	public String getUsrContactEmail() {
		return usrContactEmail;
	}

	public void setUsrContactEmail(String usrContactEmail) {
		this.usrContactEmail = usrContactEmail;
	}

	public String getUsrEmployeeNo() {
		return usrEmployeeNo;
	}

	public void setUsrEmployeeNo(String usrEmployeeNo) {
		this.usrEmployeeNo = usrEmployeeNo;
	}

	// Starts at 0 and adds the key's hash. A null key therefore gives 0, and equal keys always
	// give equal hashes, as equals requires.
	@Override
	public int hashCode() {
		int hash = 0;
		hash += (usrId != null ? usrId.hashCode() : 0);
		return hash;
	}

	// The object is rejected unless it is a BaseUserOnly. Otherwise, two null keys count as equal,
	// because neither mismatch branch fires when both are null, and two non-null keys are compared
	// with String.equals.
	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof BaseUserOnly)) {
			return false;
		}
		BaseUserOnly other = (BaseUserOnly) object;
		if ((this.usrId == null && other.usrId != null) || (this.usrId != null && !this.usrId.equals(other.usrId))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "com.elranix.krest.manager.dbo.BaseUserOnly[ usrId=" + usrId + " ]";
	}

}
