/*
 * Reads and writes lock records (GlamAccessPoint rows) through Hibernate. Filter builders turn
 * request strings into Criterion objects, some on join aliases that only resolve once getCount,
 * getLocks, getUnsafeCount or getUnsafeLocks create the matching LEFT JOIN. Key reports feed a
 * replacement cycle: possibleLockReplacement and possibleLatchReplacement store a candidate serial
 * or RF id, and confirmLockReplacement or confirmLatchReplacement later move it onto the lock.
 * Many operations come in pairs, one managing its own session and transaction, the other running
 * in a caller's Session. Multi-step methods hand that session to helper DAOs so all their writes
 * commit or roll back together.
 */
package com.elranix.glam.dao;

import com.elranix.glam.and.dao.DaoMailingList;
import com.elranix.glam.api.Domain;
import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.Tag;
import com.elranix.glam.api.VerifiedCommissionUpdate;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.converter.ConvertDLock;
import com.elranix.glam.converter.ConverterDomain;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamAccessPointUser;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamDomainAccessPoint;
import com.elranix.glam.dbo.GlamDomainAccessPointPK;
import com.elranix.glam.dbo.GlamHisAccessPoint;
import com.elranix.glam.dbo.GlamLidTrack;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.dbo.GlamObjholderUnsafePoint;
import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmSharedAccessPoint;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTagAccessPoint;
import com.elranix.glam.dbo.GlamTagAccessPointPK;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.DistanceCalc;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.utils.SrmUtils;
import com.elranix.hibernate.ExpressionUtils;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.srm.SrmActionReplaceLatch;
import com.elranix.sog.srm.SrmActionReplaceLock;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;

/**
 * Extends the generic Dao for GlamAccessPoint. sessionFactory, generateGUID, getCount, add,
 * update, delete and the and/or combinators used throughout come from that base class; the filter
 * builders also call and/or with a null left side.
 */
public class LockDao extends Dao<GlamAccessPoint>
{
	private static final Logger logger = Logger.getLogger(LockDao.class);
	
	/**
	 * Notification ids used to look up or build GlamNotification rows. The two mismatch ids tag
	 * the events written by possibleLatchReplacement and possibleLockReplacement, and the confirm
	 * methods read the newest such event to learn which key reported the change. The two replaced
	 * ids tag the event logged once a candidate is confirmed.
	 */
	public static final byte EVENT_KEY_LATCH_MISMATCH = 18;
	public static final byte EVENT_KEY_LOCK_MISMATCH = 19;
	public static final byte EVENT_KEY_LATCH_REPLACED = 20;
	public static final byte EVENT_KEY_LOCK_REPLACED = 21;
	/**
	 * Declared as int rather than byte; logCompleteReplacement creates the notification row with
	 * this id when it does not exist yet.
	 */
	public static final int EVENT_COMPLETE_LOCK_REPLACED = 42;
	

	/**
	 * Logged against the other lock when confirmLockReplacement or confirmLatchReplacement finds
	 * the candidate serial or RF id held by a lock that is not deleted.
	 */
	public static final byte EVENT_REPLACEMENT_LOCK_ALREADY_EXISTS = 49;
	public static final byte EVENT_REPLACEMENT_LATCH_ALREADY_EXISTS = 48;
	
	

	/**
	 * Builds the main lock filter by AND-ing one clause per non-empty argument onto the deletion
	 * clause, so with every string null or empty only the deletion state is applied. Values that
	 * cannot be parsed are logged and dropped rather than failing the request, which widens the
	 * result instead of emptying it. The returned Criterion uses plain GlamAccessPoint properties,
	 * so it works with or without the join aliases that getLocks adds.
	 */
	public Criterion buildFilter(boolean isActive, String desc, String state, String comState,
			String rfId, String lockId, String safeState, String isOwner, String x, String y, String r)
	{
		Criterion filter = null;
		//isActive is the callers' isDeleted: true gives only deleted locks; false gives locks
		//without a deletion flag or not deleted
		filter = isActive ? Expression.eq("isDeleted", true) : or(Expression.isNull("isDeleted"), Expression.eq("isDeleted", false));
		// FilterUtils.getStringIdRange turns the request string into the array of ids for a single
		// IN clause on the primary key.
		if (lockId != null && !lockId.isEmpty() )
		{
			String[] ids = FilterUtils.getStringIdRange(lockId);
			filter = and(filter, Expression.in("accessPointId", ids));
		}
		if (desc != null && !desc.isEmpty() )
		{
			if (logger.isDebugEnabled())
				logger.debug("Filter description on: " + desc );
			// '*' is the caller's wildcard and becomes SQL '%': "Gate*" becomes like "Gate%" and
			// matches "Gate 7". A value with no '*' still goes through LIKE and so acts as an
			// exact match.
			desc = desc.replace('*', '%');
			filter = and(filter, Expression.like("accessPointDescription", desc));
		}
		if(state != null && !state.isEmpty()){
			Lock.eLockState lockState = Lock.eLockState.OPEN;
			Disjunction dis = null;
			// Each listed state that fromValue accepts is OR-ed into one disjunction. Bad entries
			// are skipped, and if none parse, dis stays null and no state clause is added at all.
			String[] lockStates = FilterUtils.getStringIdRange(state);
			if (lockStates != null){
				for (String strLockState : lockStates){
					try{
						lockState = Lock.eLockState.fromValue(strLockState);
						if (dis == null)
							dis = Expression.disjunction();
						dis.add(Expression.eq("accessPointStatus", lockState));
					}catch(IllegalArgumentException ex){
						logger.warn("Could not parse lock state...ignoring.");
					}
				}
			}
			if (dis != null)
				filter = and(filter, dis);
		}
		if (comState != null && !comState.isEmpty()){
			String[] comStates = FilterUtils.getStringIdRange(comState);;
			

			List<Lock.eLockCommissionState> filterComStates = new ArrayList<Lock.eLockCommissionState>();
			if (comStates != null){
				for (String commission : comStates){
					try{
						// Entries are upper-cased and trimmed before fromValue sees them, so the
						// lookup receives, for example, "DISCOVERED" for " discovered ".
						Lock.eLockCommissionState lockComState = Lock.eLockCommissionState.fromValue(commission.toUpperCase().trim());
						filterComStates.add(lockComState);
					}catch(IllegalArgumentException ex){
						logger.warn("Illegal lock commission state ( " + comState + " ), filter ignored" );
					}	
				}
				// The IN clause is added only when at least one entry parsed; with every entry
				// bad, the commission filter is dropped and all commission states pass.
				if (!filterComStates.isEmpty())
					filter = and(filter, Expression.in("accessPointComStatus", filterComStates.toArray(new Lock.eLockCommissionState[filterComStates.size()])));
			}
		}
		if (safeState != null && !safeState.isEmpty()){
			String[] safeStates = FilterUtils.getStringIdRange(safeState);
			

			List<Lock.eLockSafeState> filterSafeStates = new ArrayList<Lock.eLockSafeState>();
			if (safeStates != null){
				for (String safestate : safeStates){
					try{
						// Same normalisation as the commission states: upper-cased and trimmed
						// before fromValue.
						Lock.eLockSafeState lockComState = Lock.eLockSafeState.fromValue(safestate.toUpperCase().trim());
						filterSafeStates.add(lockComState);
					}catch(IllegalArgumentException ex){
						logger.warn("Illegal lock safe state ( " + safeState + " ), filter ignored" );
					}	
				}
				// As with commission states, no parsed value means no safe-state clause.
				if (!filterSafeStates.isEmpty())
					filter = and(filter, Expression.in("accessPointSafeStatus", filterSafeStates.toArray(new Lock.eLockSafeState[filterSafeStates.size()])));
			}
		}
		
		
		
		// isOwner is compared case-insensitively: "true" keeps NONE and SHARED_TO locks, "false"
		// keeps SHARED_BY locks, and any other text adds no clause.
		if(isOwner != null && !isOwner.isEmpty()){
			if ("true".equals(isOwner.toLowerCase()))
			{
				Criterion ourLocks = Expression.disjunction()
					.add(Expression.eq("lockShareStatus", IShareLockEnums.eLockShareStatus.NONE))
					.add(Expression.eq("lockShareStatus", IShareLockEnums.eLockShareStatus.SHARED_TO));
				filter = and(filter, ourLocks);
			}
			else if ("false".equals(isOwner.toLowerCase())){
				Criterion ourLocks = Expression.eq("lockShareStatus", IShareLockEnums.eLockShareStatus.SHARED_BY);
				filter = and(filter, ourLocks);
			}
		}
		
		
		if (rfId != null && !rfId.isEmpty() )
		{
			long longRfId = 0;
			try{
				// The RF id must parse as a long; "12a" is logged and skipped, and the filter then
				// ignores RF ids entirely.
				longRfId = Long.parseLong(rfId);
				Criterion ourLocks = Expression.eq("accessPointRfId", longRfId);
				filter = and(filter, ourLocks);
			}catch(NumberFormatException ex){
				logger.warn("Could not parse rfId filter: " + rfId + ". Skipping it. " + ex);
			}
			
		}
		
		return filter;
	}
	
	/**
	 * Builds the domain clause on the "domain" alias, so it must be passed as domainFilter to
	 * getCount or getLocks, which create that LEFT JOIN on glamDomainAccessPointCollection.
	 * Included ids win: notDomainId is read only when domainId is null or empty, and null is
	 * returned when both are.
	 */
	public Criterion filterDomain( ArrayList<Integer> domainId, ArrayList<Integer> notDomainId)
	{
		Criterion filter = null;
		if (domainId != null && !domainId.isEmpty())
		{
			filter = Expression.in("domain.glamDomainAccessPointPK.domainId", domainId.toArray());
		}
		else if (notDomainId != null && !notDomainId.isEmpty())
		{
			Integer[] ids = notDomainId.toArray(new Integer[notDomainId.size()]);
			if (ids != null)
			{
				// The subquery lists every lock linked to an excluded domain. The LEFT JOIN yields
				// one row per domain link, so without it a lock in domains 1 and 2 with domain 1
				// excluded would still pass on its domain-2 row.
				DetachedCriteria detach = DetachedCriteria
				    .forClass(GlamDomainAccessPoint.class)
				    .add( Expression.in("glamDomainAccessPointPK.domainId", ids) ) 
				    .setProjection(Projections.property("glamDomainAccessPointPK.accessPointId") );
				
				Criterion inverse = Expression.conjunction()
                        .add(ExpressionUtils.notIn("domain.glamDomainAccessPointPK.domainId", ids))
                        .add(Property.forName("domain.glamDomainAccessPointPK.accessPointId").notIn(detach));
				// A lock with no domain link has a null joined row, which NOT IN does not match in
				// SQL, so such locks are let through by the isEmpty branch.
				inverse = Expression.disjunction().add(inverse).add(Expression.isEmpty("glamDomainAccessPointCollection"));
				filter = and(filter, inverse);
			}
		}
		
		return filter;
	}
	
	/**
	 * Same include/exclude pattern as filterDomain, on the "tag" alias over glamTagCollection. Ids
	 * are parsed as integers by FilterUtils.getIntegerIdRange, and a null parse result leaves the
	 * filter null.
	 */
	public Criterion filterTag( String tagId, String notTagId)
	{
		Criterion filter = null;
		//use string ids if present
		if (tagId != null && !tagId.isEmpty())
		{
			Integer[] ids = null;
			ids = FilterUtils.getIntegerIdRange(tagId);
			if (ids != null)
			{
				filter = Expression.in("tag.tagId", ids);
			}
		}
		else if (notTagId != null && !notTagId.isEmpty())
		{
			Integer[] ids = null;
			ids = FilterUtils.getIntegerIdRange(notTagId);
			if (ids != null)
			{
				DetachedCriteria detach = DetachedCriteria
				    .forClass(GlamTagAccessPoint.class)
				    .add( Expression.in("tagAccessPointId.tagId", ids) ) 
				    .setProjection(Projections.property("tagAccessPointId.accessPointId") );
				
				// The subquery compares the lock's own accessPointId, so a lock carrying any
				// excluded tag is removed even when its current joined row holds another tag;
				// untagged locks pass through the isEmpty branch.
				Criterion inverse = Expression.conjunction()
                        .add(ExpressionUtils.notIn("tag.tagId", ids))
                        .add(Property.forName("accessPointId").notIn(detach));
				inverse = Expression.disjunction().add(inverse).add(Expression.isEmpty("glamTagCollection"));
				filter = and(filter, inverse);
			}
		}
		
		return filter;
	}
	
	/**
	 * Returns null whenever tranFilterEnabled is false, whatever ids are given. It matches a
	 * single transaction id by equality on the "schedule" alias over
	 * glamTransactionScheduleCollection; the exclusion form uses the same subquery and isEmpty
	 * pattern as filterDomain.
	 */
	public Criterion buildTransactionFilter(boolean tranFilterEnabled, String transactionId, String notTransactionId)
	{
		Criterion filter = null;
		if (tranFilterEnabled)
		{
			if (transactionId != null && !transactionId.isEmpty())
			{
				filter = Expression.eq("schedule.glamTransactionSchedulePK.transactionId", transactionId);
			}
			else if (notTransactionId != null && !notTransactionId.isEmpty())
			{
				DetachedCriteria detach = DetachedCriteria
				    .forClass(GlamTransactionSchedule.class)
				    .add( Expression.eq("glamTransactionSchedulePK.transactionId", notTransactionId) ) 
				    .setProjection(Projections.property("glamTransactionSchedulePK.accessPointId") );
				
				Criterion inverse = Expression.conjunction()
			            .add(Expression.ne("schedule.glamTransactionSchedulePK.transactionId", notTransactionId))
			            .add(Property.forName("accessPointId").notIn(detach));
				inverse = Expression.disjunction().add(inverse).add(Expression.isEmpty("glamTransactionScheduleCollection"));
				filter = and(filter, inverse);
			}
		}
		
		return filter;
	}
	
