/*
 * Maps interlock_user_role with one row per user and role name. userId matches
 * InterlockUser.userId by value, with no JPA relation. Nothing here stops the same pair from
 * appearing twice.
 */
package com.elranix.interlock.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A role held by an interlock user.
 */
@Entity
@Table(name = "interlock_user_role")
@XmlRootElement
public class InterlockUserRole implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The identity column fills this on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ur_id")
	private Integer urId;
	@Column(name = "user_id")
	private String userId;
	/**
	 * A free string with no enum or lookup behind it here, so its spelling must match wherever
	 * roles are checked.
	 */
	@Column(name = "role_name")
	private String roleName;

	public InterlockUserRole() {
	}

	public Integer getUrId() {
		return urId;
	}

	public void setUrId(Integer urId) {
		this.urId = urId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
