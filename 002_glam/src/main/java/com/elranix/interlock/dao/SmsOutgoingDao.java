package com.elranix.interlock.dao;

/**
 * DAO of the outgoing SMS (InterlockSmsOutgoing); the generic reads and writes of DaoBase serve it.
 */
public class SmsOutgoingDao extends DaoBase {

	/**
	 * Only a no-argument constructor; the DaoBase(SessionFactory) form is not offered here.
	 */
	public SmsOutgoingDao() {
	}
}