	/**
	 * Assigns a fresh GUID as the id, overwriting any id already on the entity, and records userId
	 * as the last accessor before saving in its own transaction. A failed save is rolled back and
	 * the exception rethrown, so a failure reaches the caller as the exception.
	 */
	@Override
	public String add(GlamAccessPoint lock, String userId)throws  HibernateException 
	{
		String id = null;
		if (logger.isDebugEnabled())
			logger.debug("Adding lock discovered by: " + userId);
		Session s = null;
		try
		{
			s = sessionFactory.openSession();
			id = generateGUID();
			lock.setId(id);
			lock.setApLastAccessedBy(userId);
			s.beginTransaction();
			s.save(lock);
			s.getTransaction().commit();
		}catch(HibernateException ex)
		{
			logger.error("Error adding lock. " + ex);
			if (s != null && s.getTransaction() != null)
				s.getTransaction().rollback();
			id = null;
			throw ex;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		return id;
	}
	
	/**
	 * Include/exclude filter on stakeholder shares using the "shAP" alias over sharedAccessPoints,
	 * with string ids from getStringIdRange. Same structure as filterDomain, including the isEmpty
	 * branch for locks shared with nobody.
	 */
	public Criterion filterStakeholder( String sharedIds, String notSharedIds)
	{
		Criterion filter = null;
		//use string ids if present
		if (sharedIds != null && !sharedIds.isEmpty())
		{
			String[] ids = null;
			ids = FilterUtils.getStringIdRange(sharedIds);
			if (ids != null)
			{
				filter = Expression.in("shAP.glamSrmSharedAccessPointPK.glamSrmShId", ids);
			}
		}
		else if (notSharedIds != null && !notSharedIds.isEmpty())
		{
			String[] ids = null;
			ids = FilterUtils.getStringIdRange(notSharedIds);
			if (ids != null)
			{
				DetachedCriteria detach = DetachedCriteria
				    .forClass(GlamSrmSharedAccessPoint.class)
				    .add( Expression.in("glamSrmSharedAccessPointPK.glamSrmShId", ids) ) 
				    .setProjection(Projections.property("glamSrmSharedAccessPointPK.accessPointId") );
				
				Criterion inverse = Expression.conjunction()
                        .add(ExpressionUtils.notIn("shAP.glamSrmSharedAccessPointPK.glamSrmShId", ids))
                        .add(Property.forName("shAP.glamSrmSharedAccessPointPK.accessPointId").notIn(detach));
				inverse = Expression.disjunction().add(inverse).add(Expression.isEmpty("sharedAccessPoints"));
				filter = and(filter, inverse);
			}
		}
		
		return filter;
	}
	
	/**
	 * Include-only filter on the "apShared" alias over stakeholderAccessPoints, meant for the
	 * filterSharedApWithUs argument of getCount or getLocks; null when sharedIds is null or empty.
	 */
	public Criterion filterStakeholderAps( String sharedIds)
	{
		Criterion filter = null;
		//use string ids if present
		if (sharedIds != null && !sharedIds.isEmpty())
		{
			String[] ids = null;
			ids = FilterUtils.getStringIdRange(sharedIds);
			if (ids != null)
			{
				filter = Expression.in("apShared.glamSrmStakeholderAccessPointPK.glamSrmShId", ids);
			}
		}
		
		
		return filter;
	}
	
	//count locks matching criterion
	public int getLockCount(Criterion filter) 
	{
		int count = 0;
		count = getCount(GlamAccessPoint.class, filter);

		return count;
	}

	
	/**
	 * Each non-null alias filter adds its LEFT JOIN and clause. The joins repeat a lock once per
	 * link, so distinct lock ids are counted and a lock with three matching tags counts once. A
	 * Hibernate error is logged and 0 returned, so 0 can also mean the query failed.
	 */
	public int getCount(Criterion crit, Criterion domainFilter, Criterion tagFilter, Criterion sharedFilter, Criterion filterTransaction, Criterion filterSharedApWithUs) 
	{
		int count = 0;
		Session s = null;
		try
		{
			s = sessionFactory.openSession();
			Number num = null;
			Criteria mainCrit = s.createCriteria(GlamAccessPoint.class);
			if (crit != null)
				mainCrit.add(crit);
			ProjectionList projections = Projections.projectionList();
			
			
			if (domainFilter != null){
				mainCrit.createAlias("glamDomainAccessPointCollection", "domain", Criteria.LEFT_JOIN)
					.add(domainFilter);
			}
			if (tagFilter != null){
				mainCrit.createAlias("glamTagCollection", "tag", Criteria.LEFT_JOIN)
					.add(tagFilter);
			}
			if (sharedFilter != null){
				mainCrit.createAlias("sharedAccessPoints", "shAP", Criteria.LEFT_JOIN)
					.add(sharedFilter);
			}
			if (filterSharedApWithUs != null){
				mainCrit.createAlias("stakeholderAccessPoints", "apShared", Criteria.LEFT_JOIN)
					.add(filterSharedApWithUs);
			}
			if (filterTransaction != null){
				mainCrit.createAlias("glamTransactionScheduleCollection", "schedule", Criteria.LEFT_JOIN)
					.add(filterTransaction);
			}
		    projections.add(Projections.countDistinct(Projections.id().toString()));
		    num = (Number)mainCrit.setProjection(projections).uniqueResult();
		    
	    	if (num != null)
	    		count = num.intValue();
	    	
		}catch (HibernateException ex){
			logger.error("DAO getCount error: " + ex );
		}
		finally
		{
			if (s != null)
			{
				s.clear();
				s.close();
			}
		}
		
		return count;
	}
	

	
	/**
	 * Returns one page of locks. Without a join the page is taken straight from the entity query.
	 * With a join, rows repeat per link and a page could hold fewer distinct locks than limit, so
	 * the method pages over distinct ids first and then reloads those ids as entities. domained
	 * and includeIoT choose which extra collections are loaded before the session closes.
	 */
	public List<GlamAccessPoint> getLocks(int limit, int offset, boolean domained, boolean includeIoT,
			Order order, Criterion filter, Criterion domainFilter, Criterion tagFilter, Criterion sharedFilter, Criterion filterTransaction, Criterion filterSharedApWithUs) 
	{
		if (logger.isDebugEnabled() )
			logger.debug("Getting locks...");
		Session s = null;
		List<GlamAccessPoint> fixedLocks = new ArrayList<GlamAccessPoint>();
		
		try
		{
			s = sessionFactory.openSession();
			Criteria mainCrit = s.createCriteria(GlamAccessPoint.class);
			if (filter != null)
				mainCrit.add(filter);
			boolean useDistinct = false;
			
			if (tagFilter != null){
				mainCrit.createAlias("glamTagCollection", "tag", Criteria.LEFT_JOIN)
					.add(tagFilter);
				useDistinct = true;
			}
			
			if (domainFilter != null){
				mainCrit.createAlias("glamDomainAccessPointCollection", "domain", Criteria.LEFT_JOIN)
					.add(domainFilter);
				useDistinct = true;
			}
			
			if (sharedFilter != null){
				mainCrit.createAlias("sharedAccessPoints", "shAP", Criteria.LEFT_JOIN)
					.add(sharedFilter);
				useDistinct = true;
			}
			
			if (filterSharedApWithUs != null){
				mainCrit.createAlias("stakeholderAccessPoints", "apShared", Criteria.LEFT_JOIN)
					.add(filterSharedApWithUs);
				useDistinct = true;
			}
			if (filterTransaction != null){
				mainCrit.createAlias("glamTransactionScheduleCollection", "schedule", Criteria.LEFT_JOIN)
					.add(filterTransaction);
				useDistinct = true;
			}
			if (useDistinct)
			{
				// Worked example: limit 10 and offset 20 take distinct ids 21 to 30 of the ordered
				// id list, however many tag or domain rows each of those locks has.
				mainCrit.setProjection(Projections.distinct(Projections.id()));
				List<String> lockIds = mainCrit.setMaxResults(limit)
						.setFirstResult(offset)
						.addOrder(order)
						.list();
				// An empty id page skips the reload and leaves the initial empty list, so no IN
				// clause over an empty list is ever built.
				if (lockIds.size() > 0)
				{
					Criteria crit = s.createCriteria(GlamAccessPoint.class);
					// The order is applied both to the page of ids and to the reload by id, so
					// the locks come back in this ordering.
					fixedLocks = (List<GlamAccessPoint>)crit.add(Expression.in("accessPointId", lockIds))
					.addOrder(order)
				    .list();
				}
			}
			else
			{
				fixedLocks = (List<GlamAccessPoint>)mainCrit.setMaxResults(limit)
						.setFirstResult(offset)
						.addOrder(order)
					    .list();
			}
			if (fixedLocks != null){
				for(GlamAccessPoint glamLock : fixedLocks)
				{
					//touch the lazy collections so they are loaded before the session closes
					int size = glamLock.getGlamTagCollection().size();
					if (logger.isDebugEnabled())
						logger.debug("Lock contains: " + size + " tags." ); 
					// Domains and devices are touched only when requested, so callers that pass
					// false must not read those collections from the returned entities once the
					// session below is closed.
					if (domained)
					{
						int domainSize = glamLock.getGlamDomainAccessPointCollection().size();
						if (logger.isDebugEnabled())
							logger.debug("Lock is in " + domainSize + " domains." );
					}
					if (includeIoT)
					{
						int deviceCount = glamLock.getDevices().size();
						if (logger.isDebugEnabled())
							logger.debug("Lock has " + deviceCount + " linked to it." ); 
					}
				}
			}

			if (logger.isDebugEnabled() )
				logger.debug("Number of locks: " + fixedLocks.size());
			
		}catch (HibernateException ex){
			logger.error("Get locks caused error: " + ex );
		}
		finally
		{
			if (s != null)
			{
				s.close();
			}
		}
		
		return fixedLocks;
	}
	
	/**
	 * Suggests locks by description, choosing up to limit locks by description descending among
	 * either deleted or non-deleted locks. With domainIds it joins the domain links, pages over
	 * distinct ids and reloads them by id, as getLocks does. Errors are logged and an empty list
	 * returned.
	 */
	public List<GlamAccessPoint> getAutoCompleteDesc(String desc, String match, int limit, ArrayList<Integer> domainIds, boolean isDeleted) 
	{
		Criterion crit = null;
		if (match != null && !match.isEmpty())
		{
			// "bw" puts the wildcard at the end, so it matches descriptions that begin with desc;
			// "ew" matches descriptions that end with it. Any other non-empty match value leaves crit
			// null and no description filter is applied.
			if ("bw".equals(match))
				crit = Expression.like("accessPointDescription", desc + "%");
			else if ("ew".equals(match))
				crit = Expression.like("accessPointDescription", "%" + desc);
		}
		else
		{
			// With no match mode the value may appear anywhere: "Gate" becomes "%Gate%" and finds
			// "North Gate 2".
			crit = Expression.like("accessPointDescription", "%" + desc + "%");
		}
		// isDeleted true returns only deleted locks; false returns locks whose flag is false or
		// null.
		if (!isDeleted)
			crit = and(crit, or(Expression.isNull("isDeleted"), Expression.eq("isDeleted", false)));
		else
			crit = and(crit, Expression.eq("isDeleted", true));
		Order order = Order.desc("accessPointDescription");
		
		if (logger.isDebugEnabled() )
			logger.debug("Getting locks...");
		
		Session s = null;
		List<GlamAccessPoint> fixedLocks = new ArrayList<GlamAccessPoint>();
		
		try
		{
			s = sessionFactory.openSession();
			Criteria mainCrit = s.createCriteria(GlamAccessPoint.class);
			mainCrit.add(crit);
			
			boolean useDistinct = false;
			if (domainIds != null && !domainIds.isEmpty()){
				mainCrit.createAlias("glamDomainAccessPointCollection", "domain", Criteria.LEFT_JOIN)
					.add(Expression.in("domain.glamDomainAccessPointPK.domainId", domainIds.toArray()) );
				useDistinct = true;
			}
			if (useDistinct)
			{
				mainCrit.setProjection(Projections.distinct(Projections.id()));
				List<String> lockIds = mainCrit.setMaxResults(limit)
						.addOrder(order)
						.list();
				if (lockIds.size() > 0)
				{
					Criteria critLockId = s.createCriteria(GlamAccessPoint.class);
					fixedLocks = (List<GlamAccessPoint>)critLockId.add(Expression.in("accessPointId", lockIds))
				    		.list();
				}
			}
			else
			{
				fixedLocks = (List<GlamAccessPoint>)mainCrit.setMaxResults(limit)
						.addOrder(order)
					    .list();
			}
			
			if (logger.isDebugEnabled() )
				logger.debug("Number of keyholders: " + fixedLocks.size());
		}catch (HibernateException ex){
			logger.error("Get keys caused error: " + ex );
		}
		finally
		{
			if (s != null)
			{
				s.close();
			}
		}
		
		return fixedLocks;
	}
	
	/**
	 * Runs the criterion in a new session without a transaction and closes it before returning, so
	 * the lock comes back detached. uniqueResult raises a Hibernate error when more than one lock
	 * matches; that error is logged here and gives null, the same as no match. A null criterion is
	 * rejected up front with NullPointerException.
	 */
	public GlamAccessPoint findLockBy(Criterion crit)
	{
		if (logger.isDebugEnabled() )
			logger.debug("Getting keys...");
		if (crit == null)
			throw new NullPointerException("Criterion CANNOT be NULL.");
			
		Session s = null;
		GlamAccessPoint lock = null;
		try
		{
			s = sessionFactory.openSession();
			lock = (GlamAccessPoint)s.createCriteria(GlamAccessPoint.class)
					.add(crit)
				    .uniqueResult();
		}catch (HibernateException ex){
			logger.error("Get keys caused error: " + ex );
		}
		finally
		{
			if (s != null)
			{
				s.close();
			}
		}
		
		return lock;
	}
	
	/**
	 * Same lookup inside the caller's session, so the entity stays managed and later changes are
	 * written at the caller's flush; errors are rethrown so the caller's transaction can be rolled
	 * back.
	 */
	public GlamAccessPoint findLockBy(Criterion crit, Session s)
	{
		if (logger.isDebugEnabled() )
			logger.debug("Getting keys...");
		if (crit == null)
			throw new NullPointerException("Criterion CANNOT be NULL.");
		GlamAccessPoint lock = null;
		try
		{
			lock = (GlamAccessPoint)s.createCriteria(GlamAccessPoint.class)
					.add(crit)
				    .uniqueResult();
		}catch (HibernateException ex){
			logger.error("Sessionless findLockBy caused error: " + ex );
			throw ex;
		}
		return lock;
	}
	
	/**
	 * Lookups by primary key, serial number or RF id each come in this form and in one that uses
	 * the caller's session.
	 */
	public GlamAccessPoint findLockById(String id)
	{
		Criterion c = Expression.eq("accessPointId", id);
		return findLockBy(c);
	}
	
	public GlamAccessPoint findLockById(String id, Session s) throws HibernateException
	{
		Criterion c = Expression.eq("accessPointId", id);
		return findLockBy(c, s);
	}
	
	public GlamAccessPoint findLockBySerial(int serial)
	{
		Criterion c = Expression.eq("accessPointSerialNo", serial);
		return findLockBy(c);
	}
	
	public GlamAccessPoint findLockBySerial(int serial, Session s)
	{
		Criterion c = Expression.eq("accessPointSerialNo", serial);
		return findLockBy(c, s);
	}
	
	public GlamAccessPoint findLockByRfTag(long rf)
	{
		Criterion c = Expression.eq("accessPointRfId", rf);
		return findLockBy(c);
	}
	
	public GlamAccessPoint findLockByRfTag(long rf, Session s)
	{
		Criterion c = Expression.eq("accessPointRfId", rf);
		return findLockBy(c, s);
	}
	
	/**
	 * Same criterion as findLockBySerial(int, Session).
	 */
	public GlamAccessPoint findLockByLockSerial(int serial, Session s)
	{
		Criterion c = Expression.eq("accessPointSerialNo", serial);
		return findLockBy(c, s);
	}
	
	/**
	 * Tries the RF id first and falls back to the serial only when no lock has that RF id; both
	 * lookups share one session and transaction. Returns null when neither matches, and rethrows
	 * Hibernate errors after rollback.
	 */
	public GlamAccessPoint findLockByRfOrSerial(long rf, int serial)
	{
		GlamAccessPoint glamLock = null;
		Session s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			LockDao daoLock = new LockDao();
			glamLock = daoLock.findLockByRfTag(rf, s);
			if (glamLock == null)
			{
				logger.warn("Unable to find lock by RF, using serial...");
				glamLock = daoLock.findLockBySerial(serial, s);
			}
			s.getTransaction().commit();
		}catch (HibernateException ex){
			logger.error("Get keys caused error: " + ex );
			if (s != null && s.getTransaction() != null &&
					s.getTransaction().isActive())
				s.getTransaction().rollback();
			throw ex;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		
		return glamLock;
	}
	
	/**
	 * True when at least one lock has exactly this description. Deleted locks are included because
	 * no isDeleted condition is added, unlike getUniqueApDescription.
	 */
	public boolean lockExistWithDesc(String desc)
	{
		int count = 0;
		count = getCount(GlamAccessPoint.class, Expression.eq("accessPointDescription", desc));
		if (count > 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Same check inside the caller's session; updateLockFromLid uses it so the check and the
	 * update run in one transaction.
	 */
	public boolean lockExistWithDesc(String desc, Session s)
	{
		int count = 0;
		count = getCount(GlamAccessPoint.class, Expression.eq("accessPointDescription", desc), s);
		if (count > 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Handles a key's report that the lock it met carries a different serial. In one transaction
	 * it finds the lock and the reporting key, by key id when present and otherwise by key serial.
	 * A report newer than the lock's last status change stores the reported serial as the
	 * replacement candidate. It then writes and publishes at most one EVENT_KEY_LOCK_MISMATCH
	 * event per key, time and notification. Missing lock or key become errors in the returned
	 * list; Hibernate errors are rethrown after rollback.
	 */
	public ServiceErrorList possibleLockReplacement(String lockId, DEventLogStaticLock log, IMessageService messageService)
	{
		if (logger.isDebugEnabled())
			logger.debug("possibleLockReplacement starting...");
    	ServiceErrorList errors = new ServiceErrorList();
    	Session s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			LockDao daoLock = new LockDao();
			GlamAccessPoint glamLock = daoLock.findLockById(lockId, s);
			if (glamLock == null)
			{
				logger.error("Unable to indicate possible lock replacement, lock not found.");
				errors.add(new EntityNotFoundError("lock"));
			}
			else
			{
				KeyDao daoKey = new KeyDao();
				GlamAccessObjectKey key = null;
				if (GeneralUtils.isNotNullOrEmpty(log.getKeyId()))
					key = daoKey.findKeyById(log.getKeyId(), s);
				else
					key = daoKey.findKeyBySerial(log.getKeySerialNo(), s);
				if (key == null)
				{
					logger.error("Unable to locate key reporting replacement.");
					errors.add(new EntityNotFoundError("key"));
				}
				else
				{
					// A lock that has never had a status change counts as time 0, so any report
					// with a positive time is treated as newer.
					int lastUpdated = (glamLock.getAccessPointLastStatusChange() == null? 0 : glamLock.getAccessPointLastStatusChange());
					if (log.getLoggedTime() > lastUpdated)
					{
						// The candidate serial and the reporting key's serial are stored together,
						// then the lock's latest action is linked.
						glamLock.setAccessPointReplacementSerialNo(log.getLockSerialNo());
						glamLock.setApKeyReplacedLock(log.getKeySerialNo());
						daoLock.update(glamLock, s);
						//link to latest action as well.
						ActionLogDao daoActionLog = new ActionLogDao();
						daoActionLog.possibleLockReplacement(glamLock, null, s);
					}
					else
					{
						// A stale report is relogged at the lock's last status change time, and
						// log is changed in place for the caller. Worked example: last change 1000
						// and a report at 900 give an event at 1000; a second stale report also
						// lands on 1000, finds the first event through the lookup below and adds
						// nothing.
						log.setLoggedTime((glamLock.getAccessPointLastStatusChange() == null? 0 : glamLock.getAccessPointLastStatusChange()));
					}
					//check if still need to log event.
					NotificationDao daoNotify = new NotificationDao();
					GlamNotification glamNotification = daoNotify.findNotificationById(EVENT_KEY_LOCK_MISMATCH, s);
					if (glamNotification != null)
					{
						EventLogStaticLockDao daoEventLog = new EventLogStaticLockDao();
						GlamAccessPointLog glamLog = new GlamAccessPointLog();
						glamLog.setLogNotificationId(glamNotification);
						glamLog.setAccessObjectId(key.getAccessObjectId());
						glamLog.setKeyLogTime(log.getLoggedTime());
                        // The duplicate check matches key, time and notification id; only when no
                        // such event exists is the new one completed and saved.
                        Criterion crit = Expression.conjunction()
                                .add(Expression.eq("accessObjectId", key.getAccessObjectId()))
								.add(Expression.eq("keyLogTime", log.getLoggedTime() ))
								.add(Expression.eq("logNotificationId.notificationId", glamNotification.getNotificationId()));
						GlamAccessPointLog existingLog = (GlamAccessPointLog)s.createCriteria(GlamAccessPointLog.class)
								.add(crit)
							    .uniqueResult();
						if (existingLog == null)
						{
							glamLog.setKeyholderId(key.getUserId());
							glamLog.setAccessPointId(glamLock.getAccessPointId());
							// The event carries the candidate serial when one is set, so after a
							// fresh report it shows the reported serial; otherwise the lock's
							// current serial.
							if (glamLock.getAccessPointReplacementSerialNo() != null)
								glamLog.setAccessObjectSerialNo(glamLock.getAccessPointReplacementSerialNo());
							else
								glamLog.setAccessObjectSerialNo(glamLock.getAccessPointSerialNo());
							glamLog.setLockRfId(glamLock.getAccessPointRfId());
							daoEventLog.add(glamLog, s);
							if (messageService != null)
							{
								messageService.publish(new IMessageService.GlamEventMessage(glamLog));
							}
						}
					}
				}
			}
			s.getTransaction().commit();
		}catch (HibernateException ex){
			logger.error("Get keys caused error: " + ex );
			if (s != null && s.getTransaction() != null &&
					s.getTransaction().isActive())
				s.getTransaction().rollback();
			throw ex;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		
		return errors;
	}
	
	/**
	 * Writes and publishes a replacement event for the lock, stamped with the current time in
	 * seconds and the key and keyholder given. Does nothing when the notification row was not
	 * found, so a missing notification id skips the event without an error.
	 */
	private void logReplacementEvent(Session s, GlamNotification glamNotification, GlamAccessPoint glamLock, GlamAccessObjectKey key,
			IMessageService messageService)
	{
		if (glamNotification != null)
		{
			EventLogStaticLockDao daoEventLog = new EventLogStaticLockDao();
			GlamAccessPointLog glamLog = new GlamAccessPointLog();
			glamLog.setLogNotificationId(glamNotification);
			glamLog.setAccessObjectId(key.getAccessObjectId());
			glamLog.setKeyholderId(key.getUserId());
			glamLog.setAccessPointId(glamLock.getAccessPointId());
			glamLog.setAccessObjectSerialNo(glamLock.getAccessPointReplacementSerialNo());
			// Milliseconds since the epoch divided by 1000 and cast to int give whole seconds:
			// 1,234,567 ms becomes 1,234.
			int now = (int)(Calendar.getInstance().getTime().getTime()/1000);
			glamLog.setKeyLogTime(now);
			glamLog.setLockRfId(glamLock.getAccessPointRfId());
			
			daoEventLog.add(glamLog, s);
			if (messageService != null)
			{
				messageService.publish(new IMessageService.GlamEventMessage(glamLog));
			}
		}
	}
	
	/**
	 * Confirms a pending serial replacement on a lock. The reporting key is taken from the newest
	 * EVENT_KEY_LOCK_MISMATCH event for the lock, so a lock without such an event yields a "key"
	 * error and no change. With no candidate serial the method changes nothing and returns a null
	 * lock with an empty error list. When the serial moves, a replaced event is logged and, for
	 * SHARED_TO locks, each stakeholder sharing it gets an SrmActionReplaceLock.
	 */
	public DaoResult<Lock> confirmLockReplacement(String lockId, IMessageService messageService)
	{
		if (logger.isDebugEnabled())
			logger.debug("confirmLockReplacement starting...");
    	DaoResult<Lock> result = new DaoResult<Lock>();
    	ServiceErrorList errors = result.getErrors();
    	ConverterLock conv = new ConverterLock();
    	ConvertDLock convDLock = new ConvertDLock();
    	DLock shareLock = null;
    	
    	Session s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			LockDao daoLock = new LockDao();
			GlamAccessPoint glamLock = daoLock.findLockById(lockId, s);
			if (glamLock == null)
			{
				logger.error("Unable to indicate possible lock replacement, lock not found.");
				errors.add(new EntityNotFoundError("lock"));
			}
			else
			{
				// The stakeholder payload is converted here, before any serial is changed below.
				shareLock = convDLock.toAPI(glamLock);
				boolean notifyStakeholders = false;
				KeyDao daoKey = new KeyDao();
				GlamAccessObjectKey key = null;
				// The notification is built with only its id so the query can compare the
				// association without loading the row.
				GlamNotification notifyLock = new GlamNotification(Integer.valueOf(EVENT_KEY_LOCK_MISMATCH));
				// Only the newest mismatch event is read, so the key that reported last is the one
				// used for the events below.
				List<GlamAccessPointLog> evtLogs = (List<GlamAccessPointLog>)s.createCriteria(GlamAccessPointLog.class)
						.add(Expression.eq("accessPointId", glamLock.getAccessPointId()))
						.add(Expression.eq("logNotificationId", notifyLock))
						.addOrder(Order.desc("keyLogTime"))
						.setMaxResults(1)
						.list();
				if (evtLogs != null && !evtLogs.isEmpty())
				{
					key = evtLogs.get(0).getGlamAccessObjectKey();
				}
				if (key == null)
				{
					logger.error("Unable to locate key reporting replacement.");
					errors.add(new EntityNotFoundError("key"));
				}
				else
				{
					
					if (glamLock.getAccessPointReplacementSerialNo() != null)
					{
						// A candidate equal to the current serial needs no move; clearing it is
						// the whole action, and no event or stakeholder message follows.
						if (glamLock.getAccessPointReplacementSerialNo().intValue() == glamLock.getAccessPointSerialNo())
						{
							if (logger.isDebugEnabled())
								logger.debug("Replacement and current serial matches...fixing this.");
							//already known replacement
							glamLock.setAccessPointReplacementSerialNo(null);
							glamLock.setLastChangedBy(SecurityUtils.getUserId());
							glamLock.setLastChangedOn(Calendar.getInstance().getTime());
							s.update(glamLock);
							result.setResult(conv.toAPIInstance(glamLock));
							
						}
						else
						{
							//check if serial already exist
							GlamAccessPoint replaceSerialLock = daoLock.findLockByLockSerial(glamLock.getAccessPointReplacementSerialNo(), s);
							if (replaceSerialLock != null) //replacement serial exist somewhere...assumes exists in same conc.
							{
								if (logger.isDebugEnabled())
									logger.debug("Another lock with this serial exists...handling it.");
								// Only a lock flagged deleted gives up its serial: its row is
								// removed outright and its history recorded. A live holder is left
								// alone and reported through EVENT_REPLACEMENT_LOCK_ALREADY_EXISTS
								// instead.
								if (replaceSerialLock.getIsDeleted() != null && replaceSerialLock.getIsDeleted())
 								{
									String lastId = SecurityUtils.getUserId();
									//delete this entry as it is marked as deleted to ensure no conflicts.
									s.delete(replaceSerialLock);
									// Flushing writes the delete before this lock takes the
									// serial, and clearing detaches every entity, glamLock
									// included, which the later update call writes through the
									// same session.
									s.flush();
									s.clear();
									// The deleted entity is still in memory, so its values, with
									// this timestamp, feed the DELETED history row.
									replaceSerialLock.setLastChangedOn(Calendar.getInstance().getTime());
									DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
									GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(replaceSerialLock, lastId);
									hisAp.setHisAction("DELETED");
									daoHisAp.add(hisAp, s);
									glamLock.setAccessPointSerialNo(glamLock.getAccessPointReplacementSerialNo());
									glamLock.setAccessPointReplacementSerialNo(null);
									glamLock.setAccessPointComStatus(Lock.eLockCommissionState.UNCOMMISSIONED);
									glamLock.setLastChangedBy(lastId);
									glamLock.setLastChangedOn(Calendar.getInstance().getTime());
									update(glamLock, s);
									hisAp = daoHisAp.fromAccessPoint(glamLock, lastId);
									hisAp.setHisAction("LOCK_REPLACED");
									daoHisAp.add(hisAp, s);
									result.setResult(conv.toAPIInstance(glamLock));
									//log replacement event
									//link to latest action as well.
									ActionLogDao daoActionLog = new ActionLogDao();
									daoActionLog.lockReplacementHandled(glamLock, lockId, s);
									
									NotificationDao daoNotify = new NotificationDao();
									GlamNotification glamNotification = daoNotify.findNotificationById(EVENT_KEY_LOCK_REPLACED, s);
									logReplacementEvent(s, glamNotification, glamLock, key, messageService);
									notifyStakeholders = true;
								}
								else
								{
									// This lock's candidate is not cleared on this path, so the
									// pending replacement stays on the lock.
									logger.warn("Another lock is using: " + glamLock.getAccessPointReplacementSerialNo() + " that is using the same lock serial number exists.");
									NotificationDao daoNotify = new NotificationDao();
									GlamNotification glamNotification = daoNotify.findNotificationById(EVENT_REPLACEMENT_LOCK_ALREADY_EXISTS, s);
									if (glamNotification != null)
									{
										EventLogStaticLockDao daoEventLog = new EventLogStaticLockDao();
										GlamAccessPointLog glamLog = new GlamAccessPointLog();
										glamLog.setLogNotificationId(glamNotification);
										glamLog.setAccessObjectId(key.getAccessObjectId());
										glamLog.setKeyholderId(key.getUserId());
										// The event is logged against the lock that already holds
										// the serial, with the key's own serial as the object
										// serial.
										glamLog.setAccessPointId(replaceSerialLock.getAccessPointId());
										glamLog.setAccessObjectSerialNo(key.getAccessObjSerialNo());
										int now = (int)(Calendar.getInstance().getTime().getTime()/1000);
										glamLog.setKeyLogTime(now);
										glamLog.setLockRfId(replaceSerialLock.getAccessPointRfId());
										daoEventLog.add(glamLog, s);
										if (messageService != null)
										{
											messageService.publish(new IMessageService.GlamEventMessage(glamLog));
										}
									}
									result.setResult(conv.toAPIInstance(glamLock));
									
								}
							}
							else
							{
								if (logger.isDebugEnabled())
									logger.debug("Replacing lock serial now.");
								String lastId = SecurityUtils.getUserId();
								glamLock.setAccessPointSerialNo(glamLock.getAccessPointReplacementSerialNo());
								glamLock.setAccessPointReplacementSerialNo(null);
								glamLock.setAccessPointComStatus(Lock.eLockCommissionState.UNCOMMISSIONED);
								glamLock.setLastChangedBy(lastId);
								glamLock.setLastChangedOn(Calendar.getInstance().getTime());
								update(glamLock, s);
								DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
								GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(glamLock, lastId);
								hisAp.setHisAction("LOCK_REPLACED");
								daoHisAp.add(hisAp, s);
								result.setResult(conv.toAPIInstance(glamLock));
								
								//link to latest action as well.
								ActionLogDao daoActionLog = new ActionLogDao();
								daoActionLog.lockReplacementHandled(glamLock, lockId, s);
								
								NotificationDao daoNotify = new NotificationDao();
								GlamNotification glamNotification = daoNotify.findNotificationById(EVENT_KEY_LOCK_REPLACED, s);
								logReplacementEvent(s, glamNotification, glamLock, key, messageService);
								notifyStakeholders = true;
							}
						}
						
					}
					// Only a serial move sets notifyStakeholders. Each stakeholder gets its own
					// log row, and an IOException from SrmUtils.create skips only that
					// stakeholder.
					if (notifyStakeholders && glamLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO)
					{
						//inform the stakeholders the lock is shared with of the replacement.
						SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
						SrmActionLogDao daoActionLog = new SrmActionLogDao();
						List<GlamSrmSharedAccessPoint> sharedLocks =  daoShared.findLockSharedWith(glamLock.getAccessPointId(), s);
						for (GlamSrmSharedAccessPoint shared : sharedLocks)
						{
							SrmActionReplaceLock action = new SrmActionReplaceLock();
							action.setLock(shareLock);
							try 
							{
								GlamSrmShNotificationLog log = SrmUtils.create(action, shared.getGlamSrmStakeholder());
								daoActionLog.add(log, s);
							} catch (IOException ex) {
								logger.warn("Could not inform stakeholders of lock serial change.");
							}
						}
					}
				}
			}
			s.getTransaction().commit();
		}catch (HibernateException ex){
			logger.error("Get keys caused error: " + ex );
			if (s != null && s.getTransaction() != null &&
					s.getTransaction().isActive())
				s.getTransaction().rollback();
			result.setResult(null);
			throw ex;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		
		return result;
	}
	
	
	/**
	 * Latch counterpart of confirmLockReplacement: the candidate RF id replaces the lock's RF id,
	 * the reporting key comes from the newest EVENT_KEY_LATCH_MISMATCH event, and stakeholders of
	 * a SHARED_TO lock receive SrmActionReplaceLatch. Unlike the serial path, the commission state
	 * is left unchanged when the RF id moves.
	 */
	public DaoResult<Lock> confirmLatchReplacement(String lockId, IMessageService messageService)
	{
		if (logger.isDebugEnabled())
			logger.debug("confirmLatchReplacement starting...");
    	DaoResult<Lock> result = new DaoResult<Lock>();
    	ServiceErrorList errors = result.getErrors();
    	ConverterLock conv = new ConverterLock();
    	ConvertDLock convDLock = new ConvertDLock();
    	DLock shareLock = null;
    	
    	Session s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			LockDao daoLock = new LockDao();
			GlamAccessPoint glamLock = daoLock.findLockById(lockId, s);
			if (glamLock == null)
			{
				logger.error("Unable to indicate possible lock replacement, lock not found.");
				errors.add(new EntityNotFoundError("lock"));
			}
			else
			{
				shareLock = convDLock.toAPI(glamLock);
				boolean notifyStakeholders = false;
				KeyDao daoKey = new KeyDao();
				GlamAccessObjectKey key = null;
				GlamNotification notifyLatch = new GlamNotification(Integer.valueOf(EVENT_KEY_LATCH_MISMATCH));
				List<GlamAccessPointLog> evtLogs = (List<GlamAccessPointLog>)s.createCriteria(GlamAccessPointLog.class)
						.add(Expression.eq("accessPointId", glamLock.getAccessPointId()))
						.add(Expression.eq("logNotificationId", notifyLatch))
						.addOrder(Order.desc("keyLogTime"))
						.setMaxResults(1)
						.list();
				if (evtLogs != null && !evtLogs.isEmpty())
				{
					key = evtLogs.get(0).getGlamAccessObjectKey();
				}
				if (key == null)
				{
					logger.error("Unable to locate key reporting replacement.");
					errors.add(new EntityNotFoundError("key"));
				}
				else
				{
					
					if (glamLock.getAccessPointReplacementRf() != null)
					{
						// A candidate equal to the current RF id needs no move; only the candidate
						// is cleared and no event follows.
						if (glamLock.getAccessPointReplacementRf().longValue() == glamLock.getAccessPointRfId())
						{
							if (logger.isDebugEnabled())
								logger.debug("Replacement latch matches current latch...fixing this.");
							//already known replacement
							glamLock.setAccessPointReplacementRf(null);
							glamLock.setLastChangedBy(SecurityUtils.getUserId());
							glamLock.setLastChangedOn(Calendar.getInstance().getTime());
							s.update(glamLock);
							result.setResult(conv.toAPIInstance(glamLock));
							
						}
						else
						{
							//check if serial already exist
							GlamAccessPoint replaceRfLock = daoLock.findLockByRfTag(glamLock.getAccessPointReplacementRf(), s);
							if (replaceRfLock != null) //replacement exist somewhere...assumes exists in same conc.
							{
								if (logger.isDebugEnabled())
									logger.debug("Another lock with this serial exists...handling it.");
								//delete this one.
								if (replaceRfLock.getIsDeleted() != null && replaceRfLock.getIsDeleted())
 								{
									String lastId = SecurityUtils.getUserId();
									//delete this entry as it is marked as deleted to ensure no conflicts.
									s.delete(replaceRfLock);
									// As in the serial path, the delete is flushed before this
									// lock takes the RF id, and clearing detaches glamLock until
									// update writes it again.
									s.flush();
									s.clear();
									replaceRfLock.setLastChangedOn(Calendar.getInstance().getTime());
									DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
									GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(replaceRfLock, lastId);
									hisAp.setHisAction("DELETED");
									daoHisAp.add(hisAp, s);
									glamLock.setAccessPointRfId(glamLock.getAccessPointReplacementRf());
									glamLock.setAccessPointReplacementRf(null);
									glamLock.setLastChangedBy(lastId);
									glamLock.setLastChangedOn(Calendar.getInstance().getTime());
									update(glamLock, s);
									hisAp = daoHisAp.fromAccessPoint(glamLock, lastId);
									hisAp.setHisAction("LATCH_REPLACED");
									daoHisAp.add(hisAp, s);
									//link to latest action as well.
									ActionLogDao daoActionLog = new ActionLogDao();
									daoActionLog.latchReplacementHandled(glamLock, lockId, s);
									result.setResult(conv.toAPIInstance(glamLock));
									NotificationDao daoNotify = new NotificationDao();
									GlamNotification glamNotification = daoNotify.findNotificationById(EVENT_KEY_LATCH_REPLACED, s);
									logReplacementEvent(s, glamNotification, glamLock, key, messageService);
									notifyStakeholders = true;
								}
								else
								{
									logger.warn("Another lock that is using the same lock serial number exists.");
									NotificationDao daoNotify = new NotificationDao();
									GlamNotification glamNotification = daoNotify.findNotificationById(EVENT_REPLACEMENT_LATCH_ALREADY_EXISTS, s);
									if (glamNotification != null)
									{
										EventLogStaticLockDao daoEventLog = new EventLogStaticLockDao();
										GlamAccessPointLog glamLog = new GlamAccessPointLog();
										glamLog.setLogNotificationId(glamNotification);
										glamLog.setAccessObjectId(key.getAccessObjectId());
										glamLog.setKeyholderId(key.getUserId());
										// The already-exists event points at the lock that holds
										// the RF id, not at the lock being confirmed.
										glamLog.setAccessPointId(replaceRfLock.getAccessPointId());
										glamLog.setAccessObjectSerialNo(key.getAccessObjSerialNo());
										int now = (int)(Calendar.getInstance().getTime().getTime()/1000);
										glamLog.setKeyLogTime(now);
										glamLog.setLockRfId(replaceRfLock.getAccessPointRfId());
										daoEventLog.add(glamLog, s);
										if (messageService != null)
										{
											messageService.publish(new IMessageService.GlamEventMessage(glamLog));
										}
									}
									result.setResult(conv.toAPIInstance(glamLock));
								}
							}
							else
							{
								if (logger.isDebugEnabled())
									logger.debug("Replacing lock serial now.");
								String lastId = SecurityUtils.getUserId();
								glamLock.setAccessPointRfId(glamLock.getAccessPointReplacementRf());
								glamLock.setAccessPointReplacementRf(null);
								glamLock.setLastChangedBy(lastId);
								glamLock.setLastChangedOn(Calendar.getInstance().getTime());
								update(glamLock, s);
								DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
								GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(glamLock, lastId);
								hisAp.setHisAction("LATCH_REPLACED");
								daoHisAp.add(hisAp, s);
								result.setResult(conv.toAPIInstance(glamLock));
								
								//link to latest action as well.
								ActionLogDao daoActionLog = new ActionLogDao();
								daoActionLog.latchReplacementHandled(glamLock, lockId, s);
								
								NotificationDao daoNotify = new NotificationDao();
								GlamNotification glamNotification = daoNotify.findNotificationById(EVENT_KEY_LATCH_REPLACED, s);
								logReplacementEvent(s, glamNotification, glamLock, key, messageService);
								notifyStakeholders = true;
							}
						}
						
					}
					if (notifyStakeholders && glamLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO)
					{
						//inform the stakeholders the lock is shared with of the replacement.
						SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
						SrmActionLogDao daoActionLog = new SrmActionLogDao();
						List<GlamSrmSharedAccessPoint> sharedLocks =  daoShared.findLockSharedWith(glamLock.getAccessPointId(), s);
						for (GlamSrmSharedAccessPoint shared : sharedLocks)
						{
							SrmActionReplaceLatch action = new SrmActionReplaceLatch();
							action.setLock(shareLock);
							try 
							{
								GlamSrmShNotificationLog log = SrmUtils.create(action, shared.getGlamSrmStakeholder());
								daoActionLog.add(log, s);
							} catch (IOException ex) {
								logger.warn("Could not inform stakeholders of lock serial change.");
							}
						}
					}
				}
			}
			s.getTransaction().commit();
		}catch (HibernateException ex){
			logger.error("Get keys caused error: " + ex );
			if (s != null && s.getTransaction() != null &&
					s.getTransaction().isActive())
				s.getTransaction().rollback();
			result.setResult(null);
			throw ex;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		
		return result;
	}

	/**
	 * Moves a lock of type 1 to the position stored in apMovementLastPos, clears that field, logs
	 * and publishes a moved event and updates the linked action. Locks of any other type, or
	 * without a stored position, are returned unchanged; a missing lock gives a "lock" error with
	 * a null result.
	 */
	public DaoResult<Lock> confirmSemiRealloc(String lockId, IMessageService messageService)
	{
		if (logger.isDebugEnabled())
			logger.debug("confirmSemiRealloc starting...");
    	DaoResult<Lock> result = new DaoResult<Lock>();
    	ServiceErrorList errors = result.getErrors();
    	ConverterLock conv = new ConverterLock();
    	ConvertDLock convDLock = new ConvertDLock();
    	DLock shareLock = null;
    	
    	Session s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			LockDao daoLock = new LockDao();
			GlamAccessPoint glamLock = daoLock.findLockById(lockId, s);
			if (glamLock == null)
			{
				logger.error("Unable to indicate possible lock replacement, lock not found.");
				errors.add(new EntityNotFoundError("lock"));
			}
			else
			{
				//only allowed to move semistatic to new location.
				if (glamLock.getAccessPointType() == 1)
				{
					// Without a stored position nothing moves, but the lock is still returned.
					if(glamLock.getApMovementLastPos() != null)
					{
						glamLock.setAccessPointLocation(glamLock.getApMovementLastPos());
						glamLock.setApMovementLastPos(null);
						s.save(glamLock);
						GlamAccessPointLog glamLog = new GlamAccessPointLog();
						// The event is stamped with the current time in seconds and sets no key or
						// keyholder fields.
						glamLog.setKeyLogTime((int)(Calendar.getInstance().getTime().getTime()/1000));
						glamLog.setAccessPointId(glamLock.getAccessPointId());
						glamLog.setApLogLocation(glamLock.getAccessPointLocation());
						NotificationDao daoNotify = new NotificationDao();
						GlamNotification notification = daoNotify.findNotificationById(45, s);//semi-static lock moved
						if (notification != null)
						{
							EventLogStaticLockDao daoEvtLog = new EventLogStaticLockDao();
							glamLog.setLogNotificationId(notification);
							daoEvtLog.add(glamLog, s);
							if (messageService != null)
							{
								messageService.publish(new IMessageService.GlamEventMessage(glamLog));
							}
						}
						ActionLogDao daoActionLog = new ActionLogDao();
						daoActionLog.checkSemiStaticLock(glamLock, null, s);
					}
					result.setResult(conv.toAPIInstance(glamLock));
				}
				else
				{
					result.setResult(conv.toAPIInstance(glamLock));
				}
			}
			s.getTransaction().commit();
		}catch (HibernateException ex){
			logger.error("Get keys caused error: " + ex );
			if (s != null && s.getTransaction() != null &&
					s.getTransaction().isActive())
				s.getTransaction().rollback();
			result.setResult(null);
			throw ex;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		
		return result;
	}
	
	/**
	 * Makes the discovered lock newLockId take over from the lock oldReplacementLock: description,
	 * comment, location, one domain, tags and devices move across, the new lock becomes
	 * UNCOMMISSIONED and the old one is flagged deleted. When a check below fails, an error is
	 * returned before anything is written. All writes share one transaction, and a
	 * complete-replacement event is logged at the end.
	 */
	public DaoResult<Lock> replaceLock(String newLockId, String oldReplacementLock, Boolean allowReactivation, IMessageService messageService)
	{
		if (logger.isDebugEnabled())
			logger.debug("confirmLatchReplacement starting...");
    	DaoResult<Lock> result = new DaoResult<Lock>();
    	ServiceErrorList errors = result.getErrors();
    	ConverterLock conv = new ConverterLock();
    	ConvertDLock convDLock = new ConvertDLock();
    	DLock shareLock = null;
    	
    	Session s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			LockDao daoLock = new LockDao();
			GlamAccessPoint newLock = daoLock.findLockById(newLockId, s);
			if (newLock == null)
			{
				logger.error("Unable to find lock that is being replaced.");
				errors.add(new EntityNotFoundError("replacement"));
			}
			else
			{
				GlamAccessPoint replacementLock = daoLock.findLockById(oldReplacementLock, s);
				if (replacementLock == null)
				{
					logger.error("Unable to find replacement lock.");
					errors.add(new EntityNotFoundError("replacee"));
				}
				else
				{
					// Either lock being SHARED_BY ends the call with NOT_LOCK_OWNER.
					if (newLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY || replacementLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY)
					{
						errors.add(new InvalidOperationError("NOT_LOCK_OWNER", "This sytem is not the owner of the lock"));
						return result;
					}
					
					// Only a DISCOVERED lock can take over; any other commission state is refused
					// with NOT_DISCOVERED_LOCK.
					if (newLock.getAccessPointComStatus() != Lock.eLockCommissionState.DISCOVERED)
					{
						errors.add(new InvalidOperationError("NOT_DISCOVERED_LOCK", "Replacement lock must be in discovered state."));
						return result;
					}
					
					double diffDistance = 0;
					// Worked cases: new lock without a location and old lock with one gives the
					// old location; new lock with NaN x or y gives the old location even if that
					// is null; both set gives the old location. The new location stays only when
					// the old lock has none and the new one has valid coordinates.
					if (newLock.getAccessPointLocation() == null && replacementLock.getAccessPointLocation() != null)
					{
						if (logger.isDebugEnabled())
							logger.debug("New lock does not have valid coordinates...");
						newLock.setAccessPointLocation(replacementLock.getAccessPointLocation());
					}
					else if (newLock.getAccessPointLocation() != null && (Double.isNaN(newLock.getAccessPointLocation().getX()) || Double.isNaN(newLock.getAccessPointLocation().getY())))
					{
						if (logger.isDebugEnabled())
							logger.debug("New lock (0:0), changing to previous lock coordinates.");
						newLock.setAccessPointLocation(replacementLock.getAccessPointLocation());
					}
					else if(replacementLock.getAccessPointLocation() != null && newLock.getAccessPointLocation() != null)
					{
						if (logger.isDebugEnabled())
							logger.debug("Old lock and new lock close enough...using old coordinates.");
						
						newLock.setAccessPointLocation(replacementLock.getAccessPointLocation());
					}
					newLock.setAccessPointDescription(replacementLock.getAccessPointDescription());
					newLock.setAccessPointComment(replacementLock.getAccessPointComment());
					newLock.setAccessPointComStatus(Lock.eLockCommissionState.UNCOMMISSIONED);
					
					List<GlamDomainAccessPoint> previousDomains = new ArrayList<GlamDomainAccessPoint>();
					if (newLock.getGlamDomainAccessPointCollection() != null)
					{
						if (logger.isDebugEnabled())
							logger.debug("Replacee lock was also in list of domains...being replaced by replacement lock domains...");
						// Every existing domain link of the new lock is removed from the
						// collection and deleted, and kept in previousDomains so a link to the
						// same domain can be saved back below instead of built anew.
						Iterator it = newLock.getGlamDomainAccessPointCollection().iterator();
						while (it.hasNext()){
							GlamDomainAccessPoint apDomain = (GlamDomainAccessPoint)it.next();
							it.remove();
							s.delete(apDomain);
							previousDomains.add(apDomain);
						}
					}
					
					String lastUsrId = SecurityUtils.getUserId();
					newLock.setLastChangedBy(lastUsrId);
					newLock.setLastChangedOn(Calendar.getInstance().getTime());
					daoLock.update(newLock, s);
					
					List<Domain> replacedDomains = new ArrayList<Domain>();
					ConverterDomain convDomain = new ConverterDomain();
					if (replacementLock.getGlamDomainAccessPointCollection() != null)
					{
						int size = replacementLock.getGlamDomainAccessPointCollection().size();
						if (logger.isDebugEnabled())
							logger.debug("Domains this lock belongs to: " + size  );
						// Only the first domain link of the old lock is carried over; any others
						// are not. Example: new lock in domains 3 and 5, old lock in domain 5:
						// both links were deleted above and the link to 5 is saved again, leaving
						// the new lock in domain 5 only.
						if (size > 1)
							logger.warn("This lock was somehow added to more than one domain!" );
						Iterator iterator = replacementLock.getGlamDomainAccessPointCollection().iterator();
						if (iterator.hasNext())
						{
							GlamDomainAccessPoint domainAP = (GlamDomainAccessPoint)iterator.next();
							
							boolean found = false;
							for (GlamDomainAccessPoint prev : previousDomains)
							{
								// A previous link to the same domain is saved back, so no second
								// link object is built for it.
								if (Objects.equals(prev.getGlamDomainAccessPointPK().getDomainId(),domainAP.getGlamDomainAccessPointPK().getDomainId()) && 
										StringUtils.equals(prev.getGlamDomainAccessPointPK().getAccessPointId(),newLock.getAccessPointId()))
								{
									s.save(prev);
									found= true;
									replacedDomains.add(convDomain.toAPIInstance(prev.getGlamDomain()));
									break;
								}
							}
							if (!found)
							{
								GlamDomainAccessPointPK pk = new GlamDomainAccessPointPK(domainAP.getGlamDomainAccessPointPK().getDomainId(), newLock.getAccessPointId());
								GlamDomainAccessPoint apDomain = new GlamDomainAccessPoint(pk);
								s.saveOrUpdate(apDomain);
								replacedDomains.add(convDomain.toAPIInstance(domainAP.getGlamDomain()));
							}
							
							
							
							
						}
					}
					else
					{
						logger.debug("Domain collection is empty.");
					}
					
					List<Tag> addedTags = new ArrayList<Tag>();
					ConverterTag convTag = new ConverterTag();
					// Tag links are read from the link table by the old lock's id and copied one
					// by one to the new lock; the old links are left in place.
					List<GlamTagAccessPoint> oldLockTags =(List<GlamTagAccessPoint>)s.createCriteria(GlamTagAccessPoint.class)
					    .add(Expression.eq("tagAccessPointId.accessPointId", replacementLock.getAccessPointId()))
					    .list();
					
					int batch = 0;

					if (oldLockTags != null)
					{
						for (GlamTagAccessPoint apTag : oldLockTags)
						{
							GlamTagAccessPointPK pk = new GlamTagAccessPointPK(apTag.getTagAccessPointId().getTagId(), newLock.getAccessPointId());
							GlamTagAccessPoint newTag = new GlamTagAccessPoint(pk);
							s.saveOrUpdate(newTag);
							// The counter is tested before it increments, so the session is
							// flushed and cleared after the 1st, 21st, 41st link and so on: 45
							// tags give three flushes inside the loop.
							if ( batch++ % 20 == 0 ) 
							{
								s.flush();
								s.clear();
							}
							// Each tag is loaded to build the API list returned with the lock; a
							// tag id with no GlamTag row is still copied as a link but left out of
							// the list.
							Criteria critTags = s.createCriteria(GlamTag.class).add(Expression.eq("tagId", apTag.getTagAccessPointId().getTagId()));
							GlamTag glamTag = (GlamTag)critTags.uniqueResult();
							if (glamTag != null)
								addedTags.add(convTag.toAPIInstance(glamTag));
						}
					}
					
					DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
					// The old lock is only flagged deleted, not removed, so its own rows and links
					// stay in the database.
					replacementLock.setIsDeleted(Boolean.TRUE);
					replacementLock.setLastChangedBy(lastUsrId);
					replacementLock.setLastChangedOn(Calendar.getInstance().getTime());
					// A bulk HQL update moves every device from the old lock id to the new one in
					// the database; it bypasses the session, so device entities already loaded
					// would not show the change.
					Query queryAssignDevice = s.createQuery("UPDATE Device SET deviceAccessPointId = :newLockId, lastChangedBy = :lastChangedBy WHERE deviceAccessPointId = :oldLockId");
					queryAssignDevice.setParameter("newLockId", newLock.getAccessPointId());
					queryAssignDevice.setParameter("oldLockId", replacementLock.getAccessPointId());
					queryAssignDevice.setParameter("lastChangedBy", lastUsrId);
					queryAssignDevice.executeUpdate();

					daoLock.update(replacementLock, s);
					GlamHisAccessPoint hisOldAp = daoHisAp.fromAccessPoint(replacementLock, lastUsrId);
					hisOldAp.setHisAction("LOCK_REPLACED");
					// Old lock history is LOCK_REPLACED and new lock history VALIDATED, both
					// stamped with the current user.
					GlamHisAccessPoint hisNewAp = daoHisAp.fromAccessPoint(newLock, lastUsrId);
					hisNewAp.setHisAction("VALIDATED");
					daoHisAp.add(hisOldAp, s);
					daoHisAp.add(hisNewAp, s);
					//link to latest action as well.
					ActionLogDao daoActionLog = new ActionLogDao();
					// Unsafe actions are cleared on the old lock, with allowReactivation passed
					// through.
					daoActionLog.clearUnsafeLockAction(replacementLock, allowReactivation, s);
					Lock lock = conv.toAPIInstance(newLock);
					// The returned lock carries the domains and tags set in this call, not lists
					// read back from the database.
					lock.setDomains(replacedDomains);
					lock.setTags(addedTags);
					result.setResult(lock);
					// The event is written in this transaction, so a Hibernate error there also
					// rolls back the whole replacement.
					logCompleteReplacement(s, newLock, replacementLock, messageService);
					
				}
			}
			s.getTransaction().commit();
		}catch (HibernateException ex){
			logger.error("Get keys caused error: " + ex );
			if (s != null && s.getTransaction() != null &&
					s.getTransaction().isActive())
				s.getTransaction().rollback();
			result.setResult(null);
			throw ex;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		
		return result;
	}
	
	/**
	 * Merges a discovered lock with an asset: the asset is deleted, its name, description and
	 * nearby coordinates move onto the lock, the lock becomes UNCOMMISSIONED with a VALIDATED
	 * history row, and devices attached to the asset move to the lock. A missing lock or asset
	 * gives an error, and a lock that is SHARED_BY or not DISCOVERED returns an error before the
	 * lock is changed.
	 */
	public DaoResult<Lock> updateFromAsset(String lockId, int assetId, Boolean allowReactivation)
	{
		if (logger.isDebugEnabled())
			logger.debug("Replace asset with lock starting...");
    	DaoResult<Lock> result = new DaoResult<Lock>();
    	ServiceErrorList errors = result.getErrors();
    	ConverterLock conv = new ConverterLock();
    	ConvertDLock convDLock = new ConvertDLock();
    	DLock shareLock = null;
    	
    	Session s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			LockDao daoLock = new LockDao();
			GlamAssetDao daoAsset = new GlamAssetDao();
			GlamAccessPoint glamLock = daoLock.findLockById(lockId, s);
			if (glamLock == null)
			{
				logger.error("Unable to find lock that is being updated.");
				errors.add(new EntityNotFoundError("lock"));
			}
			else
			{
				// The asset is deleted first and the returned entity supplies its data for the
				// rest of the method; null means no asset with that id.
				GlamAsset glamAsset = daoAsset.delete(s, assetId);
				//delete asset if exists.
				if (glamAsset == null)
				{
					logger.error("Unable to find specified asset.");
					errors.add(new EntityNotFoundError("asset"));
				}
				else
				{
					if (glamLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY )
					{
						errors.add(new InvalidOperationError("NOT_LOCK_OWNER", "This sytem is not the owner of the lock"));
						return result;
					}
					
					if (glamLock.getAccessPointComStatus() != Lock.eLockCommissionState.DISCOVERED)
					{
						errors.add(new InvalidOperationError("NOT_DISCOVERED_LOCK", "Lock must be in discovered state."));
						return result;
					}
					
					double diffDistance = 0;
					// Location rules: a lock without a location, or with NaN coordinates, takes
					// the asset's coordinates; when both exist they are compared by haversine
					// distance below.
					if (glamLock.getAccessPointLocation() == null && glamAsset.getCoordinates() != null)
					{
						if (logger.isDebugEnabled())
							logger.debug("New lock does not have valid coordinates...");
						glamLock.setAccessPointLocation(glamAsset.getCoordinates());
					}
					else if (glamLock.getAccessPointLocation() != null && (Double.isNaN(glamLock.getAccessPointLocation().getX()) || Double.isNaN(glamLock.getAccessPointLocation().getY())))
					{
						if (logger.isDebugEnabled())
							logger.debug("New lock (0:0), changing to previous lock coordinates.");
						glamLock.setAccessPointLocation(glamAsset.getCoordinates());
					}
					else if(glamLock.getAccessPointLocation() != null && glamAsset.getCoordinates() != null)
					{
						if (logger.isDebugEnabled())
							logger.debug("Old lock and new lock close enough...using old coordinates.");
						//max 50m 
						diffDistance = DistanceCalc.CalcHaversine(glamLock.getAccessPointLocation().getY(), glamAsset.getCoordinates().getY(), glamLock.getAccessPointLocation().getX(), glamAsset.getCoordinates().getX());
						if (diffDistance <= 50)
						{
							if (logger.isDebugEnabled())
								logger.debug("Old lock and new lock close enough...using old coordinates.");
							
							glamLock.setAccessPointLocation(glamAsset.getCoordinates());
						}
						else
						{
							//keep original coordinates
							logger.warn("Lock not close to one being replaced...keeping original coordinates.");
						}
					}
					glamLock.setAccessPointDescription(glamAsset.getName());
					glamLock.setAccessPointComment(glamAsset.getDescription());
					glamLock.setAccessPointComStatus(Lock.eLockCommissionState.UNCOMMISSIONED);
					
					
					
					String lastUsrId = SecurityUtils.getUserId();
					glamLock.setLastChangedBy(lastUsrId);
					glamLock.setLastChangedOn(Calendar.getInstance().getTime());
					daoLock.update(glamLock, s);
					
					DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
					GlamHisAccessPoint hisNewAp = daoHisAp.fromAccessPoint(glamLock, lastUsrId);
					hisNewAp.setHisAction("VALIDATED");
					daoHisAp.add(hisNewAp, s);
					

					
					// Devices on the asset move to the lock and lose their asset id, in one bulk
					// update that bypasses loaded entities.
					Query queryResetAssetDevice = s.createQuery("UPDATE Device SET assetId = null, deviceAccessPointId = :accessPointId WHERE assetId = :assetId");
					queryResetAssetDevice.setParameter("assetId", glamAsset.getId());
					queryResetAssetDevice.setParameter("accessPointId",  glamLock.getAccessPointId());
					queryResetAssetDevice.executeUpdate();
					
					s.update(glamAsset);
					Lock lock = conv.toAPIInstance(glamLock);
					result.setResult(lock);
				}
				
			}
			s.getTransaction().commit();
		}catch (HibernateException ex){
			logger.error("Update from asset failed: " + ex );
			if (s != null && s.getTransaction() != null &&
					s.getTransaction().isActive())
				s.getTransaction().rollback();
			result.setResult(null);
			throw ex;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		
		return result;
	}
	
	
	/**
	 * Logs and publishes a complete-replacement event for newLock in the caller's session and
	 * transaction, creating the notification row first if it is missing. Key details come from the
	 * newest event already logged for the new lock; without any, the keyholder falls back to the
	 * new lock's last accessor and then the old lock's. Hibernate errors propagate to the caller.
	 */
	public void logCompleteReplacement(Session s, GlamAccessPoint newLock, GlamAccessPoint replacementLock, IMessageService messageService)
	throws HibernateException
	{
		GlamNotification notification = (GlamNotification)s.createCriteria(GlamNotification.class)
	    .add(Expression.eq("notificationId", EVENT_COMPLETE_LOCK_REPLACED))
	    .uniqueResult();
		
		if(notification == null)
		{
			if (logger.isDebugEnabled())
				logger.debug("Notification did not exist...creating it.");
			notification = new GlamNotification(EVENT_COMPLETE_LOCK_REPLACED);
			notification.setNotificationDesc("Complete lock replaced.");
			s.save(notification);
		}
		// The newest event of the new lock by keyLogTime supplies the keyholder, key id and key
		// serial.
		List<GlamAccessPointLog> lastLogs = (List<GlamAccessPointLog>)s.createCriteria(GlamAccessPointLog.class)
		    .add(Expression.eq("accessPointId", newLock.getAccessPointId()))
		    .addOrder(Order.desc("keyLogTime"))
		    .setMaxResults(1)
		    .list();
		// The event id comes from generateGUID and the time is the current time in seconds.
		GlamAccessPointLog apLog = new GlamAccessPointLog(generateGUID());
		apLog.setAccessPointId(newLock.getAccessPointId());
		apLog.setLockRfId(newLock.getAccessPointRfId());
		apLog.setApLogLocation(newLock.getAccessPointLocation());
		apLog.setLogNotificationId(notification);
		apLog.setKeyLogTime((int)(Calendar.getInstance().getTimeInMillis()/1000));
		if (lastLogs != null && lastLogs.size() > 0)
		{
			GlamAccessPointLog lastLog = lastLogs.get(0);
			apLog.setKeyholderId(lastLog.getKeyholderId());
			apLog.setAccessObjectId(lastLog.getAccessObjectId());
			apLog.setAccessObjectSerialNo(lastLog.getAccessObjectSerialNo());
		}
		else
		{
			if (newLock.getApLastAccessedBy() != null)
				apLog.setKeyholderId(newLock.getApLastAccessedBy());
			else
				apLog.setKeyholderId(replacementLock.getApLastAccessedBy());
		}
		s.save(apLog);
		if (messageService != null)
		{
			messageService.publish(new IMessageService.GlamEventMessage(apLog));
		}
	}
	
	/**
	 * Checks whether a key's report clears pending replacements. When the report is newer than the
	 * lock's last status change and its serial and RF id both equal the lock's current values,
	 * both candidates are cleared and both action handlers are told. Whenever lock and key are
	 * found, the log time is then set to the lock's last status change, 0 when none. Example: no
	 * status change and a matching report at 500 clear the candidates and set the log time to 0.
	 */
	public ServiceErrorList checkReplacement(String lockId, DEventLogStaticLock log)
	{
		if (logger.isDebugEnabled())
			logger.debug("checkReplacement starting...");
    	ServiceErrorList errors = new ServiceErrorList();
    	Session s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			LockDao daoLock = new LockDao();
			GlamAccessPoint glamLock = daoLock.findLockById(lockId, s);
			if (glamLock == null)
			{
				logger.error("Unable to indicate possible lock replacement, lock not found.");
				errors.add(new EntityNotFoundError("lock"));
			}
			else
			{
				KeyDao daoKey = new KeyDao();
				GlamAccessObjectKey key = null;
				if (GeneralUtils.isNotNullOrEmpty(log.getKeyId()))
					key = daoKey.findKeyById(log.getKeyId(), s);
				else
					key = daoKey.findKeyBySerial(log.getKeySerialNo(), s);
				if (key == null)
				{
					logger.error("Unable to locate key reporting replacement.");
					errors.add(new EntityNotFoundError("key"));
				}
				else
				{
					int lastUpdated = (glamLock.getAccessPointLastStatusChange() == null? 0 : glamLock.getAccessPointLastStatusChange());
					if (log.getLoggedTime() > lastUpdated)
					{
						if (glamLock.getAccessPointSerialNo() == log.getLockSerialNo()  && glamLock.getAccessPointRfId() == log.getLockRfId())
						{
							glamLock.setAccessPointReplacementRf(null);
							glamLock.setAccessPointReplacementSerialNo(null);
							daoLock.update(glamLock, s);
							//link to latest action as well.
							ActionLogDao daoActionLog = new ActionLogDao();
							daoActionLog.lockReplacementHandled(glamLock, lockId, s);
							daoActionLog.latchReplacementHandled(glamLock, lockId, s);
						}
						log.setLoggedTime(lastUpdated);
					}
					else
					{
						log.setLoggedTime((glamLock.getAccessPointLastStatusChange() == null? 0 : glamLock.getAccessPointLastStatusChange()));
					}
					
				}
			}
			s.getTransaction().commit();
		}catch (HibernateException ex){
			logger.error("Could not reset possible replacements on this lock. " + ex );
			if (s != null && s.getTransaction() != null &&
					s.getTransaction().isActive())
				s.getTransaction().rollback();
			throw ex;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		
		return errors;
		
	}
	
	/**
	 * Latch counterpart of possibleLockReplacement: a newer report stores the reported RF id as
	 * candidate and the key serial in apKeyReplacedLatch, a stale one takes the lock's last status
	 * change time, and one EVENT_KEY_LATCH_MISMATCH event per key, time and notification is logged
	 * and published.
	 */
	public ServiceErrorList possibleLatchReplacement(String lockId, DEventLogStaticLock log, IMessageService messageService)
	{
		if (logger.isDebugEnabled())
			logger.debug("possibleLockReplacement starting...");
    	ServiceErrorList errors = new ServiceErrorList();
    	Session s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			LockDao daoLock = new LockDao();
			GlamAccessPoint glamLock = daoLock.findLockById(lockId, s);
			if (glamLock == null)
			{
				logger.error("Unable to indicate possible lock replacement, lock not found.");
				errors.add(new EntityNotFoundError("lock"));
			}
			else
			{
				KeyDao daoKey = new KeyDao();
				GlamAccessObjectKey key = null;
				if (GeneralUtils.isNotNullOrEmpty(log.getKeyId()))
					key = daoKey.findKeyById(log.getKeyId(), s);
				else
					key = daoKey.findKeyBySerial(log.getKeySerialNo(), s);
				if (key == null)
				{
					logger.error("Unable to locate key reporting replacement.");
					errors.add(new EntityNotFoundError("key"));
				}
				else
				{
					// Example: last change 1000 and a report at 1200 record the candidate; a
					// report at 1000 is not newer and is treated as stale.
					int lastUpdated = (glamLock.getAccessPointLastStatusChange() == null? 0 : glamLock.getAccessPointLastStatusChange());
					if (logger.isDebugEnabled())
						logger.debug("Latch replacement, lock last updated: " + lastUpdated + " event time: " + log.getLoggedTime());
					if (log.getLoggedTime() > lastUpdated)
					{
						glamLock.setAccessPointReplacementRf(log.getLockRfId());
						glamLock.setApKeyReplacedLatch(log.getKeySerialNo());
						daoLock.update(glamLock, s);
						//link to latest action as well.
						ActionLogDao daoActionLog = new ActionLogDao();
						daoActionLog.possibleLatchReplacement(glamLock, null, s);
					}
					else
					{
						if (logger.isDebugEnabled())
							logger.debug("Latch replacement is in the past.");
						log.setLoggedTime((glamLock.getAccessPointLastStatusChange() == null? 0 : glamLock.getAccessPointLastStatusChange()));
					}
					//check if still need to log event.
					NotificationDao daoNotify = new NotificationDao();
					GlamNotification glamNotification = daoNotify.findNotificationById(EVENT_KEY_LATCH_MISMATCH, s);
					if (glamNotification != null)
					{
						EventLogStaticLockDao daoEventLog = new EventLogStaticLockDao();
						GlamAccessPointLog glamLog = new GlamAccessPointLog();
						glamLog.setLogNotificationId(glamNotification);
						glamLog.setAccessObjectId(key.getAccessObjectId());
						glamLog.setKeyLogTime(log.getLoggedTime());
						Criterion crit = Expression.conjunction()
                                .add(Expression.eq("accessObjectId", key.getAccessObjectId()))
								.add(Expression.eq("keyLogTime", log.getLoggedTime() ))
								.add(Expression.eq("logNotificationId.notificationId", glamNotification.getNotificationId()));
						GlamAccessPointLog existingLog = (GlamAccessPointLog)s.createCriteria(GlamAccessPointLog.class)
								.add(crit)
							    .uniqueResult();
						if (existingLog == null)
						{
							glamLog.setKeyholderId(key.getUserId());
							glamLog.setAccessPointId(glamLock.getAccessPointId());
							// The event shows the lock's current serial and the candidate RF id
							// when set, the mirror of the serial path, which shows the candidate
							// serial.
							glamLog.setAccessObjectSerialNo(glamLock.getAccessPointSerialNo());
							if (glamLock.getAccessPointReplacementRf() != null)
								glamLog.setLockRfId(glamLock.getAccessPointReplacementRf());
							else
								glamLog.setLockRfId(glamLock.getAccessPointRfId());
							daoEventLog.add(glamLog, s);
							if (messageService != null)
							{
								messageService.publish(new IMessageService.GlamEventMessage(glamLog));
							}
						}
					}
					
				}
			}
			s.getTransaction().commit();
		}catch (HibernateException ex){
			logger.error("Get keys caused error: " + ex );
			if (s != null && s.getTransaction() != null &&
					s.getTransaction().isActive())
				s.getTransaction().rollback();
			throw ex;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		
		return errors;
	}
	
	/**
	 * Applies a proxy's location for the lock when its time is not older than the lock's last
	 * status change; ties are accepted here, whereas the replacement methods need a strictly newer
	 * time. The DLock is updated in place with the status change time that wins. A missing lock is
	 * an error; Hibernate errors are rethrown after rollback.
	 */
	public ServiceErrorList updateLocation(DLock lock, int timeUpdated)
	{
		if (logger.isDebugEnabled())
			logger.debug("checkReplacement starting...");
    	ServiceErrorList errors = new ServiceErrorList();
    	Session s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			LockDao daoLock = new LockDao();
			GlamAccessPoint glamLock = daoLock.findLockById(lock.getLockId(), s);
			if (glamLock == null)
			{
				logger.error("Unable to indicate possible lock replacement, lock not found.");
				errors.add(new EntityNotFoundError("lock"));
			}
			else
			{
				int lastUpdated = (glamLock.getAccessPointLastStatusChange() == null? 0 : glamLock.getAccessPointLastStatusChange());
				if (timeUpdated >= lastUpdated)
				{
					// JTS coordinates take x then y, so longitude goes first.
					Coordinate coor = new Coordinate(lock.getLockLongitude(),lock.getLockLatitude());
					glamLock.setAccessPointLocation(new GeometryFactory().createPoint(coor));
					// Storing the time makes later, older updates lose. Example: server at 1000
					// and an update at 990 leave the lock as is and hand back 1000.
					glamLock.setAccessPointLastStatusChange(timeUpdated);
					daoLock.update(glamLock, s);
					lock.setLastStatusChange(timeUpdated);
				}
				else
				{
					//send server side updated to proxy.
					lock.setLastStatusChange(lastUpdated);
				}
			}
			s.getTransaction().commit();
		}catch (HibernateException ex){
			logger.error("Get keys caused error: " + ex );
			if (s != null && s.getTransaction() != null &&
					s.getTransaction().isActive())
				s.getTransaction().rollback();
			throw ex;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		
		return errors;
	}
	
	/**
	 * Stores a lock's firmware version, as updateLocation does, only if timeUpdated is at least the
	 * last change time.
	 */
	public ServiceErrorList updateFirmwareVersion(String lockId, String version, int timeUpdated, String userId)
	{
		ServiceErrorList errors = new ServiceErrorList();
		Session s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			GlamAccessPoint glamLock = findLockById(lockId, s);
			// No error is reported when the version is stale; the lock is left alone.
			if (glamLock == null)
				errors.add(new EntityNotFoundError("lock"));
			else if (timeUpdated >= (glamLock.getAccessPointLastStatusChange() == null ? 0 : glamLock.getAccessPointLastStatusChange()))
			{
				glamLock.setFirmwareVersion(version);
				glamLock.setAccessPointLastStatusChange(timeUpdated);
				// updateWithHistory also stamps the user and adds an UPDATED history row in this
				// transaction.
				updateWithHistory(s, glamLock, userId);
			}
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive())
				s.getTransaction().rollback();
			throw ex;
		} finally {
			if (s != null)
				s.close();
		}
		return errors;
	}
	
	/**
	 * One page of the locks (not deleted) that have no private key yet.
	 */
	public CenterResult<DLock> findPlainLocks(int offset, int limit)
	{
		CenterResult<DLock> result = new CenterResult<DLock>();
		Session s = null;
		try
		{
			s = sessionFactory.openSession();
			// There is no catch here, so a Hibernate error reaches the caller; the session is
			// still closed.
			List<?> locks = s.createCriteria(GlamAccessPoint.class)
					.add(Expression.isNull("privateKey"))
					.add(or(Expression.isNull("isDeleted"), Expression.eq("isDeleted", false)))
					.addOrder(Order.asc("accessPointId"))
					.setFirstResult(offset).setMaxResults(limit).list();
			for (Object lock : locks)
				result.getList().add(new ConvertDLock().toAPI((GlamAccessPoint) lock));
		} finally {
			if (s != null)
				s.close();
		}
		return result;
	}
	
	/**
	 * Stores the private key of each listed lock that has none yet.
	 * @return the number of locks updated
	 */
	public Integer updatePlain(List<VerifiedCommissionUpdate> items)
	{
		int count = 0;
		Session s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			for (VerifiedCommissionUpdate item : items) {
				GlamAccessPoint glamLock = findLockById(item.getLockId(), s);
				// Only locks without a key are changed, so a lock id listed twice is stored and
				// counted once: the second lookup returns the same session entity, which by then
				// has a key. Example: [A, A, B] with no keys gives 2; unknown ids are skipped.
				if (glamLock != null && glamLock.getPrivateKey() == null) {
					// getBytes uses the platform default charset.
					glamLock.setPrivateKey(item.getPrivateKey().getBytes());
					update(glamLock, s);
					count++;
				}
			}
			// One transaction covers the whole list, so any Hibernate error rolls back every key
			// and is rethrown.
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive())
				s.getTransaction().rollback();
			throw ex;
		} finally {
			if (s != null)
				s.close();
		}
		return count;
	}
	
    /**
     * Pairs an optional result with a ServiceErrorList created in the constructor, so getErrors is
     * not null unless setErrors is given null. Methods here fill errors for missing or invalid
     * entities and leave the result null in those cases. As a non-static inner class, code outside
     * LockDao needs a LockDao instance to create one.
     */
    public class DaoResult<T>
    {

		public ServiceErrorList getErrors() {
			return m_Errors;
		}

		public void setErrors(ServiceErrorList m_Errors) {
			this.m_Errors = m_Errors;
		}

		public T getResult() {
			return m_Result;
		}

		public void setResult(T m_Result) {
			this.m_Result = m_Result;
		}
		private T m_Result;
		private ServiceErrorList m_Errors;
		
		public DaoResult()
		{
			m_Errors = new ServiceErrorList();
		}
    }
    
    /**
     * Fills a discovered lock from a lid record and deletes the lid in the same transaction.
     * Description and comment always come from the lid, location only when the lock has none.
     * Fails with a "lock" or "lid" error when either is missing, NON_DISCOVERED when the lock is
     * not DISCOVERED, and a uniqueness error on "description" when a lock already uses the lid's
     * description.
     */
    public DaoResult<Lock> updateLockFromLid(String lockId, int lidId)
	{
		if (logger.isDebugEnabled())
			logger.debug("checkReplacement starting...");
    	DaoResult<Lock> result = new DaoResult<Lock>();
    	ServiceErrorList errors = result.getErrors();
    	Session s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			LockDao daoLock = new LockDao();
			
			GlamAccessPoint glamLock = daoLock.findLockById(lockId, s);
			if (glamLock == null)
			{
				logger.error("Unable to indicate possible lock replacement, lock not found.");
				errors.add(new EntityNotFoundError("lock"));
			}
			else
			{
				if (glamLock.getAccessPointComStatus() != Lock.eLockCommissionState.DISCOVERED)
				{
					errors.add(new InvalidOperationError("NON_DISCOVERED", "Only update 'Discovered' locks."));
					return result;
				}
				
				LidDao daoLid = new LidDao();
				GlamLidTrack glamLid = daoLid.findById(lidId, s);
				
				if (glamLid == null)
				{
					logger.error("Unable to update from lock from lid as lid cannot be found.");
					errors.add(new EntityNotFoundError("lid"));
				}
				else{
					
					// lockExistWithDesc checks every lock, deleted ones and this one included.
					boolean otherWithDesc = daoLock.lockExistWithDesc(glamLid.getLidDescription(), s);
					if (otherWithDesc){
						logger.error("Unable to update from lock from lid as lid cannot be found.");
						UniquenessError err = new UniquenessError();
						err.setFieldName("description");
						errors.add(err);
					}
					else{
						glamLock.setAccessPointDescription(glamLid.getLidDescription());
						glamLock.setAccessPointComment(glamLid.getLidComment());
						if (glamLock.getAccessPointLocation() == null){
							glamLock.setAccessPointLocation(glamLid.getLidLocation());
						}
						glamLock.setLastChangedBy(SecurityUtils.getUserId());
						glamLock.setLastChangedOn(Calendar.getInstance().getTime());
						daoLock.update(glamLock, s);
						// The lid is removed only after the lock is updated, in the same
						// transaction.
						s.delete(glamLid);
						result.setResult(new ConverterLock().toAPIInstance(glamLock));
					}
				}
					
			}
			
			s.getTransaction().commit();
		}catch (HibernateException ex){
			logger.error("Get keys caused error: " + ex );
			if (s != null && s.getTransaction() != null &&
					s.getTransaction().isActive())
				s.getTransaction().rollback();
			throw ex;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		
		return result;
	}
	
	/**
	 * Own-session wrapper: a Hibernate error is logged and rolled back and false is returned
	 * instead of an exception.
	 */
	public boolean updateLockSafeState(GlamAccessPoint ap, Lock.eLockSafeState safeStatus)
			throws HibernateException {
		boolean success = false;
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			success = updateLockSafeState(ap, safeStatus, s);
			s.getTransaction().commit();

		} catch (HibernateException ex) {
			logger.error("Could not update lock unsafe status. " + ex);
			if (s != null && s.getTransaction() != null
					&& s.getTransaction().isActive())
				s.getTransaction().rollback();
			return success;
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return success;
	}
	
	/**
	 * Writes the safe state with a bulk HQL update by id, stored as safeStatus.value(). ap itself
	 * is not changed, and loaded copies of the lock keep the old state. Errors are rethrown for
	 * the caller's transaction.
	 */
	public boolean updateLockSafeState(GlamAccessPoint ap, Lock.eLockSafeState safeStatus, Session s)
			throws HibernateException {
		boolean success = false;
		try {
			Query q = s
					.createQuery("UPDATE GlamAccessPoint SET accessPointSafeStatus = :accessPointSafeStatus " +
							"WHERE accessPointId = :accessPointId");
			q.setString("accessPointSafeStatus", safeStatus.value());
			q.setString("accessPointId", ap.getAccessPointId());
			q.executeUpdate();
			success = true;
			
		} catch (HibernateException ex) {
			logger.error("updateLockSafeState - Could not update lock safe status." + ex);
			throw ex;
		}
		return success;
	}
	
	/**
	 * Writes the GlamAccessPointUser entity in its own transaction and returns true; errors are
	 * rolled back and rethrown, so false is never returned.
	 */
	public boolean update(GlamAccessPointUser apUser)
			throws HibernateException {
		boolean success = false;
		if (logger.isDebugEnabled())
			logger.debug("Updating user access point allowable properties.");
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			s.update(apUser);
			s.getTransaction().commit();
			
			success = true;
			
		} catch (HibernateException ex) 
		{
			logger.error("Could not update user editable properties on lock. " + ex);
			if (s != null && s.getTransaction() != null)
				s.getTransaction().rollback();
			throw ex;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		return success;
	}
	
	/**
	 * Saves the user-editable record and sets the lock's commission state to UNCOMMISSIONED in one
	 * transaction. The state is bound with name(), while the safe and share updates use value().
	 */
	public boolean validate(GlamAccessPointUser apUser)
			throws HibernateException {
		boolean success = false;
		if (logger.isDebugEnabled())
			logger.debug("Validating user access point.");
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			s.update(apUser);
			Query q = s
					.createQuery("UPDATE GlamAccessPoint SET accessPointComStatus = :accessPointComStatus " +
							"WHERE accessPointId = :accessPointId");
			q.setString("accessPointComStatus", Lock.eLockCommissionState.UNCOMMISSIONED.name());
			q.setString("accessPointId", apUser.getAccessPointId());
			q.executeUpdate();
			s.getTransaction().commit();
			
			success = true;
			
		} catch (HibernateException ex) 
		{
			logger.error("Could not validate user editable lock. " + ex);
			if (s != null && s.getTransaction() != null)
				s.getTransaction().rollback();
			throw ex;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		return success;
	}
	
	/**
	 * Own-session wrapper like updateLockSafeState: errors give false, not an exception.
	 */
	public boolean updateLockShareState(GlamAccessPoint ap, IShareLockEnums.eLockShareStatus shareStatus)
			throws HibernateException {
		boolean success = false;
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			success = updateLockShareState(ap, shareStatus, s);
			s.getTransaction().commit();

		} catch (HibernateException ex) {
			logger.error("Could not update lock share status. " + ex);
			if (s != null && s.getTransaction() != null
					&& s.getTransaction().isActive())
				s.getTransaction().rollback();
			return success;
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return success;
	}

	/**
	 * Bulk HQL update of lockShareStatus by id using shareStatus.value(); ap is not changed and
	 * errors are rethrown.
	 */
	public boolean updateLockShareState(GlamAccessPoint ap, IShareLockEnums.eLockShareStatus shareStatus, Session s)
			throws HibernateException {
		boolean success = false;
		try {
			Query q = s
					.createQuery("UPDATE GlamAccessPoint SET lockShareStatus = :lockShareStatus " +
							"WHERE accessPointId = :accessPointId");
			q.setString("lockShareStatus", shareStatus.value());
			q.setString("accessPointId", ap.getAccessPointId());
			q.executeUpdate();
			success = true;
			
		} catch (HibernateException ex) {
			logger.error("updateLockSafeState - Could not update lock safe status." + ex);
			throw ex;
		}
		return success;
	}
	
	/**
	 * Own-session wrapper; returns null when the lock does not exist or the work failed and was
	 * rolled back.
	 */
	public GlamAccessPoint findAndSuspendLockById(String id, boolean suspend)
	{
		Session s = null;
		GlamAccessPoint lock = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			lock = findAndSuspendLockById(id, suspend,s);
			s.getTransaction().commit();

		} catch (HibernateException ex) {
			logger.error("Could not suspend lock. " + ex);
			if (s != null && s.getTransaction() != null
					&& s.getTransaction().isActive())
				s.getTransaction().rollback();
			return lock;
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return lock;
	}
	
	/**
	 * Puts the lock in or out of lockdown only when its flag differs from suspend, so repeated
	 * calls add no history. The change is written through the GlamAccessPointUser built by
	 * ConverterLock, with an UPDATED history row. The lock is returned either way, or null when
	 * not found.
	 */
	public GlamAccessPoint findAndSuspendLockById(String id, boolean suspend, Session s)
	{
		Criterion c = Expression.eq("accessPointId", id);
		GlamAccessPoint lock = null;

		try {
			lock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class).add(c).uniqueResult();
			ConverterLock conv = new ConverterLock();
			if (lock != null && lock.isInLockdown() != suspend) {
				lock.setInLockdown(suspend);
				String lastId = SecurityUtils.getUserId();
				lock.setLastChangedBy(lastId);
				lock.setLastChangedOn(Calendar.getInstance().getTime());
				GlamAccessPointUser apUser = conv.updateUserLockFromDBOIntance(lock);
				s.update(apUser);
				DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
				GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(lock, lastId);
				hisAp.setHisAction("UPDATED");
				daoHisAp.add(hisAp, s);
			}
		} catch (HibernateException ex) {
			logger.error("findAndSuspendLockById - Could not find and suspend lock. " + ex);
			throw ex;
		}
		
		return lock;
	}
	
