/*
 * Records supervisor assignment history. added, updated and deleted each build a
 * GlamKeyholderSupervisorHistory for a group id and a user id, stamp it with the lastChangedBy id
 * given at construction, and persist it through the inherited add.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamKeyholderSupervisorHistory;
import com.elranix.krest.dao.DaoNumericLong;

import org.hibernate.SessionFactory;

public class DaoKeyholderSupervisorHistory extends DaoNumericLong<GlamKeyholderSupervisorHistory>
{
	public DaoKeyholderSupervisorHistory(String lastChangedBy){
		setLastChangedById(lastChangedBy);
	}
	/**
	 * The one-argument constructor sets no SessionFactory; this one also sets it.
	 */
	public DaoKeyholderSupervisorHistory(String lastChangedBy, SessionFactory sessionFactory)
	{
		this(lastChangedBy);
		setSessionFactory(sessionFactory);
	}

	/**
	 * Neither argument is checked here before the history row is built.
	 */
	public void added(Integer groupId, String userId) {

		add(GlamKeyholderSupervisorHistory.added(groupId, userId, getLastChangedById()));
	}
	public void updated(Integer groupId, String userId) {

		add(GlamKeyholderSupervisorHistory.updated(groupId, userId, getLastChangedById()));

	}
	
	public void deleted(Integer groupId, String userId) {

		add(GlamKeyholderSupervisorHistory.deleted(groupId, userId, getLastChangedById()));

	}
}
