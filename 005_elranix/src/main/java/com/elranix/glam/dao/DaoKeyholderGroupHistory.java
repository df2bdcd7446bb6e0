/*
 * Records history for keyholder groups. added, updated and deleted each build a
 * GlamKeyholderGroupHistory from the group and the lastChangedBy id fixed at construction, then
 * persist it through the inherited add.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamKeyholderGroup;
import com.elranix.glam.dbo.GlamKeyholderGroupHistory;
import com.elranix.krest.dao.DaoNumericLong;

import org.hibernate.SessionFactory;

public class DaoKeyholderGroupHistory extends DaoNumericLong<GlamKeyholderGroupHistory>
{
	public DaoKeyholderGroupHistory(String lastChangedBy){
		setLastChangedById(lastChangedBy);
	}
	/**
	 * The one-argument constructor sets no SessionFactory; this one also sets it.
	 */
	public DaoKeyholderGroupHistory(String lastChangedBy, SessionFactory sessionFactory)
	{
		this(lastChangedBy);
		setSessionFactory(sessionFactory);
	}

	public void added(GlamKeyholderGroup glamGroup) {

		add(GlamKeyholderGroupHistory.added(glamGroup, getLastChangedById()));
	}
	public void updated(GlamKeyholderGroup glamGroup) {

		add(GlamKeyholderGroupHistory.updated(glamGroup, getLastChangedById()));

	}
	
	public void deleted(GlamKeyholderGroup glamGroup) {

		add(GlamKeyholderGroupHistory.deleted(glamGroup, getLastChangedById()));

	}
}
