package com.elranix.interlock.dao;

import com.elranix.interlock.dbo.InterlockUser;
import com.elranix.interlock.manager.dbo.PageResult;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * DAO of the interlock users.
 */
public class UserDao extends DaoBase {

	public UserDao() {
	}

	/**
	 * Filter on users: ids (comma separated) and parts of first name, last name and cell number.
	 * Empty values are left out; null when there is no filter at all.
	 */
	public Criterion buildRequestUser(String userIds, String firstName, String lastName, String contactCell) {
		// STRING keeps ids as trimmed text; starts from null, so there is no filter when all
		// values are empty.
		Criterion crit = in(null, userIds, "userId", InType.STRING);
		crit = like(crit, firstName, "userFirstname");
		crit = like(crit, lastName, "userLastname");
		crit = like(crit, contactCell, "userContactCell");
		return crit;
	}

	/**
	 * One page of the users matching crit (all when null), ordered by id.
	 */
	public PageResult<InterlockUser> findInterlockUsers(int offset, int limit, Criterion crit) {
		return findPage(InterlockUser.class, offset, limit, Order.asc("userId"), crit);
	}

	public InterlockUser findSingleUser(String userId) {
		return findBy(InterlockUser.class, Restrictions.eq("userId", userId));
	}

	public InterlockUser findByUsername(String username) {
		return findByFirst(InterlockUser.class, Restrictions.eq("userUsername", username));
	}

	/**
	 * Stores a new user; one without an id gets a random one.
	 */
	public String add(InterlockUser user) {
		// An empty id is treated like a missing one.
		if (user.getUserId() == null || user.getUserId().isEmpty()) {
			user.setUserId(generateGUID());
		}
		// The cast assumes the user id is a String, which the id set above is.
		return (String) super.add(user);
	}

	/**
	 * Stores a new user under the given id, e.g. the id the user has in the access system.
	 */
	public String add(InterlockUser user, String userId) {
		// The given id replaces any id the user had; a null or empty one still leads to a
		// generated id.
		user.setUserId(userId);
		return add(user);
	}
}
