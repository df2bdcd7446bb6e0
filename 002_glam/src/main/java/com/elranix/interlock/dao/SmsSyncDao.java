package com.elranix.interlock.dao;

/**
 * DAO of the sync point with the SMS gateway (InterlockSmsSync); the generic reads and writes of DaoBase serve it.
 */
public class SmsSyncDao extends DaoBase {

	/**
	 * Only a no-argument constructor; the DaoBase(SessionFactory) form is not offered here.
	 */
	public SmsSyncDao() {
	}
}
