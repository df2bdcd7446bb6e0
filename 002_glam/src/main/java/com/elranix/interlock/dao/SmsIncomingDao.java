package com.elranix.interlock.dao;

/**
 * DAO of the incoming SMS (InterlockSmsIncoming); the generic reads and writes of DaoBase serve it.
 */
public class SmsIncomingDao extends DaoBase {

	/**
	 * Only a no-argument constructor; the DaoBase(SessionFactory) form is not offered here.
	 */
	public SmsIncomingDao() {
	}
}
