package com.elranix.interlock.dao;

/**
 * DAO of the SMS statuses (InterlockSmsStatus); the generic reads and writes of DaoBase serve it.
 */
public class SmsStatusDao extends DaoBase {

	/**
	 * Only a no-argument constructor; the DaoBase(SessionFactory) form is not offered here.
	 */
	public SmsStatusDao() {
	}
}