	/**
	 * Filter for GlamObjholderUnsafePoint queries by object holder id and lock ids; null when both
	 * are empty.
	 */
	public Criterion buildFilterUnsafe(String objHolderId, String lockId) {
		Criterion filter = null;

		if (objHolderId != null && !objHolderId.isEmpty()) {
			filter = and(filter, Expression.eq("glamObjholder.usrId", objHolderId));
		}
		if (lockId != null && !lockId.isEmpty()) {
			String[] ids = FilterUtils.getStringIdRange(lockId);
			filter = and(filter, Expression.in("glamAccessPoint.accessPointId", ids));
		}

		return filter;
	}

	/**
	 * Filter on the "oh" alias, which getUnsafeCount and getUnsafeLocks create over glamObjholder
	 * when this is passed as critObjHolder. Each field is a LIKE with '*' as wildcard: "Sm*" in
	 * lastName matches "Smith".
	 */
	public Criterion buildFilterObjHolder(String firstName, String lastName, String cellNo, String workNo, String employeeId) {
	
		Criterion filter = null;
		
		if (firstName != null && !firstName.isEmpty()) {
			firstName = firstName.replace('*', '%');
			filter = and(filter, Expression.like("oh.usrFirstname", firstName));
		}
		if (lastName != null && !lastName.isEmpty()) {
			lastName = lastName.replace('*', '%');
			filter = and(filter, Expression.like("oh.usrLastname", lastName));
		}
		if (cellNo != null && !cellNo.isEmpty()) {
			cellNo = cellNo.replace('*', '%');
			filter = and(filter, Expression.like("oh.usrContactCellNo", cellNo));
		}
		if (workNo != null && !workNo.isEmpty()) {
			workNo = workNo.replace('*', '%');
			filter = and(filter, Expression.like("oh.usrContactWorkNo", workNo));
		}
		if (employeeId != null && !employeeId.isEmpty()) {
			employeeId = employeeId.replace('*', '%');
			filter = and(filter, Expression.like("oh.usrEmployeeNo", employeeId));
		}
		
		return filter;
	}
	
	
	/**
	 * Filter on the "ap" alias over glamAccessPoint, for the critAp argument; the description uses
	 * '*' as wildcard.
	 */
	public Criterion buildFilterAp(String desc, String state) {
	
		Criterion filter = null;
		
		if (desc != null && !desc.isEmpty()) {
			desc = desc.replace('*', '%');
			filter = and(filter, Expression.like("ap.accessPointDescription", desc));
		}
		
		return filter;
	}

