/*
 * Maps interlock_user, keyed by a string id that the caller assigns. Other tables refer to that id
 * by value: InterlockRequest.requestUserId, which is joined on user_id, and
 * InterlockUserRole.userId. The flags and contact fields are all nullable boxed or string columns.
 */
package com.elranix.interlock.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user of the interlock system: a keyholder of the access system known by the same id, who may send requests from the cell phone number on record.
 */
@Entity
@Table(name = "interlock_user")
@XmlRootElement
public class InterlockUser implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "user_id")
	private String userId;
	@Column(name = "user_username")
	private String userUsername;
	@Column(name = "user_password")
	private String userPassword;
	@Column(name = "user_firstname")
	private String userFirstname;
	@Column(name = "user_lastname")
	private String userLastname;
	/**
	 * Stored as entered. Comparing it with an SMS sender works after both pass through
	 * SendSms.convertPhoneNumberToGlobal, which maps "082 123 4567" to "+27821234567" when the
	 * local code is "27".
	 */
	@Column(name = "user_contact_cell")
	private String userContactCell;
	@Column(name = "user_contact_email")
	private String userContactEmail;
	/**
	 * Boxed, so it may be null. Nothing here ties it to userDeleted; the two flags are set
	 * independently.
	 */
	@Column(name = "user_active")
	private Boolean userActive;
	/**
	 * The row stays in the table whatever this flag says, so existing request links by user id
	 * still resolve.
	 */
	@Column(name = "user_deleted")
	private Boolean userDeleted;

	public InterlockUser() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserUsername() {
		return userUsername;
	}

	public void setUserUsername(String userUsername) {
		this.userUsername = userUsername;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserFirstname() {
		return userFirstname;
	}

	public void setUserFirstname(String userFirstname) {
		this.userFirstname = userFirstname;
	}

	public String getUserLastname() {
		return userLastname;
	}

	public void setUserLastname(String userLastname) {
		this.userLastname = userLastname;
	}

	public String getUserContactCell() {
		return userContactCell;
	}

	public void setUserContactCell(String userContactCell) {
		this.userContactCell = userContactCell;
	}

	public String getUserContactEmail() {
		return userContactEmail;
	}

	public void setUserContactEmail(String userContactEmail) {
		this.userContactEmail = userContactEmail;
	}

	public Boolean getUserActive() {
		return userActive;
	}

	public void setUserActive(Boolean userActive) {
		this.userActive = userActive;
	}

	public Boolean getUserDeleted() {
		return userDeleted;
	}

	public void setUserDeleted(Boolean userDeleted) {
		this.userDeleted = userDeleted;
	}
}
