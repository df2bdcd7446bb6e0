/*
 * Resolves user ids to Keyholder API objects and keeps every hit in a map held by the instance.
 * The lookup tries the current object holder table, then the newest object holder history row,
 * then the newest system user history row, and converts the first match it finds. All queries run
 * on the session passed to the constructor, so the cache works only while that session stays open.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.api.Keyholder;
import com.elranix.glam.converter.ConverterKeyholder;
import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.glam.dbo.GlamHisSystemuser;
import com.elranix.glam.dbo.GlamObjholder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public class KeyholderCache 
{
	private final Session s;
	
	/**
	 * Only found keyholders are stored, so an unknown id is queried again on every call; the map
	 * is a plain HashMap with no synchronization.
	 */
	private final Map<String,Keyholder> cache = new HashMap<>();
	private final ConverterKeyholder converter;
	
	public KeyholderCache(Session s) 
	{
		this.s = s;
		this.converter = new ConverterKeyholder();
	}
	
	public Keyholder findKeyholder(String userId)
	{
		// Search in cache
		if (cache.containsKey(userId))
		{
			return cache.get(userId);
		}
		
		// Try glam user
		GlamObjholder glamKeyholder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
				.add(Expression.eq("usrId", userId))
				.uniqueResult();
		if (glamKeyholder != null)
		{
			Keyholder tempKeyholder = converter.toAPIInstance(glamKeyholder);
			cache.put(userId, tempKeyholder);

			return tempKeyholder;
		}

		// Try glam user history
		List<GlamHisObjholder> listResult = s.createCriteria(GlamHisObjholder.class)
				.add(Expression.eq("usrId", userId))
				.addOrder(Order.desc("lastChangedOn"))
				.setMaxResults(1)
				.list();
		
		if (listResult!=null && !listResult.isEmpty())
		{
			Keyholder tempKeyholder = converter.fromKeyholderHistory(listResult.get(0));
			cache.put(userId, tempKeyholder);
			
			return tempKeyholder;
		}
		
		// Try glam system user history
		List<GlamHisSystemuser> systemUserHistoryList = s.createCriteria(GlamHisSystemuser.class)
			.add(Expression.eq("usrId",userId))
			.addOrder(Order.desc("lastChangedOn"))
			.setMaxResults(1)
			.list();
	
		if (systemUserHistoryList!=null && !systemUserHistoryList.isEmpty())
		{
			Keyholder tempKeyholder = converter.fromSystemUserHistory(systemUserHistoryList.get(0));
			cache.put(userId, tempKeyholder);
			
			return tempKeyholder;
		}
		
		// No source knows the id; this null is not cached.
		return null;
	}
}