	/**
	 * Counts object holder and lock pairs matching the filters, with the optional "oh" and "ap"
	 * joins; errors are logged and give 0.
	 */
	public int getUnsafeCount(Criterion filter, Criterion critObjHolder, Criterion critAp ) {
		int count = 0;
		Session s = null;
		try {
			s = sessionFactory.openSession();
			Number num = null;
			Criteria mainCrit = s.createCriteria(GlamObjholderUnsafePoint.class);
			if (filter != null)
				mainCrit.add(filter);
			if(critObjHolder != null){
				mainCrit.createAlias("glamObjholder", "oh", Criteria.LEFT_JOIN).add(critObjHolder);
			}
			if(critAp != null){
				mainCrit.createAlias("glamAccessPoint", "ap", Criteria.LEFT_JOIN).add(critAp);
			}
			ProjectionList projections = Projections.projectionList();
			projections.add(Projections.rowCount());
			num = (Number) mainCrit.setProjection(projections).uniqueResult();

			if (num != null)
				count = num.intValue();

		} catch (HibernateException ex) {
			logger.error("DAO getCount error: " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}

		return count;
	}

	/**
	 * Pages over object holder and lock pairs with the given order and joins; errors are logged
	 * and the list stays empty.
	 */
	public List<GlamObjholderUnsafePoint> getUnsafeLocks(int limit, int offset, Order order, Criterion filter, Criterion critObjHolder, Criterion critAp) {
		if (logger.isDebugEnabled())
			logger.debug("Getting locks...");

		Session s = null;
		List<GlamObjholderUnsafePoint> fixedLocks = new ArrayList<GlamObjholderUnsafePoint>();

		try {
			s = sessionFactory.openSession();
			Criteria mainCrit = s.createCriteria(GlamObjholderUnsafePoint.class);
			if (filter != null)
				mainCrit.add(filter);
			if(critObjHolder != null){
				mainCrit.createAlias("glamObjholder", "oh", Criteria.LEFT_JOIN).add(critObjHolder);
			}
			if(critAp != null){
				mainCrit.createAlias("glamAccessPoint", "ap", Criteria.LEFT_JOIN).add(critAp);
			}
			boolean useDistinct = false;
			
			if (useDistinct) {
				mainCrit.setProjection(Projections.distinct(Projections.id()));
				List<String> lockIds = mainCrit.setMaxResults(limit).setFirstResult(offset).addOrder(order).list();
				if (lockIds.size() > 0) {
					Criteria crit = s.createCriteria(GlamAccessPoint.class);
					fixedLocks = (List<GlamObjholderUnsafePoint>) crit.add(Expression.in("accessPointId", lockIds)).list();
				}
			} else {
				fixedLocks = (List<GlamObjholderUnsafePoint>) mainCrit.setMaxResults(limit).setFirstResult(offset).addOrder(order).list();
			}
			if (logger.isDebugEnabled())
				logger.debug("Number of unsafe locks: " + fixedLocks.size());
		} catch (HibernateException ex) {
			logger.error("Get unsafe locks caused error: " + ex);
		} finally {
			if (s != null) {
				s.close();
			}
		}

		return fixedLocks;
	}
	
	/**
	 * Clears a lock's unsafe state: unsafe actions are cleared, SAFE is set with a CLEARED_UNSAFE
	 * history row, and for each object holder and lock pair the newest unsafe-alert events are
	 * deleted. Returns the lock, or null when it does not exist or a Hibernate error rolled the
	 * work back.
	 */
	public GlamAccessPoint invalidateUnsafeLock(String lockId, boolean allowActivation, boolean strictUnsafe) {
		GlamAccessPoint ap = null;
		if (logger.isDebugEnabled())
			logger.debug("Invalidate lock unsafe status...");
		Session s = null;
		try {
			ActionLogDao daoActionLog = new ActionLogDao();
			s = sessionFactory.openSession();
			s.beginTransaction();
			//check if access point exists
			ap = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
					.add(Expression.eq("accessPointId", lockId)).uniqueResult();
			if (ap == null){
				return ap;
			}
			if (logger.isDebugEnabled())
				logger.debug("Valid access point found...");
			
			// Pairs are found by the lock id held in their composite key.
			Criteria critUnsafeKeyholders = s.createCriteria(GlamObjholderUnsafePoint.class)
					.add(Expression.eq("glamObjholderUnsafePointPK.hupAccesPointId", lockId));
			
			List<GlamObjholderUnsafePoint> unsafePoints = critUnsafeKeyholders.list();
			// The block runs for an empty list too, so a lock with no pairs still has its actions
			// cleared and a history row written.
			if(unsafePoints != null){
				if (logger.isDebugEnabled())
					logger.debug("Unsafe object holder - access point pairs found.");
				
				daoActionLog.clearUnsafeLockAction(ap, allowActivation, s);
				
				String userId = SecurityUtils.getUserId();
				ap.setLastChangedBy(userId);
				ap.setLastChangedOn(Calendar.getInstance().getTime());
				ap.setAccessPointSafeStatus(Lock.eLockSafeState.SAFE);
				
				// strictUnsafe also writes SAFE and the change stamp directly with a bulk update
				// by id.
				if (strictUnsafe){
					Query updateSafeStatus = s
							.createQuery("UPDATE GlamAccessPoint SET accessPointSafeStatus = 'SAFE', " +
									"lastChangedBy = :lastChangedBy, lastChangedOn = :lastChangedOn " +
									"WHERE accessPointId = :accessPointId");
					updateSafeStatus.setString("lastChangedBy", userId);
					updateSafeStatus.setDate("lastChangedOn", Calendar.getInstance().getTime());
					updateSafeStatus.setString("accessPointId", ap.getAccessPointId());
					updateSafeStatus.executeUpdate();
				}
				
				DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
				GlamHisAccessPoint hisAccessPoint = daoHisAp.fromAccessPoint(ap, userId);
				hisAccessPoint.setHisAction("CLEARED_UNSAFE");
				s.save(hisAccessPoint);
				
				// For each pair only events at the newest alert time are removed. Example: alerts
				// at 100, 250 and 250 delete both at 250 and keep 100.
				for(GlamObjholderUnsafePoint unsafePoint : unsafePoints){
					if (logger.isDebugEnabled())
						logger.debug("Finding unsafe log entry logged against keyholder: " + unsafePoint.getGlamObjholderUnsafePointPK().getHupUserId());
					Criterion filter = Expression.conjunction()
                            .add(Expression.eq("keyholderId", unsafePoint.getGlamObjholderUnsafePointPK().getHupUserId()))
							.add(Expression.eq("accessPointId", unsafePoint.getGlamObjholderUnsafePointPK().getHupAccesPointId()))
							.add(Expression.eq("logNotificationId.notificationId", DaoMailingList.UNSAFE_EMAIL_EVENT_ID));//unsafe lock alert
					Criteria critUnsafeLog = s.createCriteria(GlamAccessPointLog.class)
							.add(filter)
							.setProjection(Projections.max("keyLogTime"));
					
					// max gives null when the pair has no unsafe alert, and nothing is deleted for
					// that pair.
					Integer time = (Integer)critUnsafeLog.uniqueResult();
					
					if(time != null)
					{
						if (logger.isDebugEnabled())
							logger.debug("Most recent event for the pair: " + time );
						Criterion logFilter = Expression.conjunction()
                                .add(Expression.eq("keyholderId", unsafePoint.getGlamObjholderUnsafePointPK().getHupUserId()))
								.add(Expression.eq("accessPointId", unsafePoint.getGlamObjholderUnsafePointPK().getHupAccesPointId()))
								.add(Expression.eq("keyLogTime", time))
								.add(Expression.eq("logNotificationId.notificationId", DaoMailingList.UNSAFE_EMAIL_EVENT_ID));//unsafe lock alert
						Criteria critUnsafeLogs = s.createCriteria(GlamAccessPointLog.class)
								.add(logFilter);
						List<GlamAccessPointLog> unsafeLogs = critUnsafeLogs.list();
						if(unsafeLogs != null)
						{
							for(GlamAccessPointLog unsafeLog : unsafeLogs)
							{
								if (logger.isDebugEnabled())
								{
									logger.debug("Log found: " + unsafeLog.getAccessObjectId() + " " + unsafeLog.getAccessPointId());
									logger.debug("Access object ID: " + unsafeLog.getAccessObjectId() + "  Access point ID: " + unsafeLog.getAccessPointId() + "  Time: " + unsafeLog.getKeyLogTime());
								}
								//logs have no isDeleted flag, so the entry is removed outright.
								s.delete(unsafeLog);
							}
						}
						// Flush and clear after each pair send the deletes and empty the session;
						// entities loaded earlier, ap included, are detached afterwards.
						s.flush();
						s.clear();
					}
				}
				
				s.flush();
				s.clear();
			}
			
			s.getTransaction().commit();
			
		} catch (HibernateException ex) 
		{
			logger.error("Get unsafe locks caused error: " + ex );
			if (s != null && s.getTransaction() != null &&
					s.getTransaction().isActive()){
				s.getTransaction().rollback();
			}
			ap = null;
		}
		finally
		{
			if (s != null)
				s.close();
		}
		
		return ap;
	}
	
	/**
	 * Own-session wrapper: errors are logged and rolled back, not thrown.
	 */
	public void checkUnsafeLoggedEvents(GlamAccessPoint ap, int evtTime)
	{
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			checkUnsafeLoggedEvents(s, ap, evtTime);
			s.getTransaction().commit();

		} catch (HibernateException ex) {
			logger.error("Could not handle possible incorrect unsafe logged events. " + ex);
			if (s != null && s.getTransaction() != null &&
					s.getTransaction().isActive())
				s.getTransaction().rollback();
			return;
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}
	
	/**
	 * Only for a lock currently UNSAFE, deletes its unsafe-alert events at or after evtTime: with
	 * evtTime 500, alerts at 400, 500 and 650 lose 500 and 650. It flushes and clears the caller's
	 * session, so every entity the caller loaded in it is detached on return.
	 */
	public void checkUnsafeLoggedEvents(Session s, GlamAccessPoint ap, int evtTime) 
	{
		try {
		
			if (ap.getAccessPointSafeStatus() == Lock.eLockSafeState.UNSAFE)
			{
				if (logger.isDebugEnabled())
					logger.debug("Most recent event for the pair: " + evtTime );
				Criterion logFilter = Expression.conjunction()
						.add(Expression.eq("accessPointId", ap.getAccessPointId()))
						.add(Expression.eq("logNotificationId.notificationId", DaoMailingList.UNSAFE_EMAIL_EVENT_ID))//unsafe lock alert
						.add(Expression.ge("keyLogTime", evtTime));
				Criteria critUnsafeLogs = s.createCriteria(GlamAccessPointLog.class)
						.add(logFilter);
				List<GlamAccessPointLog> unsafeLogs = critUnsafeLogs.list();
				if(unsafeLogs != null)
				{
					for(GlamAccessPointLog unsafeLog : unsafeLogs)
					{
						if (logger.isDebugEnabled())
						{
							logger.debug("Wrong unsafe log found: " + unsafeLog.getAccessObjectId() + " " + unsafeLog.getAccessPointId());
							logger.debug("Access object ID: " + unsafeLog.getAccessObjectId() + "  Access point ID: " + unsafeLog.getAccessPointId() + "  Time: " + unsafeLog.getKeyLogTime());
						}
						//logs have no isDeleted flag, so the entry is removed outright.
						s.delete(unsafeLog);
					}
				}
				s.flush();
				s.clear();
			}
					
		} catch (HibernateException ex) 
		{
			throw ex;
		}

	}
	
	/**
	 * Own-session wrapper; errors are logged and give 0.
	 */
	public int getUniqueApDescription(String desc, String apId) {
		if (logger.isDebugEnabled())
			logger.debug("getUserCount");
		int count = 0;
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			count = getUniqueApDescription(s, desc, apId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("DAO getCount error: " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}

		return count;
	}
	
	/**
	 * Counts other locks, excluding apId, with exactly this description after trimming; desc must
	 * not be null. Only rows with isDeleted equal to false count, so a row whose flag is null is
	 * not counted.
	 */
	public int getUniqueApDescription(Session s, String desc, String apId)
	throws HibernateException {
		if (logger.isDebugEnabled())
			logger.debug("getUserCount");
		int count = 0;
		Number num = null;

		Conjunction con = Expression.conjunction();
		con.add(Expression.eq("isDeleted", false));
		con.add(Expression.eq("accessPointDescription", desc.trim()));
		con.add(Expression.ne("accessPointId", apId));
		num = (Number) s.createCriteria(GlamAccessPoint.class)
				.setProjection(Projections.rowCount()).add(con).uniqueResult();

		if (num != null) {
			count = num.intValue();
		}
		return count;
	}
	
	public int getStartUniqueApDescription(GlamAccessPoint dboLock) {
		if (logger.isDebugEnabled())
			logger.debug("getUserCount");
		int count = 0;
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			count = getStartUniqueApDescription(s, dboLock);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("DAO getCount error: " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}

		return count;
	}
	
	/**
	 * Counts other non-deleted locks whose description starts with this lock's trimmed
	 * description: "Gate" counts "Gate", "Gate 2" and "Gateway". A lock with no description
	 * instead gets its RF id as text for a description and the count is 0, so the method changes
	 * dboLock.
	 */
	public int getStartUniqueApDescription(Session s, GlamAccessPoint dboLock)
		throws HibernateException {
		if (logger.isDebugEnabled())
			logger.debug("getStartUniqueApDescription");
		int count = 0;
		Number num = null;
		if (dboLock.getAccessPointDescription() == null){
			dboLock.setAccessPointDescription(Long.toString(dboLock.getAccessPointRfId()));
			return 0; 
		}
		String startDesc = dboLock.getAccessPointDescription().trim() + "%";
		Conjunction con = Expression.conjunction();
		con.add(Expression.eq("isDeleted", false));
		con.add(Expression.like("accessPointDescription", startDesc));
		con.add(Expression.ne("accessPointId", dboLock.getAccessPointId()));
		num = (Number) s.createCriteria(GlamAccessPoint.class)
			.setProjection(Projections.rowCount()).add(con).uniqueResult();

		if (num != null) {
			count = num.intValue();
		}
		return count;
	}
	
	/**
	 * Own-session wrapper: commits and returns the new id; errors are rolled back and rethrown.
	 */
	public String addWithHistory( GlamAccessPoint lock, String userId)
			throws HibernateException {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			String id = addWithHistory(s, lock, userId);
			s.getTransaction().commit();
			return id;
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null)
				s.getTransaction().rollback();
			throw ex;
		} finally {
			if (s != null) 
				s.close();
		}
	}
	
