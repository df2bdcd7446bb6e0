package com.elranix.interlock.dao;

/**
 * DAO of the access points of access requests (InterlockRequestAccessPoint); the generic reads and writes of DaoBase serve it.
 */
public class RequestAPDao extends DaoBase {

	/**
	 * Only a no-argument constructor; the DaoBase(SessionFactory) form is not offered here.
	 */
	public RequestAPDao() {
	}
}
