/*
 * Turns a domain into a history record tagged with an action label and the acting user. Three
 * public helpers choose the created, updated or deleted label and share one private copier. The
 * record is returned unsaved, so the caller decides when it is persisted.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamDomain;
import com.elranix.glam.dbo.GlamDomainHistory;
import com.elranix.krest.dao.DaoNumericLong;

/**
 * Converts GlamDomain to GlamDomainHistory
 * 
 */
public class DaoHistoryDomain extends DaoNumericLong<GlamDomainHistory> {
	
	public static final String ADDED		= "ADDED";
	public static final String CREATED		= "CREATED";
	public static final String UPDATED		= "UPDATED";
	public static final String DELETED		= "DELETED";
	public static final String ASSIGNED		= "ASSIGNED";
	public static final String DEASSIGNED	= "DEASSIGNED";
	public static final String VALIDATED	= "VALIDATED";
	public static final String INVALIDATED	= "INVALIDATED";
	
	/**
	 * Copies the domain's fields, including version, and sets the action and acting user from the
	 * parameters.
	 */
	private GlamDomainHistory fromDomain(GlamDomain domain, String byUserId, String hisAction) {
		GlamDomainHistory history = new GlamDomainHistory();
		
		history.setDomainId(domain.getDomainId());
		history.setDomainName(domain.getDomainName());
		history.setDomainRegion(domain.getDomainRegion());
		history.setInLockdown(domain.isInLockdown());
		history.setIsDeleted(domain.getIsDeleted());
		history.setParentDomainId(domain.getParentDomainId());
		history.setPointId(domain.getPointId());
		history.setVersion(domain.getVersion());
		history.setHisAction(hisAction);
		history.setLastChangedBy(byUserId);
		
		return history;
	}
	
	// ---------------------------------------------------------------------- created
	
	public GlamDomainHistory created(GlamDomain p, String userId) {
		// Records use the CREATED label here; the ADDED constant is not what this helper writes.
		return fromDomain(p, userId, CREATED);
	}
	
	// ---------------------------------------------------------------------- updated
	
	public GlamDomainHistory updated(GlamDomain p, String userId) {
		// Same snapshot as created, labelled UPDATED.
		return fromDomain(p, userId, UPDATED);
	}
	
	// ---------------------------------------------------------------------- deleted
	
	public GlamDomainHistory deleted(GlamDomain p, String userId) {
		// Same snapshot, labelled DELETED. The domain's own isDeleted flag is copied as it stands.
		return fromDomain(p, userId, DELETED);
	}
	

}