	/**
	 * Stamps the user and time, saves through the inherited add, and records an ADDED history row
	 * in the same session.
	 */
	public String addWithHistory(Session s, GlamAccessPoint lock, String userId) throws HibernateException
	{
		lock.setLastChangedBy(userId);
		lock.setLastChangedOn(Calendar.getInstance().getTime());
		String id = add(lock, s);
		DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
		GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(lock, userId);
		hisAp.setHisAction("ADDED");
		daoHisAp.add(hisAp, s);
		return id;
	}
	
	/**
	 * Same as addWithHistory, but the record is added under the caller's id, which is also
	 * returned.
	 */
	public String addWithIdHistory(Session s, GlamAccessPoint lock, String id, String userId) throws HibernateException
	{
		lock.setLastChangedBy(userId);
		lock.setLastChangedOn(Calendar.getInstance().getTime());
		add(lock, id, s);
		DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
		GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(lock, userId);
		hisAp.setHisAction("ADDED");
		daoHisAp.add(hisAp, s);
		return id;
	}
	
	/**
	 * Own-session wrapper around updateWithHistory(Session, ...): errors are rolled back and
	 * rethrown.
	 */
	public void updateWithHistory( GlamAccessPoint lock, String userId)
		throws HibernateException {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			updateWithHistory(s, lock, userId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null)
				s.getTransaction().rollback();
			throw ex;
		} finally {
			if (s != null) 
				s.close();
		}

	}
	
	/**
	 * Stamps user and time, updates, and records an UPDATED history row, all in the caller's
	 * session.
	 */
	public void updateWithHistory(Session s, GlamAccessPoint lock, String userId) throws HibernateException
	{
		lock.setLastChangedBy(userId);
		lock.setLastChangedOn(Calendar.getInstance().getTime());
		update(lock, s);
		DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
		GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(lock, userId);
		hisAp.setHisAction("UPDATED");
		daoHisAp.add(hisAp, s);
	}
	
	/**
	 * Own-session wrapper around deleteWithHistory(Session, ...): errors are rolled back and
	 * rethrown.
	 */
	public void deleteWithHistory( GlamAccessPoint lock, String userId)
		throws HibernateException {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			deleteWithHistory(s, lock, userId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null)
				s.getTransaction().rollback();
			throw ex;
		} finally {
			if (s != null) 
				s.close();
		}
	}
	
	/**
	 * The history row is built after the delete from the in-memory entity, so it carries the stamp
	 * set here.
	 */
	public void deleteWithHistory(Session s, GlamAccessPoint lock, String userId) throws HibernateException
	{
		lock.setLastChangedBy(userId);
		lock.setLastChangedOn(Calendar.getInstance().getTime());
		delete(lock, s);
		DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
		GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(lock, userId);
		hisAp.setHisAction("DELETED");
		daoHisAp.add(hisAp, s);
		
	}
}
