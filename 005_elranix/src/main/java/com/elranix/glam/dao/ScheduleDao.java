/*
 * Reads and writes transaction schedules through Hibernate; each schedule ties an access point, an
 * object holder and a time-window transaction together under a three-part key. The filter builders
 * return Criterion objects written against the aliases trans, ap, usr, tag and tagAp, so they only
 * work inside getCount and getSchedules, which create those aliases before adding the filters.
 * Suspension updates and single schedule creation each open their own session and Hibernate
 * transaction, while the batch creator works in whatever session it is given. Both write paths add
 * a history row for each schedule they add or change and queue SRM notification logs for
 * stakeholders when the lock is shared. Creation first finds or creates the covering transaction,
 * then saves schedules, flushing and clearing the session every 20 writes in the batch and tag
 * loops.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.Schedule;
import com.elranix.glam.api.Tag;
import com.elranix.glam.api.batch.StaticSchedule;
import com.elranix.glam.api.batch.StaticScheduleFailure;
import com.elranix.glam.api.batch.StaticScheduleResult;
import com.elranix.glam.api.srm.SrmKey;
import com.elranix.glam.api.srm.SrmSchedule;
import com.elranix.glam.api.srm.SrmTransaction;
import com.elranix.glam.converter.ConverterSchedule;
import com.elranix.glam.dbo.GlamAccessObject;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamHisTransaction;
import com.elranix.glam.dbo.GlamHisTransactionSchedule;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmSharedAccessPoint;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessPoint;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTagAccessPoint;
import com.elranix.glam.dbo.GlamTagObjectHolder;
import com.elranix.glam.dbo.GlamTagSchedule;
import com.elranix.glam.dbo.GlamTagSchedulePK;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.dbo.GlamTransactionScheduleOption;
import com.elranix.glam.dbo.GlamTransactionSchedulePK;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.utils.SrmUtils;
import com.elranix.hibernate.ExpressionUtils;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.srm.SrmActionConfirmSchedule;
import com.elranix.sog.srm.SrmActionTransForLockOwner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Subqueries;

/**
 * Typed on GlamTransactionSchedule; sessionFactory, findBy and the two-argument and helper used
 * below are not declared here and come from Dao.
 */
public class ScheduleDao extends Dao<GlamTransactionSchedule> {

	/**
	 * Sort property used when the caller's sort key is empty or unknown; it is the transaction
	 * start time reached through the trans alias.
	 */
	private static final String DEFAULT_ORDER_ON = "trans.transactionDateStart";
	
	private static final Logger logger = Logger.getLogger(ScheduleDao.class);
	
	/**
	 * Maps the sort keys a caller may send to the property path used in the ORDER BY. Both
	 * "transactionDateStart" and "start" resolve to the same path, and the map cannot be changed
	 * after the static block wraps it.
	 */
	private static final Map<String, String> STATIC_SCHED_ORDER_ON;
	static {
		Map<String, String> temp = new HashMap<String, String>();
		temp.put("transactionDateStart", "trans.transactionDateStart");
		temp.put("start", "trans.transactionDateStart");
		STATIC_SCHED_ORDER_ON = Collections.unmodifiableMap(temp);
	}
	
	/**
	 * Page sizes for the batch creator: lock ids and object holder ids are each fetched at most
	 * this many at a time, and a page that comes back full means another page may follow.
	 */
	private static int MAX_RETURN = 1000;
	private static int MAX_RETURN_OH = 1000;
	
	/**
	 * Selects whose tags are loaded or matched. The tagOwner string "ap" maps to LOCK, "oh" maps
	 * to KEYHOLDER, and anything else, including null or empty, stays ALL, meaning both sides.
	 */
	enum eTagOwner {
		ALL,
		LOCK,
		KEYHOLDER
	}
	
	/**
	 * Builds the transaction-window and key filters; each non-null piece is accumulated with the
	 * inherited and helper, so the pieces are all combined by AND. A start/end pair takes
	 * precedence over date, and date is only read when either bound is missing. All times are
	 * epoch seconds compared against trans.transactionDateStart and trans.transactionDateEnd.
	 */
	public Criterion buildFilterTransaction(Integer start, Integer end, Integer date, String lockId, String keyId, String transId) {
		Criterion filter = null;

		if (start != null && end != null) {
			// interval start and end included
			Criterion tds = Expression.between("trans.transactionDateStart", start, end);
			Criterion tde = Expression.between("trans.transactionDateEnd", start, end);
			Criterion td = Expression.or(tds, tde);

			Criterion tdss = Expression.le("trans.transactionDateStart", start);
			Criterion tdes = Expression.ge("trans.transactionDateEnd", end);
			Criterion tdands = Expression.and(tdss, tdes);

			// A transaction overlaps the window when its start or its end falls inside it, or when
			// it covers the whole window. With start=100 and end=200, a transaction spanning
			// 150–300 matches by its start, 50–150 matches by its end, 50–300 matches by covering,
			// and 0–50 matches none of the three.
			Criterion f = Expression.disjunction()
				.add(td)
				.add(tdands);
			
			filter = and(filter, f);
		}
		else if (date != null) {
			// Create a calendar instance representing the date we are looking at
			Date temp = new Date(((long)date)*1000);
			Calendar dummy = Calendar.getInstance();
			Calendar dayStart = Calendar.getInstance();
			// The single date is widened to the whole calendar day in the JVM default time zone.
			// Midnight and 23:59:59 of that day become the window, which on an ordinary day is
			// 86399 seconds wide. The same overlap test as above is then applied.
			dayStart.setTime(temp);
			dayStart.set(Calendar.HOUR_OF_DAY, 0);
			dayStart.set(Calendar.MINUTE, 0);
			dayStart.set(Calendar.SECOND, 0);
			
			Calendar dayEnd = Calendar.getInstance();
			dayEnd.setTime(temp);
			dayEnd.set(Calendar.HOUR_OF_DAY, 23);
			dayEnd.set(Calendar.MINUTE, 59);
			dayEnd.set(Calendar.SECOND, 59);
			
			if (logger.isDebugEnabled()) {
				logger.debug("transDate: " + dayEnd.toString());
			}
			
			// Converts the milliseconds back to epoch seconds to match the integer columns. The
			// int cast keeps the value in range only while the seconds fit in 32 bits.
			int intDayStart = (int)(dayStart.getTime().getTime()/1000);
			int intDayEnd = (int)(dayEnd.getTime().getTime()/1000);
					
			// interval start and end included
			Criterion tds = Expression.between("trans.transactionDateStart", intDayStart, intDayEnd);
			Criterion tde = Expression.between("trans.transactionDateEnd", intDayStart, intDayEnd);
			Criterion td = Expression.or(tds, tde);

			Criterion tdss = Expression.le("trans.transactionDateStart", intDayStart);
			Criterion tdes = Expression.ge("trans.transactionDateEnd", intDayEnd);
			Criterion tdands = Expression.and(tdss, tdes);

			Criterion f = Expression.disjunction()
				.add(td)
				.add(tdands);
			
			filter = and(filter, f);

		}
		// Key filters compare exactly against parts of the composite schedule key. Null or empty
		// strings add nothing, so omitting all three leaves only the time filter, or null if no
		// time was given either.
		if (lockId != null && !lockId.isEmpty()) {
			filter = and(filter, Expression.eq("glamTransactionSchedulePK.accessPointId", lockId));
		}

		if (keyId != null && !keyId.isEmpty()) {
			filter = and(filter, Expression.eq("glamTransactionSchedulePK.accessObjectId", keyId));
		}
		
		if (transId != null && !transId.isEmpty()) {
			filter = and(filter, Expression.eq("glamTransactionSchedulePK.transactionId", transId));
		}
		
		return filter;
	}
	
	/**
	 * Builds the schedule, lock and user filters and returns null when every argument is null or
	 * empty. The ap and usr paths need the aliases created in getCount and getSchedules. Text
	 * filters accept '*' as a wildcard, and list-valued arguments are split by
	 * FilterUtils.getStringIdRange into alternatives that are OR-ed together.
	 */
	public Criterion buildFilterSchedule(String usrId, String lockDesc, String keyBoxNo, String firstName, String lastName, String accessPointType,
			String scheduleConfirmation, String scheduleOperation, String jobCard, String schedFieldA, String schedFieldB, String apState,
			String isOwner, String stakeholderId)
	{
		Criterion filter = null;
		if (lockDesc != null && !lockDesc.isEmpty()) {
			// Turns the caller's '*' wildcard into the SQL LIKE wildcard, so "Front*" matches
			// descriptions beginning with "Front". A value without '*' becomes an exact LIKE
			// match.
			lockDesc = lockDesc.replace('*', '%');
			filter = and(filter, Expression.like("ap.accessPointDescription", lockDesc));
		}
		
		if (accessPointType != null && !accessPointType.isEmpty()) {
			int apType = 0;
			// A type that is not an integer is logged and dropped, leaving the rest of the filter
			// intact instead of failing the query.
			try {
				apType = Integer.parseInt(accessPointType);
				filter = and(filter, Expression.eq("ap.accessPointType", apType));
			}
			catch (NumberFormatException ex) {
				logger.warn("Could not parse lock type to integer.");
			}
		}
		
		if (apState != null && !apState.isEmpty()) {
			Lock.eLockState lockState = Lock.eLockState.OPEN;
			Disjunction dis = null;
			// Each listed state that eLockState.fromValue accepts adds an OR branch. Unrecognised
			// values are logged and skipped, and if none is recognised no state filter is added at
			// all.
			String[] lockStates = FilterUtils.getStringIdRange(apState);
			if (lockStates != null) {
				for (String strLockState : lockStates) {
					try {
						lockState = Lock.eLockState.fromValue(strLockState);
						if (dis == null) {
							dis = Expression.disjunction();
						}
						dis.add(Expression.eq("ap.accessPointStatus", lockState));
					}
					catch (IllegalArgumentException ex) {
						logger.warn("Could not parse lock state...ignoring.");
					}
				}
			}

			if (dis != null) {
				filter = and(filter, dis);
			}
		}

		if (usrId != null && !usrId.isEmpty()) {
			filter = and(filter, Expression.eq("glamTransactionSchedulePK.userId", usrId));
		}
		
		if (firstName != null && !firstName.isEmpty()) {
			firstName = firstName.replace('*', '%');
			filter = and(filter, Expression.like("usr.usrFirstname", firstName));
		}
		
		if (lastName != null && !lastName.isEmpty()) {
			lastName = lastName.replace('*', '%');
			filter = and(filter, Expression.like("usr.usrLastname", lastName));
		}
		
		if (scheduleConfirmation != null && !scheduleConfirmation.isEmpty()) {
			// Each value is upper-cased and trimmed before the enum lookup, so " approved" and
			// "APPROVED" select the same status. Unknown values are dropped, and the IN clause is
			// only added when at least one value survives.
			String[] scheduleConfirmations = FilterUtils.getStringIdRange(scheduleConfirmation);
			List<IShareLockEnums.eScheduleConfirmation> filterComStates = new ArrayList<IShareLockEnums.eScheduleConfirmation>();
			if (scheduleConfirmations != null) {
				for (String confirm : scheduleConfirmations) {
					try {
						IShareLockEnums.eScheduleConfirmation enumConfirm = IShareLockEnums.eScheduleConfirmation.fromValue(confirm.toUpperCase().trim());
						filterComStates.add(enumConfirm);
					}
					catch (IllegalArgumentException ex) {
						logger.warn("Illegal lock commission state ( " + scheduleConfirmation + " ), filter ignored");
					}
				}
				if (!filterComStates.isEmpty()) {
					filter = and(filter, Expression.in("srmScheduleConfirmationStatus", filterComStates.toArray(new IShareLockEnums.eScheduleConfirmation[filterComStates.size()])));
				}
			}
		}
		
		if (scheduleOperation != null && !scheduleOperation.isEmpty()) {
			// Same parsing as the confirmation filter, applied to the operation enum and matched
			// against transactionOperation.
			String[] scheduleOperations = FilterUtils.getStringIdRange(scheduleOperation);
			List<IShareLockEnums.eScheduleOperation> filterComStates = new ArrayList<IShareLockEnums.eScheduleOperation>();
			if (scheduleOperations != null) {
				for (String confirm : scheduleOperations) {
					try {
						IShareLockEnums.eScheduleOperation enumConfirm = IShareLockEnums.eScheduleOperation.fromValue(confirm.toUpperCase().trim());
						filterComStates.add(enumConfirm);
					}
					catch (IllegalArgumentException ex) {
						logger.warn("Illegal lock commission state ( " + scheduleConfirmation + " ), filter ignored");
					}
				}
				if (!filterComStates.isEmpty()) {
					filter = and(filter, Expression.in("transactionOperation", filterComStates.toArray(new IShareLockEnums.eScheduleOperation[filterComStates.size()])));
				}				
			}
		}
		
		if (jobCard != null && !jobCard.isEmpty()) {
			jobCard = jobCard.replace('*', '%');
			// A job card pattern matches either the schedule's own job card or the job card on its
			// transaction.
			Criterion crit = Expression.disjunction().add(Expression.like("schedJobCard", jobCard))
					.add(Expression.like("trans.transactionJobCard", jobCard));
			filter = and(filter, crit);
		}
		
		if (schedFieldA != null && !schedFieldA.isEmpty()) {
			schedFieldA = schedFieldA.replace('*', '%');
			Criterion crit = Expression.like("schedFieldA", schedFieldA);
			filter = and(filter, crit);
		}
		
		if (schedFieldB != null && !schedFieldB.isEmpty()) {
			schedFieldB = schedFieldB.replace('*', '%');
			Criterion crit = Expression.like("schedFieldB", schedFieldB);
			filter = and(filter, crit);			
		}
		
		if (isOwner != null && !isOwner.isEmpty()) {
			// Only the text "false", in any case, selects non-owned schedules. Any other non-empty
			// value selects owned schedules, with a null flag counting as owned.
			if (isOwner.toLowerCase().equals("false")) {
				filter = and(filter, Expression.eq("transSchedIsOwner", false));
			}
			else {
				// Schedules without an ownership flag count as owned
				filter = and(filter, Expression.disjunction().add(Expression.eq("transSchedIsOwner", true)).add(Expression.isNull("transSchedIsOwner")));
			}
		}
		
		if (stakeholderId != null && !stakeholderId.isEmpty()) {
			Disjunction dis = null;
			// Stakeholder ids are matched as strings, one OR branch per id returned by
			// getStringIdRange; no OR is added when that returns null.
			String[] ids = FilterUtils.getStringIdRange(stakeholderId);
			if (ids != null) {
				for (String id : ids) {
					if (dis == null) {
						dis = Expression.disjunction();
					}
					dis.add(Expression.eq("srmShId", id));
				}
			}
			if (dis != null) {
				filter = and(filter, dis);
			}
		}
		
		return filter;
	}
	
	/**
	 * Builds the schedule-tag filter for the tag alias. tagId wins when both arguments are set,
	 * and notTagId is then ignored. A null result tells getCount and getSchedules to skip the tag
	 * join entirely.
	 */
	public Criterion filterTag(String tagId, String notTagId) {
		Criterion filter = null;
		
		if (tagId != null && !tagId.isEmpty()) {
			Integer[] ids = null;
			ids = FilterUtils.getIntegerIdRange(tagId);
			if (ids != null) {
				filter = Expression.in("tag.tagId", ids);
			}
		}
		else if (notTagId != null && !notTagId.isEmpty()) {
			Integer[] ids = null;
			ids = FilterUtils.getIntegerIdRange(notTagId);
			if (ids != null) {
				// Correlated subquery on the tag-schedule link table: it finds a link carrying any
				// excluded tag whose three key parts equal those of the outer schedule, which the
				// root alias "this" refers to.
				DetachedCriteria detach = DetachedCriteria.forClass(GlamTagSchedule.class, "ts")
						.add(Expression.in("ts.tagScheduleId.tagId", ids))
						.add(Property.forName("ts.tagScheduleId.accessPointId").eqProperty("this.glamTransactionSchedulePK.accessPointId"))
						.add(Property.forName("ts.tagScheduleId.userId").eqProperty("this.glamTransactionSchedulePK.userId"))
						.add(Property.forName("ts.tagScheduleId.transactionId").eqProperty("this.glamTransactionSchedulePK.transactionId"))
						.setProjection(Projections.id());
				
				Criterion inverse = Expression.conjunction()
						.add(ExpressionUtils.notIn("tag.tagId", ids))
						.add(Subqueries.notExists(detach));

				// A schedule passes the exclusion when neither its joined tag nor any link row
				// carries an excluded id, or when it has no tags at all. Without the emptiness
				// branch, untagged schedules would be lost.
				inverse = Expression.disjunction()
						.add(inverse)
						.add(Expression.isEmpty("glamTagCollection"));
				filter = and(filter, inverse);
			}
		}
		
		return filter;
	}
	
	/**
	 * Same as filterTag, but for tags on the schedule's lock through the tagAp alias, which
	 * getCount and getSchedules join from ap.glamTagCollection.
	 */
	public Criterion filterApTag(String tagApId, String notApTagId) {
		Criterion filter = null;
		
		if (tagApId != null && !tagApId.isEmpty()) {
			Integer[] ids = null;
			ids = FilterUtils.getIntegerIdRange(tagApId);
			if (ids != null) {
				filter = Expression.in("tagAp.tagId", ids);
			}
		}
		else if (notApTagId != null && !notApTagId.isEmpty()) {
			Integer[] ids = null;
			ids = FilterUtils.getIntegerIdRange(notApTagId);
			if (ids != null) {
				// This subquery is not correlated. It selects every lock id carrying an excluded
				// tag, and the outer lock must not be in that set.
				DetachedCriteria detach = DetachedCriteria.forClass(GlamTagAccessPoint.class)
						.add(Expression.in("tagAccessPointId.tagId", ids))
						.setProjection(Projections.property("tagAccessPointId.accessPointId"));
				
				Criterion inverse = Expression.conjunction()
						.add(ExpressionUtils.notIn("tagAp.tagId", ids))
						.add(Property.forName("ap.accessPointId").notIn(detach));

				inverse = Expression.disjunction()
						.add(inverse)
						.add(Expression.isEmpty("ap.glamTagCollection"));
				filter = and(filter, inverse);
			}
		}
		
		return filter;
	}
	
	/**
	 * Looks the schedule up by the three parts of its composite key through the inherited findBy.
	 */
	public GlamTransactionSchedule findById(String transId, String lockId, String userId) 
	{
		Criterion filter = 
			Expression.conjunction()
				.add(Expression.eq("glamTransactionSchedulePK.transactionId", transId))
				.add(Expression.eq("glamTransactionSchedulePK.accessPointId", lockId))
				.add(Expression.eq("glamTransactionSchedulePK.userId", userId));
		
		return this.findBy(GlamTransactionSchedule.class, filter);
	}
	
	public GlamTransactionSchedule findByPK(GlamTransactionSchedulePK pk) 
	{
		Criterion filter = 
			Expression.conjunction()
				.add(Expression.eq("glamTransactionSchedulePK.transactionId", pk.getTransactionId()))
				.add(Expression.eq("glamTransactionSchedulePK.accessPointId", pk.getAccessPointId()))
				.add(Expression.eq("glamTransactionSchedulePK.userId", pk.getUserId()));

		return this.findBy(GlamTransactionSchedule.class, filter);
	}
	
	/**
	 * Same lookup run in the caller's session, so the entity joins that session's unit of work.
	 */
	public GlamTransactionSchedule findByPK(GlamTransactionSchedulePK pk, Session s) 
	{
		Criterion filter = 
			Expression.conjunction()
				.add(Expression.eq("glamTransactionSchedulePK.transactionId", pk.getTransactionId()))
				.add(Expression.eq("glamTransactionSchedulePK.accessPointId", pk.getAccessPointId()))
				.add(Expression.eq("glamTransactionSchedulePK.userId", pk.getUserId()));

		return this.findBy(GlamTransactionSchedule.class, filter, s);
	}

	/**
	 * Deletes in its own session and transaction. Failures are logged and rolled back but not
	 * rethrown, so the caller cannot tell a failed delete from a successful one.
	 */
	public void deleteSchedule(GlamTransactionSchedule oldSchedule)
	{
		Session s = null;
		try 
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			
			// merge loads the session's managed copy of a possibly detached schedule, and that
			// managed copy is the one deleted.
			s.delete(s.merge(oldSchedule));
			s.getTransaction().commit();

			
		}
		catch (HibernateException ex)
		{
			logger.error("deleteSchedule - Could not delete schedule: " + oldSchedule.toString() + ". " + ex);
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		}
		finally 
		{
			if (s != null) 
			{
				s.clear();
				s.close();
			}
		}
	}
	
	/**
	 * Counts schedules matching the same filters and joins that getSchedules uses, so page counts
	 * agree with the pages. A HibernateException is logged and yields 0, which callers cannot tell
	 * apart from an empty result.
	 */
	@SuppressWarnings("unchecked")
	public int getCount(Criterion filter, Criterion filterSchedule, boolean filterOnTags, Criterion filterTag, Criterion filterApTag)
	{
		if (logger.isDebugEnabled()) {
			logger.debug("getUserCount");
		}

		int count = 0;
		Session s = null; 
		
		try {
			s = sessionFactory.openSession();
			
			Number num = null;
			
			{
				Criteria crit = s.createCriteria(GlamTransactionSchedule.class);
				
				if (filterSchedule != null) {
					crit.add(filterSchedule);
				}

				// These LEFT JOIN aliases are the names the filter builders refer to. A left join
				// keeps schedules whose transaction, lock or user is missing.
				crit.createAlias("glamTransaction", "trans", Criteria.LEFT_JOIN);
				crit.createAlias("glamAccessPoint", "ap", Criteria.LEFT_JOIN);
				crit.createAlias("objHolder", "usr", Criteria.LEFT_JOIN);

				if (filter != null) {
					crit.add(filter);
				}
				// The tag joins are created only when a tag filter exists, since the tag and tagAp
				// aliases are only needed by those filters.
				if (filterTag != null) {
					crit.createAlias("glamTagCollection", "tag", Criteria.LEFT_JOIN).add(filterTag);
				}
				if (filterApTag != null) {
					crit.createAlias("ap.glamTagCollection", "tagAp", Criteria.LEFT_JOIN).add(filterApTag);
				}

				// Replaces the selected entities with a single row count, read as a Number and
				// narrowed to int.
				num = (Number)crit.setProjection(Projections.rowCount()).uniqueResult();
				if (num != null) {
					count = num.intValue();
				}
			}
		}
		catch (HibernateException ex) {
			logger.error("DAO getCount error: " + ex);
		}
		finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}

		return count;
	}
	
	/**
	 * Returns one page of schedules, ordered and filtered as in getCount, each with its options
	 * and, on request, its tags filled in from the link tables. orderon must not be null because
	 * isEmpty is called on it. On a HibernateException the schedules already added to the list are
	 * still returned.
	 */
	@SuppressWarnings("unchecked")
	public List<GlamTransactionSchedule> getSchedules(int limit, int offset, String orderon, String orderby, 
			Criterion filterTrans, Criterion filterSchedule, boolean filterOnTags, String tagOwner, Criterion filterTag, Criterion filterApTag)
	{
		List<GlamTransactionSchedule> transactions = new ArrayList<GlamTransactionSchedule> ();
		List<GlamTransactionSchedule> allActiveTrans = null;
		Session s = null;
		Order order = null;
	
		try	{
			s = sessionFactory.openSession();

			// The option DAO shares this session, so option lookups in the loop run before the
			// session is closed.
			ScheduleOptionDao scheduleOptionDao = new ScheduleOptionDao(s, SecurityUtils.getUserId());
			
			{
				Criteria critKeySched = s.createCriteria(GlamTransactionSchedule.class);
				
				if (filterSchedule != null) {
					critKeySched.add(filterSchedule);
				}
				
				
				critKeySched.createAlias("glamTransaction", "trans", Criteria.LEFT_JOIN);
				critKeySched.createAlias("glamAccessPoint", "ap", Criteria.LEFT_JOIN);
				critKeySched.createAlias("objHolder", "usr", Criteria.LEFT_JOIN);

				if (order == null)
				{
					// Sort keys not in STATIC_SCHED_ORDER_ON fall back silently to the transaction
					// start; SortingUtils turns orderby into the direction.
					if (!orderon.isEmpty()) {
						if (STATIC_SCHED_ORDER_ON.containsKey(orderon)) {
							order = SortingUtils.getOrderDirection(orderby, STATIC_SCHED_ORDER_ON.get(orderon));
						}
						else {
							order = SortingUtils.getOrderDirection(orderby, DEFAULT_ORDER_ON);
						}
					}
					else {
						order = SortingUtils.getOrderDirection(orderby, DEFAULT_ORDER_ON);
					}
					critKeySched.addOrder(order);
				}
				
				if (filterTrans != null) {
					critKeySched.add(filterTrans);
				}
				if (filterTag != null) {
					critKeySched.createAlias("glamTagCollection", "tag", Criteria.LEFT_JOIN).add(filterTag);
				}
				if (filterApTag != null) {
					critKeySched.createAlias("ap.glamTagCollection", "tagAp", Criteria.LEFT_JOIN).add(filterApTag);
				}

				// Paging happens in the database after ordering. For example, limit 50 with offset
				// 100 returns the 101st to 150th matching rows.
				critKeySched.setMaxResults(limit)
							.setFirstResult(offset);
			
				allActiveTrans = critKeySched.list();
				
				eTagOwner owner = eTagOwner.ALL;
				// The owner type is only resolved when tags are requested, and "ap" or "oh" is
				// compared case-insensitively.
				if (filterOnTags && (tagOwner != null) && !tagOwner.isEmpty()) {
					if ("ap".equals(tagOwner.toLowerCase())) {
						owner = eTagOwner.LOCK;
					}
					else if ("oh".equals(tagOwner.toLowerCase())) {
						owner = eTagOwner.KEYHOLDER;
					}
				}
				for (GlamTransactionSchedule sched : allActiveTrans)
				{
					// Tags are read per schedule from the link tables and then loaded one GlamTag
					// at a time, so a page costs extra queries that grow with the page size and
					// the tag count.
					if (filterOnTags) {
						switch (owner) {
							case KEYHOLDER:
								if (sched.getObjHolder() != null) {
									List<GlamTagObjectHolder> ohTags = s.createCriteria(GlamTagObjectHolder.class)
											.add(Expression.eq("tagObjectHolderId.usrId", sched.getObjHolder().getUsrId()))
											.list();
									// The collection is replaced with a fresh set of the tags
									// found, instead of using whatever the mapping would lazily
									// load.
									sched.getObjHolder().setGlamTagCollection(new HashSet<GlamTag>());
									for (GlamTagObjectHolder tagOh : ohTags) {
										GlamTag t = (GlamTag)s.createCriteria(GlamTag.class)
												.add(Expression.eq("tagId", tagOh.getTagObjectHolderId().getTagId()))
												.uniqueResult();
										if (t != null) {
											sched.getObjHolder().getGlamTagCollection().add(t);
										}
									}
								}
								// For keyholder-only tags the lock's tag collection is set to
								// null, so callers see no lock tags at all rather than an empty
								// set.
								if (sched.getGlamAccessPoint() != null) {
									sched.getGlamAccessPoint().setGlamTagCollection(null);
								}
								break;
							case LOCK:
								if (sched.getGlamAccessPoint() != null) {
									List<GlamTagAccessPoint> lockTags = s.createCriteria(GlamTagAccessPoint.class)
											.add(Expression.eq("tagAccessPointId.accessPointId", sched.getGlamAccessPoint().getAccessPointId()))
											.list();
									sched.getGlamAccessPoint().setGlamTagCollection(new HashSet<GlamTag>());
									for (GlamTagAccessPoint tagAp : lockTags) {
										GlamTag t = (GlamTag)s.createCriteria(GlamTag.class)
												.add(Expression.eq("tagId", tagAp.getTagAccessPointId().getTagId()))
												.uniqueResult();
										if (t != null) {
											sched.getGlamAccessPoint().getGlamTagCollection().add(t);
										}
									}
								}
								// Mirror of the keyholder case: lock tags are loaded and the
								// object holder's collection is nulled.
								if (sched.getObjHolder() != null) {
									sched.getObjHolder().setGlamTagCollection(null);
								}
								break;
							// ALL loads both sides with the same per-tag lookups as the two cases
							// above.
							default:
								if (sched.getObjHolder() != null) {
									List<GlamTagObjectHolder> ohTags = s.createCriteria(GlamTagObjectHolder.class)
											.add(Expression.eq("tagObjectHolderId.usrId", sched.getObjHolder().getUsrId()))
											.list();
									sched.getObjHolder().setGlamTagCollection(new HashSet<GlamTag>());
									for (GlamTagObjectHolder tagOh : ohTags) {
										GlamTag t = (GlamTag)s.createCriteria(GlamTag.class)
												.add(Expression.eq("tagId", tagOh.getTagObjectHolderId().getTagId()))
												.uniqueResult();
										if (t != null) {
											sched.getObjHolder().getGlamTagCollection().add(t);
										}
									}
								}
								if (sched.getGlamAccessPoint() != null) {
									List<GlamTagAccessPoint> lockTags = s.createCriteria(GlamTagAccessPoint.class)
											.add(Expression.eq("tagAccessPointId.accessPointId", sched.getGlamAccessPoint().getAccessPointId()))
											.list();
									sched.getGlamAccessPoint().setGlamTagCollection(new HashSet<GlamTag>());
									for (GlamTagAccessPoint tagAp : lockTags) {
										GlamTag t = (GlamTag)s.createCriteria(GlamTag.class)
												.add(Expression.eq("tagId", tagAp.getTagAccessPointId().getTagId()))
												.uniqueResult();
										if (t != null) {
											sched.getGlamAccessPoint().getGlamTagCollection().add(t);
										}
									}
								}	
								break;
							}
						}

					// Options are looked up by the schedule's composite key and attached before
					// the schedule joins the result.
					List<GlamTransactionScheduleOption> scheduleOptions = scheduleOptionDao.findScheduleOptions(sched.getGlamTransactionSchedulePK());
					sched.setGlamTransactionScheduleOptions(scheduleOptions);
					transactions.add(sched);
				}
			}
		}
		catch (HibernateException ex) {
			// The list is not cleared here, so a failure part-way through the loop returns the
			// schedules already processed.
			logger.error("getSchedules - Could not return schedules. " + ex);
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		}
		finally {
			if (s != null) {
				s.close();
			}
		}
		
		return transactions;
	}
	
	/* 
	 * Only schedules that are currently ACTIVE are considered.
	 */
	@SuppressWarnings("unchecked")
	public ServiceResult<List<Schedule>, ServiceErrorList> updateTaggedScheduleSuspension(List<Tag> tagged, String tagOwner, boolean suspend)
	{
		// Suspends or resumes every currently active, approved schedule linked to any of the given
		// tags, in one transaction. Each schedule changed is converted into the returned list, and
		// a database failure rolls back and is reported through the error list. The list is not
		// cleared on rollback, so callers should read the error list first.
		ServiceResult<List<Schedule>, ServiceErrorList> result = new ServiceResult<List<Schedule>, ServiceErrorList>();
		List<Schedule> success = new ArrayList<Schedule>();		
		ServiceErrorList serviceErrorList = new ServiceErrorList();

		result.setResult(success);
		result.setServiceResult(serviceErrorList);
		
		// Update all active schedules that match the tag.
		eTagOwner owner = eTagOwner.ALL;;
		// Picks which tags are checked per schedule. "ap" checks only lock tags, "oh" only
		// keyholder tags, and anything else checks both.
		if ((tagOwner != null) && !tagOwner.isEmpty()) {
			if ("ap".equals(tagOwner.toLowerCase())) {
				owner = eTagOwner.LOCK;
			}
			else if ("oh".equals(tagOwner.toLowerCase())) {
				owner = eTagOwner.KEYHOLDER;
			}
		}

		
		// Get the value of the current time
		long intDate = Calendar.getInstance().getTime().getTime() / 1000;
		if (logger.isDebugEnabled()) {
			logger.debug("int time: " + intDate);
		}
		
		// interval start and end included
		Criterion tds = Expression.le("trans.transactionDateStart", (int)intDate);
		Criterion tde = Expression.ge("trans.transactionDateEnd", (int)intDate);
		// A schedule is active when now lies within its transaction bounds, both ends included.
		// With now=1000, a transaction spanning 900–1100 matches and one spanning 1001–2000 does
		// not.
		Criterion td = Expression.and(tds, tde);

		// Schedule times might be null
		Criterion nullableTime = Expression.disjunction()
				.add(Expression.isNull("trans.transactionDateStart"))
				.add(Expression.isNull("trans.transactionDateEnd"));
		
		// A missing start or end bound also counts as active, so such schedules are never left out
		// by the time test.
		td = Expression.disjunction()
				.add(td)
				.add(nullableTime);
		
		/*
		 * Only suspend/resume if the schedule is currently OPPOSITE of its target state.
		 */
		Criterion critLockDown = Expression.eq("isSuspended", !suspend);
				
		/*
		 * Only APPROVED schedules.
		 */
		Criterion critApproved = Expression.eq("srmScheduleConfirmationStatus", IShareLockEnums.eScheduleConfirmation.APPROVED);
		
		// Collects the wanted tag ids for logging. The matching itself compares against the Tag
		// objects directly in the loop below.
		List<Integer> ids = new ArrayList<Integer>();
		for (Tag tag : tagged) {
			if (logger.isDebugEnabled()) {
				logger.debug("Tag id: " + tag.getTagId());
			}
			ids.add(tag.getTagId());
		}
		
		Integer[] tagIds = ids.toArray(new Integer[ids.size()]);
		Criterion inFilterAp = Expression.in("tag.tagId", tagIds);

		// Selecting only schedules whose flag is the opposite of the target means a repeated call
		// finds nothing new to change and writes no extra history.
		Criterion filter = 
			Expression.conjunction()
				.add(critLockDown)
				.add(critApproved);
		
		List<GlamTransactionSchedule> allActiveTrans = null;
		Session s = null;
		
		try	{
			ProjectionList pList = Projections.projectionList();
			pList.add(Projections.distinct(Projections.property("glamTransactionSchedulePK.accessPointId")));
			pList.add(Projections.distinct(Projections.property("glamTransactionSchedulePK.userId")));
			pList.add(Projections.distinct(Projections.property("glamTransactionSchedulePK.transactionId")));

			s = sessionFactory.openSession();
			s.beginTransaction();
			// The query only filters by time, suspension and approval; tag membership is decided
			// per schedule in Java below.
			Criteria critKeySched = 
				s.createCriteria(GlamTransactionSchedule.class)
					.add(filter)
					.createAlias("glamTransaction", "trans", Criteria.LEFT_JOIN)
					.add(td);
			s.flush();
			s.clear();

			List<GlamTransactionSchedule> schedules = critKeySched.list();
			if (logger.isDebugEnabled()) {
				logger.debug("Schedules returned: " + schedules.size());
			}
			
			// userId and lastId both come from the same current-user lookup; one stamps the
			// schedule and the other the history row.
			int batch = 0;
			String userId = SecurityUtils.getUserId();
			ConverterSchedule conv = new ConverterSchedule();
			Collection<GlamTagObjectHolder> keyholderTags = null;
			Collection<GlamTagAccessPoint> lockTags = null;

			DaoHistoryTransactionSchedule daoHisSched = new DaoHistoryTransactionSchedule();
			String lastId = SecurityUtils.getUserId();
			
			for (GlamTransactionSchedule sched : schedules)
			{
					boolean taggedSchedule = false;
					
					// Only retrieve the tags that we need for the given owner type
					switch (owner) {
					// Only the tag lists for the chosen owner type are read, so a LOCK request
					// never queries keyholder tags.
					case KEYHOLDER:
						if (sched.getObjHolder() != null) {
							keyholderTags = s.createCriteria(GlamTagObjectHolder.class)
									.add(Expression.eq("tagObjectHolderId.usrId", sched.getObjHolder().getUsrId()))
									.list();
						}
						break;
					case LOCK:
						if (sched.getGlamAccessPoint() != null) {
							lockTags = s.createCriteria(GlamTagAccessPoint.class)
									.add(Expression.eq("tagAccessPointId.accessPointId", sched.getGlamAccessPoint().getAccessPointId()))
									.list();
						}
						break;
					default:
						if (sched.getObjHolder() != null) {
							keyholderTags = s.createCriteria(GlamTagObjectHolder.class)
									.add(Expression.eq("tagObjectHolderId.usrId", sched.getObjHolder().getUsrId()))
									.list();
						}
						if (sched.getGlamAccessPoint() != null) {
							lockTags = s.createCriteria(GlamTagAccessPoint.class)
									.add(Expression.eq("tagAccessPointId.accessPointId", sched.getGlamAccessPoint().getAccessPointId()))
									.list();
						}
						break;
					}
					
					// A schedule counts as tagged as soon as one of its keyholder tags or lock
					// tags has the id of any requested tag. The keyholder side is checked first,
					// and the lock side only if that found nothing.
					if (keyholderTags != null) {
						for (GlamTagObjectHolder schedTag : keyholderTags) {
							for (Tag tag : tagged) {
								if (tag.getTagId() == schedTag.getTagObjectHolderId().getTagId().intValue()) {
									taggedSchedule = true;
									break;
								}
							}
							if (taggedSchedule) {
								break;
							}
						}
					}
				
					if (!taggedSchedule) {
						if (lockTags != null) {
							for (GlamTagAccessPoint schedTag : lockTags) {
								for (Tag tag : tagged) {
									if (tag.getTagId() == schedTag.getTagAccessPointId().getTagId()) {
										taggedSchedule = true;
										break;
									}
								}
								if (taggedSchedule) {
									break;
								}
							}
						}
					}

					// The new state and last-changed stamp are written through update on the
					// entity the query returned.
					if (taggedSchedule) {
						sched.setIsSuspended(suspend);
						sched.setLastChangedBy(userId);
						sched.setLastChangedOn(Calendar.getInstance().getTime());

						s.update(sched);
						
						// History
						GlamHisTransactionSchedule hisSched = daoHisSched.fromSchedule(sched, lastId);
						hisSched.setHisAction("UPDATED");
						daoHisSched.add(hisSched, s);
						
						// Non-owned schedules on locks this system owns also notify the sharing
						// stakeholders of the change.
						handleSharedSuspension(s, sched, suspend);
						
						// Return the schedules for the UI to refresh
						success.add(conv.toAPIInstance(sched));
						
						// batch++ yields the old value, so the flush and clear happen after the
						// 1st, 21st, 41st and every later 20th update. This bounds how many
						// entities the session holds.
						if (batch++ % 20 == 0) {
							s.flush();
							s.clear();
						}
					}
				}
			// One commit covers every schedule, history row and SRM log in the loop, so any
			// failure undoes them all.
			s.getTransaction().commit();
		}
		catch (HibernateException ex) {
			logger.error("Could not retrieve active schedules. " + ex);
			// The Hibernate message is passed to the caller as an internal error alongside the
			// partial success list.
			serviceErrorList.add(new InternalServerError("INTERNAL_ERROR", ex.getMessage()));
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		}
		finally {
			if (s != null) {
				s.close();
			}
		}

		return result;
	}
	
	/**
	 * Suspend or resume all active, approved schedules with the given job card in one transaction.
	 */
	@SuppressWarnings("unchecked")
	public ServiceResult<List<Schedule>, ServiceErrorList> updateScheduleSuspensionByJobCard(String jobCard, boolean suspend)
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Suspend schedules with jobCard: " + jobCard);
		}
		
		ServiceResult<List<Schedule>, ServiceErrorList> result = new ServiceResult<List<Schedule>, ServiceErrorList>();
		List<Schedule> success = new ArrayList<Schedule>();		
		ServiceErrorList serviceErrorList = new ServiceErrorList();

		result.setResult(success);
		result.setServiceResult(serviceErrorList);
		
		// Update all active schedules that match the job card.

		// Get the value of the current time
		long intDate = Calendar.getInstance().getTime().getTime() / 1000;
		if (logger.isDebugEnabled()) {
			logger.debug("int time: " + intDate);
		}
		
		// interval start and end included
		Criterion tds = Expression.le("trans.transactionDateStart", (int)intDate);
		Criterion tde = Expression.ge("trans.transactionDateEnd", (int)intDate);
		Criterion td = Expression.and(tds, tde);

		// Schedule times might be null
		Criterion nullableTime = Expression.disjunction()
				.add(Expression.isNull("trans.transactionDateStart"))
				.add(Expression.isNull("trans.transactionDateEnd"));
		
		td = Expression.disjunction()
				.add(td)
				.add(nullableTime);
		
		/*
		 * Only suspend/resume if the schedule is currently OPPOSITE of its target state.
		 */
		Criterion critLockDown = Expression.eq("isSuspended", !suspend);

		/*
		 * Only APPROVED schedules.
		 */
		Criterion critApproved = Expression.eq("srmScheduleConfirmationStatus", IShareLockEnums.eScheduleConfirmation.APPROVED);
		// Unlike the tag variant, the job card must match exactly and every selected schedule is
		// changed without further checks.
		Criterion jobRefFilter = Expression.eq("schedJobCard", jobCard); 
		
		Criterion filter = 
			Expression.conjunction()
				.add(critLockDown)
				.add(critApproved)
				.add(jobRefFilter);
		
		List<GlamTransactionSchedule> allActiveTrans = null;
		Session s = null;
		
		try	{
			ProjectionList pList = Projections.projectionList();
			pList.add(Projections.distinct(Projections.property("glamTransactionSchedulePK.accessPointId")));
			pList.add(Projections.distinct(Projections.property("glamTransactionSchedulePK.userId")));
			pList.add(Projections.distinct(Projections.property("glamTransactionSchedulePK.transactionId")));

			s = sessionFactory.openSession();
			s.beginTransaction();
			Criteria critKeySched = 
				s.createCriteria(GlamTransactionSchedule.class)
					.add(filter)
					.createAlias("glamTransaction", "trans", Criteria.LEFT_JOIN)
					.add(td);
			s.flush();
			s.clear();

			List<GlamTransactionSchedule> schedules = critKeySched.list();
			if (logger.isDebugEnabled()) {
				logger.debug("Schedules returned: " + schedules.size());
			}
			
			int batch = 0;
			String userId = SecurityUtils.getUserId();
			ConverterSchedule conv = new ConverterSchedule();
			Collection<GlamTagObjectHolder> keyholderTags = null;
			Collection<GlamTagAccessPoint> lockTags = null;

			DaoHistoryTransactionSchedule daoHisSched = new DaoHistoryTransactionSchedule();
			String lastId = SecurityUtils.getUserId();
			
			for (GlamTransactionSchedule sched : schedules)
			{
				// Each selected schedule is changed, stamped, recorded in history and broadcast
				// exactly as in the tag-based method.
				sched.setIsSuspended(suspend);
				sched.setLastChangedBy(userId);
				sched.setLastChangedOn(Calendar.getInstance().getTime());

				s.update(sched);

				// History
				GlamHisTransactionSchedule hisSched = daoHisSched.fromSchedule(sched, lastId);
				hisSched.setHisAction("UPDATED");
				daoHisSched.add(hisSched, s);

				handleSharedSuspension(s, sched, suspend);
					
				// Return the schedules for the UI to refresh
				success.add(conv.toAPIInstance(sched));
				
				// Same flush rhythm as above: after the 1st update and then after every 20th.
				if (batch++ % 20 == 0) {
					s.flush();
					s.clear();
				}
			}
			s.getTransaction().commit();
		}
		catch (HibernateException ex) {
			logger.error("Could not retrieve active schedules. " + ex);
			serviceErrorList.add(new InternalServerError("INTERNAL_ERROR", ex.getMessage()));
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		}
		finally {
			if (s != null) {
				s.close();
			}
		}

		return result;
	}
	
	/**
	 * Lists up to limit distinct job cards of currently active, approved schedules that start with
	 * the given text, for suggestions. Suspension state is not filtered. On failure the empty list
	 * created at the start is returned.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getScheduleJobCards(String jobCard, int limit)
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Suspend schedules with jobCard: " + jobCard);
		}
		
		List<String> available = new ArrayList<String>();
		
		// Get the value of the current time
		long intDate = Calendar.getInstance().getTime().getTime() / 1000;
		if (logger.isDebugEnabled()) {
			logger.debug("int time: " + intDate);
		}
		
		// interval start and end included
		Criterion tds = Expression.le("trans.transactionDateStart", (int)intDate);
		Criterion tde = Expression.ge("trans.transactionDateEnd", (int)intDate);
		Criterion td = Expression.and(tds, tde);

		// Schedule times might be null
		Criterion nullableTime = Expression.disjunction()
				.add(Expression.isNull("trans.transactionDateStart"))
				.add(Expression.isNull("trans.transactionDateEnd"));
		
		td = Expression.disjunction()
				.add(td)
				.add(nullableTime);
		
		/*
		 * Only APPROVED schedules.
		 */
		Criterion critApproved = Expression.eq("srmScheduleConfirmationStatus", IShareLockEnums.eScheduleConfirmation.APPROVED);
		// Prefix match only: "JC1" matches "JC1", "JC10" and "JC1-A" but not "XJC1". A '*' in the
		// input is not translated here.
		Criterion jobRefFilter = Expression.like("schedJobCard", jobCard + "%"); 
		
		Criterion filter = 
			Expression.conjunction()
				.add(critApproved)
				.add(jobRefFilter);

		List<GlamTransactionSchedule> allActiveTrans = null;
		Session s = null;
		
		try	{
			ProjectionList pList = Projections.projectionList();
			pList.add(Projections.distinct(Projections.property("glamTransactionSchedulePK.accessPointId")));
			pList.add(Projections.distinct(Projections.property("glamTransactionSchedulePK.userId")));
			pList.add(Projections.distinct(Projections.property("glamTransactionSchedulePK.transactionId")));

			s = sessionFactory.openSession();
			s.beginTransaction();
			// The projection returns job card strings instead of entities, and DISTINCT collapses
			// the schedules that share a card.
			Criteria critKeySched = 
				s.createCriteria(GlamTransactionSchedule.class)
					.add(filter)
					.createAlias("glamTransaction", "trans", Criteria.LEFT_JOIN)
					.add(td)
					.setProjection(Projections.distinct(Projections.property("schedJobCard")))
					.setMaxResults(limit);
			s.flush();
			s.clear();

			available = critKeySched.list();
			
			if (logger.isDebugEnabled()) {
				logger.debug("Schedules returned: " + available.size());
			}
			
			s.getTransaction().commit();
		}
		catch (HibernateException ex) {
			// available is only replaced after a successful list call, so errors leave it as the
			// empty list.
			logger.error("Could not retrieve active schedules. " + ex);
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		}
		finally {
			if (s != null) {
				s.close();
			}
		}

		return available;
	}
	
	/**
	 * Use existing session to find the transaction so that it 
	 * can be used by the current transaction.
	 */
	private GlamTransaction findActiveTransaction(int start, int end, Session s) {
		GlamTransaction trans = null;
		TransactionDao daoTrans = new TransactionDao();
		// Takes the first transaction TransactionDao reports as active for the window, or null
		// when there is none. Running in the caller's session lets the found row take part in the
		// caller's transaction.
		List<GlamTransaction> activeTransactions = daoTrans.getActiveTransactions(start, end, s);
		if (activeTransactions != null && activeTransactions.size() >= 1) {
			trans = activeTransactions.get(0);
		}

		return trans;
	}
	
	/**
	 * Create a NEW transaction with the given times in the given session.
	 */
	public GlamTransaction createTransaction(int start, int end, Session s) {
		// Builds, saves and records a new owned transaction in the caller's session without
		// committing; the caller's transaction decides whether it persists.
		GlamTransaction newTrans = new GlamTransaction();
		newTrans.setTransactionDateStart(start);
		newTrans.setTransactionDateEnd(end);
		newTrans.setTransactionIsOwner(Boolean.TRUE);
		
		TransactionDao daoTransaction = new TransactionDao();
		
		try {
			String lastId = SecurityUtils.getUserId();
			newTrans.setLastChangedBy(lastId);
			newTrans.setLastChangedOn(Calendar.getInstance().getTime());

			// The generated id is copied back onto the object so callers can use it to build
			// schedule keys straight away.
			String id = daoTransaction.add(newTrans, s);
			newTrans.setTransactionId(id);
			
			// History
			DaoHistoryTransaction daoHisTrans = new DaoHistoryTransaction();
			GlamHisTransaction hisTrans = daoHisTrans.fromTransaction(newTrans, lastId);
			hisTrans.setHisAction("ADDED");
			daoHisTrans.add(hisTrans, s);
		}
		catch (HibernateException ex) {
			// Returning null on a HibernateException is the failure signal; every caller shown
			// here checks for null or passes the result on.
			logger.error("Unable to create new transaction: " + ex);
			newTrans = null;
		}
		return newTrans;
	}
	
	/**
	 * Adds tags to the schedule, skipping those already present. Unknown tags are removed from the schedule.
	 * Populates the tag information into the provided schedule.
	 */
	private void handleScheduleTags(Schedule schedule, GlamTransactionSchedule glamSchedule, Session s) {
		// For each API tag on the schedule, the stored tag is looked up. A link row is saved only
		// if none exists, and the stored name, colour and description are copied back onto the API
		// tag. Tags unknown to the database are removed from the caller's own collection through
		// the iterator. A failure on one tag is logged and the loop continues.
		if (logger.isDebugEnabled()) {
			logger.debug("Handling schedule tags...");
		}
		
		if (schedule.getApTags() != null && glamSchedule != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Adding tags to schedule.");
			}
			TagDao daoTag = new TagDao();
			
			// An explicit iterator is used because unknown tags are removed during the walk, which
			// a for-each loop would not allow.
			Iterator it = schedule.getApTags().iterator();
			int batch = 0;
			while (it.hasNext()) {
				Tag tag = (Tag)it.next();
				if (logger.isDebugEnabled()) {
					logger.debug("Tagging schedule with: " + tag.getTagId());
				}
				GlamTag glamTag = daoTag.findById(tag.getTagId(), s);
				
				if (glamTag != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Found system tag: " + glamTag.getTagName());
					}
					GlamTagSchedulePK pk = new GlamTagSchedulePK(tag.getTagId(), 
							glamSchedule.getGlamTransactionSchedulePK().getUserId(), 
							glamSchedule.getGlamTransactionSchedulePK().getAccessPointId(), 
							glamSchedule.getGlamTransactionSchedulePK().getTransactionId());
					
					try {
						GlamTagSchedule scheduleTag = new GlamTagSchedule(pk);
						Criterion crit =
							Expression.conjunction()
								.add(Expression.eq("tagScheduleId.tagId", pk.getTagId()))
								.add(Expression.eq("tagScheduleId.userId", pk.getUserId()))
								.add(Expression.eq("tagScheduleId.accessPointId", pk.getAccessPointId()))
								.add(Expression.eq("tagScheduleId.transactionId", pk.getTransactionId()));
						
						// The existence check keeps repeated calls from inserting a second link
						// row for the same tag and schedule.
						GlamTagSchedule checkExist = (GlamTagSchedule) s.createCriteria(GlamTagSchedule.class).add(crit).uniqueResult();
						if (checkExist == null) {
							s.saveOrUpdate(scheduleTag);
							// Flushes after the first new link and then after every 20th.
							if (batch++ % 20 == 0) {
								s.flush();
								s.clear();
							}
						}
						else {
							logger.debug("Already tagged.");
						}
						
						//Update the db tag in the schedule object.
						tag.setTagColour(glamTag.getTagColour());
						tag.setTagDescription(glamTag.getTagDescription());
						tag.setTagName(glamTag.getTagName());
					}
					catch (HibernateException ex) {
						logger.error("Could not add tag: " + tag.getTagId() + " to schedule: " + pk.toString() + " " + ex);
					}
				}
				else {
					if (logger.isInfoEnabled()) {
						logger.info("Unknown tag while trying to add keyholder. " + tag.getTagId());
					}
					// Unknown tag, drop it from the schedule
					it.remove();
				}
			}
		}
		else {
			if (logger.isDebugEnabled()) {
				logger.debug("No tags to add to this schedule.");
			}
		}
	}
	
	/**
	 * Create a new transaction schedule.
	 */
	public GlamTransaction createSchedule(Schedule schedule, GlamAccessPoint glamLock, GlamObjholder glamObjectholder) throws GlamException 
	{
		// Creates or updates one static schedule in its own transaction and returns the
		// transaction it was attached to. The transaction is chosen first, then the schedule is
		// saved with its approval state, options, history, lock status and tags, and everything is
		// committed together. It returns null when no usable transaction can be found or created,
		// or when the referenced transaction is not owned here.
		boolean success = false;		
		GlamTransaction activeTrans = null;
		Session s = null;
	
		try	{
			s = sessionFactory.openSession();
			s.beginTransaction();
			
			// Use existing transaction if possible
			if (schedule.getTransId() != null && !schedule.getTransId().isEmpty()) {
				Criterion c = Expression.eq("transactionId", schedule.getTransId());
					// An id given by the caller is looked up directly. If the id is unknown, a new
					// transaction is created from the schedule's times instead.
					activeTrans = (GlamTransaction)s.createCriteria(GlamTransaction.class).add(c).uniqueResult();
					if (activeTrans == null) {
						//Create a new transaction
						activeTrans = createTransaction(schedule.getTranStart(), schedule.getTransEnd(), s);
						if (activeTrans == null) {
							return null;
						}
					}
					else {
						// Changes are only allowed on transactions we own.
						if (!activeTrans.getTransactionIsOwner())
						{
							// Returning here skips both commit and rollback; the finally block
							// still closes the session.
							return null;
						}
						
						// If the times do not match then we need to create a new transaction.
						int transStart = schedule.getTranStart() == 0 ? activeTrans.getTransactionDateStart() : schedule.getTranStart();
						int transEnd = schedule.getTransEnd() == 0 ? activeTrans.getTransactionDateEnd() : schedule.getTransEnd();
						
						// A zero time in the request means "keep the stored value". For a stored
						// transaction of 1000–2000, a request of 1000 and 0 is reused unchanged,
						// while a request of 1500 and 2000 creates a new transaction spanning
						// 1500–2000.
						if (activeTrans.getTransactionDateStart() != transStart || activeTrans.getTransactionDateEnd() != transEnd) {
							//Create a new transaction
							activeTrans = createTransaction(schedule.getTranStart(), schedule.getTransEnd(), s);
							if (activeTrans == null) {
								return null;
							}
						}
					}
			}
			else {
				if (logger.isDebugEnabled()) {
					logger.debug("Create or find transaction between: " + new Date(schedule.getTranStart()*1000L) + " and " + new Date(schedule.getTransEnd()*1000L));
				}
				// Attempt to find a suitable transaction
				activeTrans = findActiveTransaction(schedule.getTranStart(), schedule.getTransEnd(), s);
				// Without an id, any transaction active over the requested window is reused, and a
				// new one is created only when none is found.
				if (activeTrans == null) {
					//Create a new transaction
					activeTrans = createTransaction(schedule.getTranStart(), schedule.getTransEnd(), s);
					if (activeTrans == null) {
						logger.error("Error creating schedule, failed to create new transaction.");
						return null;
					}
				}
			}
			
			GlamTransactionSchedule glamTransSched = null;

			// The key is lock, user and transaction, so the same user on the same lock can hold
			// one schedule per transaction.
			GlamTransactionSchedulePK id = 
				new GlamTransactionSchedulePK(glamLock.getAccessPointId(), 
						glamObjectholder.getUsrId(), 
						activeTrans.getTransactionId());

			Criterion crit =
				Expression.conjunction()
					.add(Expression.eq("glamTransactionSchedulePK.accessPointId", id.getAccessPointId()))
					.add(Expression.eq("glamTransactionSchedulePK.userId", id.getUserId()))
					.add(Expression.eq("glamTransactionSchedulePK.transactionId", id.getTransactionId()));
			
			Criteria checkSched = s.createCriteria(GlamTransactionSchedule.class).add(crit);

			// An existing schedule with this key is reused and updated, keeping its owner flag and
			// last-changed stamp. Only a new schedule gets owner true and a fresh stamp.
			glamTransSched = (GlamTransactionSchedule) checkSched.uniqueResult();
			if (glamTransSched == null)
			{
				glamTransSched = new GlamTransactionSchedule();
				glamTransSched.setGlamTransactionSchedulePK(id);
				glamTransSched.setTransSchedIsOwner(Boolean.TRUE);
				
				// Lets set the last changed stuff
				glamTransSched.setLastChangedBy(SecurityUtils.getUserId());
				glamTransSched.setLastChangedOn(Calendar.getInstance().getTime());
			}
			
			/*
			 * If we are the lock owner (not shared or shared to others) then the schedule is automagically approved,
			 * otherwise it is pending.
			 */
			if (glamLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.NONE ||
					glamLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO) {
				if (logger.isDebugEnabled()) {
					logger.debug("We are the lock owner, schedule automagically 'APPROVED'");
				}
				glamTransSched.setSrmScheduleConfirmationStatus(IShareLockEnums.eScheduleConfirmation.APPROVED);
			}
			else {
				glamTransSched.setSrmScheduleConfirmationStatus(IShareLockEnums.eScheduleConfirmation.PENDING);
			}

			// The access mode is copied from the lock at creation time and is not linked to later
			// lock changes.
			glamTransSched.setAccessMode(glamLock.getAccessMode());
			glamTransSched.setTransactionOperation(schedule.getScheduleOperation());
			glamTransSched.setTransactionType("STATIC");
			
			if (schedule.getJobCard() != null) {
				glamTransSched.setSchedJobCard(schedule.getJobCard());
			}

			if (schedule.getSchedFieldA() != null) {
				glamTransSched.setSchedFieldA(schedule.getSchedFieldA());
			}
			
			if (schedule.getSchedFieldB() != null) {
				glamTransSched.setSchedFieldB(schedule.getSchedFieldB());
			}
			
			// A schedule created on a lock already in lockdown starts suspended, so a new schedule
			// cannot bypass the lockdown.
			if (glamLock.isInLockdown()) {
				if (logger.isInfoEnabled()) {
					logger.info("Lock is in lock down, suspend the schedule.");
				}

				// Lock is in lock down, we need to suspend this schedule
				glamTransSched.setIsSuspended(true);
			}

			// The schedule is saved before its options and history, because both refer to its key.
			s.saveOrUpdate(glamTransSched);

			// Options are only processed when the request carries a list, and they are validated
			// and created through the DAO bound to this session.
			if (schedule.getTransactionOptions() != null) {
				ScheduleOptionDao scheduleOptionDao = new ScheduleOptionDao(s,SecurityUtils.getUserId());

				scheduleOptionDao.validateAndCreate(glamTransSched, schedule.getTransactionOptions());
			}

			
			// History
			DaoHistoryTransactionSchedule daoHisSched = new DaoHistoryTransactionSchedule();
			GlamHisTransactionSchedule hisSched = daoHisSched.fromSchedule(glamTransSched, SecurityUtils.getUserId());
			hisSched.setHisAction("ADDED");
			daoHisSched.add(hisSched, s);
			
			/*
			 * When a schedule is created, change the state of the lock to BUSY.
			 */
			if (glamLock.getAccessPointSafeStatus() != Lock.eLockSafeState.BUSY) {
				// The lock status is changed with a bulk HQL update, which skips the loaded
				// entity. The next line sets the same value on the in-memory lock so the two
				// agree.
				Query q = s.createQuery("UPDATE GlamAccessPoint SET accessPointSafeStatus = :accessPointSafeStatus WHERE accessPointId = :accessPointId");
				q.setString("accessPointSafeStatus", "BUSY");
				q.setString("accessPointId", glamLock.getAccessPointId());
				q.executeUpdate();
				
				// Once the lock is BUSY, ActionLogDao is asked to clear its unsafe-lock action in
				// the same transaction.
				glamLock.setAccessPointSafeStatus(Lock.eLockSafeState.BUSY);
				ActionLogDao daoActionLog = new ActionLogDao();
				daoActionLog.clearUnsafeLockAction(glamLock, true, s);
			}
			
			/*
			 * Unknown tags are dropped; the added tags are returned to the caller.
			 */
			handleScheduleTags(schedule, glamTransSched, s);
				
			// Commit covers the transaction created, the schedule, its options, history, the lock
			// status change and the tag links.
			s.getTransaction().commit();
			success = true;
		}
		catch (HibernateException ex) {
			logger.error("Could not create transaction schedule: " + ex);
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		}
		catch (GlamException ex) {
			// A GlamException rolls back everything done so far and is rethrown after logging,
			// unlike a HibernateException, which is only logged.
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error(ex.getMessage());
			throw ex;
		}
		finally {
			if (s != null) {
				s.close();
			}
		}

		return activeTrans;
	}
		
	/**
	 * Opens a session, delegates to the session-based overload and always closes the session. A
	 * HibernateException is logged rather than propagated, and the result is then the one created
	 * at the start, with no totals set.
	 */
	public StaticScheduleResult createBatchSchedule(StaticSchedule transaction, Integer apTagId, Integer ohTagId, Integer domainId) throws HibernateException
	{
		StaticScheduleResult result = new StaticScheduleResult();
		Session s = null;
	
		try	{
			s = sessionFactory.openSession();
			result = createBatchSchedule(s, transaction, apTagId, ohTagId, domainId);
		}
		catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error("Could not create batch static schedule. " + ex);
		}
		finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}

		return result;
	}
	
	/**
	 * Queue an SRM action log for the stakeholder describing the schedule of the
	 * given object holder on the given lock.
	 */
	private void handleSRMSchedule(Session s, GlamSrmStakeholder stakeholder, GlamSystemDetails sysDetails, GlamTransaction glamTrans, GlamAccessPoint ap, String ohId, IShareLockEnums.eScheduleOperation operation,
			IShareLockEnums.eScheduleConfirmation confirmation, Dictionary<String, GlamObjholder> objHolderCache) throws HibernateException 
	{
		// Builds a one-schedule SRM transaction for the object holder on the given lock and stores
		// it as a notification log for the stakeholder in the caller's session. An IOException
		// from building the log is only logged. HibernateExceptions propagate to the batch loop.
		if (logger.isDebugEnabled()) {
			logger.debug("Broadcast to: " + stakeholder.getShName());
		}
		SrmTransaction trans = new SrmTransaction();
		trans.setShUniqueId(sysDetails.getSystemUniqueName());
		trans.setTransId(glamTrans.getTransactionId());
		trans.setTransDesc(glamTrans.getTransactionDescription());
		// Transaction bounds are stored as epoch seconds and turned into milliseconds for Date, so
		// 1000 becomes 1,000,000 ms.
		trans.setTranStart(new Date(glamTrans.getTransactionDateStart().intValue()*1000L));
		trans.setTransEnd(new Date(glamTrans.getTransactionDateEnd().intValue()*1000L));

		SrmSchedule dSched = new SrmSchedule();
		GlamObjholder oh = null;
		// The cache lives for one batch call, so each object holder is loaded once, however many
		// locks it is scheduled on. Calling size() loads the access-object collection while the
		// holder is still attached, because the batch loop later clears the session.
		if ((oh = objHolderCache.get(ohId)) == null) {
			oh = (GlamObjholder) s.createCriteria(GlamObjholder.class).add(Expression.eq("usrId", ohId)).uniqueResult();
			// Initialize
			oh.getGlamAccessObjects().size();
			objHolderCache.put(ohId, oh);
		}
		dSched.setObjHolderId(ohId);
		dSched.setObjHolderFirstName(oh.getUsrFirstname());
		dSched.setObjHolderLastName(oh.getUsrLastname());
		
		if (oh.getGlamAccessObjects() != null) {
			ArrayList<SrmKey> keyList = new ArrayList<SrmKey>();
			dSched.setKeys(keyList);
			// Find the keys, are there any?
			for (GlamAccessObject ao : oh.getGlamAccessObjects()) {
				// Only key-type access objects are reported; other access object types held by the
				// person are left out of the message.
				if (ao instanceof GlamAccessObjectKey) {
					GlamAccessObjectKey key = (GlamAccessObjectKey) ao;
					if(logger.isDebugEnabled()) {
						logger.debug("Found key adding to schedule: " + key.getKeyBoxNo());
					}
					SrmKey srmKey = new SrmKey();
					srmKey.setKeyId(key.getAccessObjectId());
					srmKey.setKeyBoxNo(key.getKeyBoxNo());
					srmKey.setKeySerialNo(key.getAccessObjSerialNo());
					srmKey.setCommsInterface(key.getKeyCommsInterface());
					keyList.add(srmKey);
				}
			}
		}
		else {
			logger.error("NO access objects!");
		}
		dSched.setScheduleOperation(operation);
		dSched.setScheduleConfirmation(confirmation);
		dSched.setLockId(ap.getAccessPointId());
		
		// Every schedule of the transaction overwrites these three fields, so the message carries
		// the values of whichever schedule the collection yields last.
		for (GlamTransactionSchedule transSched : glamTrans.getGlamTransactionScheduleCollection()) {
			dSched.setJobCard(transSched.getSchedJobCard());
			dSched.setSchedFieldA(transSched.getSchedFieldA());
			dSched.setSchedFieldB(transSched.getSchedFieldB());
		}

		List<SrmSchedule> dSchedules = new ArrayList<SrmSchedule>();
		dSchedules.add(dSched);
		
		
		trans.setSchedules(dSchedules);
		SrmActionTransForLockOwner shareLock = new SrmActionTransForLockOwner();
		shareLock.setTrans(trans);
		try {
			// SrmUtils turns the action into a log entry for the stakeholder, and SrmActionLogDao
			// saves it in the same session so it commits with the schedules.
			GlamSrmShNotificationLog log = SrmUtils.create(shareLock, stakeholder);
			SrmActionLogDao daoActionLog = new SrmActionLogDao();
			daoActionLog.add(log, s);
		}
		catch (IOException ex) {
			logger.error("Could not create SRM action log." + ex);
		}
	}
		
	/**
	 * Creates one schedule for every pair of a lock tagged apTagId and an object holder tagged
	 * ohTagId, all in one transaction that is found or created for the requested window. The
	 * caller owns the session and its transaction; this method flushes but never commits. Missing
	 * tags or untagged holders end early with a failure entry, and discovered locks are skipped
	 * with one.
	 */
	public StaticScheduleResult createBatchSchedule(Session s, StaticSchedule transaction, Integer apTagId, Integer ohTagId, Integer domainId) throws HibernateException
	{
		StaticScheduleResult result = new StaticScheduleResult();		
		try	{
			// Both tag ids must exist before any work starts, so an invalid request writes
			// nothing.
			Criteria critGlamApTag = s.createCriteria(GlamTag.class).add(Expression.eq("tagId", apTagId));
			GlamTag glamApTag = (GlamTag) critGlamApTag.uniqueResult();
			if (glamApTag == null) {
				logger.error("Access point tag does not exist." + apTagId);
				result.getFailures().add(StaticScheduleFailure.apTagNotFound());
				return result;
			}
			
			Criteria critGlamOhTag = s.createCriteria(GlamTag.class).add(Expression.eq("tagId", ohTagId));
			GlamTag glamOhTag = (GlamTag) critGlamOhTag.uniqueResult();
			if (glamOhTag == null) {
				logger.error("Object holder tag does not exist." + ohTagId);	
				result.getFailures().add(StaticScheduleFailure.ohTagNotFound());
				return result;
			}
			
			// Find all the locks that have been tagged with apTagId
			Criteria mainCrit = s.createCriteria(GlamAccessPoint.class);
			// Selects distinct ids of the locks carrying the lock tag; this criterion is re-run
			// below for each page of lock ids.
			mainCrit.createAlias("glamTagCollection", "tag", Criteria.LEFT_JOIN).add(Expression.eq("tag.tagId", apTagId));
			mainCrit.setProjection(Projections.distinct(Projections.id()));
			
			// Find all the object holders tagged with the ohTagId
			Criteria critOh = s.createCriteria(GlamObjholder.class);
			critOh.createAlias("glamTagCollection", "tag", Criteria.LEFT_JOIN).add(Expression.eq("tag.tagId", ohTagId));
			// The holder count decides between loading all holder ids once and paging them per
			// lock, and a count of zero ends the run.
			critOh.setProjection(Projections.countDistinct(Projections.id().toString()));
			
			Number ohNum = (Number) critOh.uniqueResult();
			
			if (ohNum == null || ohNum.intValue() == 0) {
				logger.error("No object holders using this tag." + ohTagId);	
				result.getFailures().add(StaticScheduleFailure.noOhTagged());
				return result;
			}

			// The same criterion is switched from a count to distinct ids for the listing queries
			// that follow.
			critOh.setProjection(Projections.distinct(Projections.id()));
			critOh.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

			// All schedules of the batch share this transaction, reused when one is already active
			// over the window.
			GlamTransaction glamTrans = findActiveTransaction(transaction.getTranStart(), transaction.getTransEnd(), s);
			if (glamTrans == null) {
				//Create a new transaction
				glamTrans = createTransaction(transaction.getTranStart(), transaction.getTransEnd(), s);
			}

			int index = 0;
			int step = MAX_RETURN;
			int lockSucceeded = 0;
			int totalLockCount = 0;
			int schedulesCount = 0;
			int idxOh = 0;
			int ohStep = MAX_RETURN_OH;
			// Keyholder success is reported as the full tagged count; no per-holder failure is
			// tracked.
			int ohSucceeded = ohNum.intValue();
			int totalOhCount = ohNum.intValue();
			
			
			String userId = SecurityUtils.getUserId();
			
			int batch = 0;
			List<String> lockIds = null;
			List<String> onceOffohIds = null;
			// Up to 1000 holders are read once and reused for every lock. With 2500 holders, each
			// lock instead pages ids 0–999, 1000–1999 and 2000–2499, and stops because the last
			// page holds 500, not 1000.
			if (ohNum.intValue() <= MAX_RETURN_OH) {
				if(logger.isDebugEnabled()) {
					logger.debug("Less than maximum object holders...get all at once.");
				}
				onceOffohIds = critOh.setFirstResult(0).setMaxResults(MAX_RETURN_OH).list();
			}

			// DAOS used for SRM actions
			SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
			SrmStakeholderAccessPointDao daoSharedBy = new SrmStakeholderAccessPointDao();
			SystemDetailDao daoSysDetails = new SystemDetailDao();
			// The system details give the unique name put into every SRM message of this batch.
			GlamSystemDetails sysDetails = daoSysDetails.findFirstAndOnlyCreate(s);
			Dictionary<String, GlamObjholder> objHolderCache = new Hashtable<String, GlamObjholder> ();
			do {
				// Pages through lock ids 1000 at a time. With 2300 tagged locks, the pages hold
				// 1000, 1000 and 300, and the loop ends after the short page. With exactly 2000, a
				// third, empty page ends it.
				lockIds = mainCrit.setFirstResult(index).setMaxResults(MAX_RETURN).list();
				// Iterate over each tagged lock
				if (lockIds.size() > 0) {
					// Same timestamp for all schedules of this page
					Date now = Calendar.getInstance().getTime();

					// First get a list of all the locks that are tagged
					Criteria crit = s.createCriteria(GlamAccessPoint.class);
					
					// The page's ids are loaded as full locks in one query with an OR of id
					// matches, ordered by id so processing order is stable.
					Disjunction dis = Expression.disjunction();
					for (String lockId : lockIds) {
						dis.add(Expression.eq("accessPointId", lockId));
					}
					List<GlamAccessPoint> locks = crit.add(dis).addOrder(Order.asc("accessPointId")).list();
	
					if(logger.isDebugEnabled()) {
						logger.debug("");
						logger.debug("Locks:");
					}

					DaoHistoryTransactionSchedule daoHisSched = new DaoHistoryTransactionSchedule();
					
					for (GlamAccessPoint ap : locks) {
						if(logger.isDebugEnabled()) {
							logger.debug("Found lock: " + ap.getAccessPointDescription());
						}
						

						// Discovered locks are counted in the lock total but not as succeeded, and
						// they get no schedules.
						if (ap.getAccessPointComStatus() == Lock.eLockCommissionState.DISCOVERED) {
							logger.warn("Cannot schedule discovered locks even though it is tagged.");
							result.getFailures().add(StaticScheduleFailure.lockDiscovered(ap.getAccessPointId(), Long.toString(ap.getAccessPointRfId())));
							// Skip
						}
						else {
							// This inner loop pages through the object holders for the current
							// lock. It runs again only while a paged query returned a full page of
							// MAX_RETURN_OH ids, and idxOh is reset to 0 after each lock.
							do {
								List<String> ohIds = null;
								// And now the users
								if (onceOffohIds != null) {
									// Reuse the result of the single query
									ohIds = onceOffohIds;
								}
								else {
									// Paged holder lookups restart from idxOh for each lock, so
									// every lock is paired with every tagged holder.
									ohIds = critOh.setFirstResult(idxOh).setMaxResults(MAX_RETURN_OH).list();
								}
								if (ohIds.size() > 0) {
									for (String ohId : ohIds) {
										if(logger.isDebugEnabled()) {
											logger.debug("User id: " + ohId);
										}
										
										// Create a schedule for the current object holder / lock pair			
										GlamTransactionSchedulePK pk = new GlamTransactionSchedulePK(ap.getAccessPointId(), ohId, glamTrans.getTransactionId());
										GlamTransactionSchedule sched = new GlamTransactionSchedule(pk);
										
										// And the shared data
										sched.setSchedJobCard(transaction.getJobCard());
										if (transaction.getSchedFieldA() != null) {
											sched.setSchedFieldA(transaction.getSchedFieldA());
										}
										if (transaction.getSchedFieldB() != null) {
											sched.setSchedFieldB(transaction.getSchedFieldB());
										}
										
										sched.setTransactionOperation(transaction.getTransOperation());
										
										/*
										 * If the lock is set to shared by, then the scheduling operation
										 * must be approved by the lock owner. 
										 */
										if (ap.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
											// Locks shared to this system by another owner need
											// that owner's approval, so their schedules start
											// PENDING; all others are APPROVED at once.
											sched.setSrmScheduleConfirmationStatus(IShareLockEnums.eScheduleConfirmation.PENDING);
										}
										else {
											sched.setSrmScheduleConfirmationStatus(IShareLockEnums.eScheduleConfirmation.APPROVED);
										}
										
										// By default these are not in lock down
										sched.setIsSuspended(false);
										sched.setTransSchedIsOwner(true);
										sched.setLastChangedOn(now);
										sched.setLastChangedBy(userId);
										
										// saveOrUpdate means a schedule already present for the
										// same lock, holder and transaction is overwritten with
										// the batch values.
										s.saveOrUpdate(sched);
										
										// History
										GlamHisTransactionSchedule hisGlamTransSched = daoHisSched.added(sched, userId);
										daoHisSched.add(hisGlamTransSched, s);
										
										// Take some srm action if we need to
										if (ap.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO) {
											// For locks this system shares out, every stakeholder
											// it is shared with is told of the new schedule as
											// APPROVED.
											List<GlamSrmSharedAccessPoint> sharedWith = daoShared.findLockSharedWith(ap.getAccessPointId(), s);
											// Send a schedule broadcast to all the associated stakeholders
											if (sharedWith != null && !sharedWith.isEmpty()) {
												for (GlamSrmSharedAccessPoint shared : sharedWith) {
													handleSRMSchedule(s, shared.getGlamSrmStakeholder(), sysDetails, glamTrans, ap, ohId, transaction.getTransOperation(), IShareLockEnums.eScheduleConfirmation.APPROVED, objHolderCache);
												}
											}
										}
										else if (ap.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
											// For locks shared in from another system, the owning
											// stakeholder is told of the schedule as PENDING,
											// asking for approval.
											List<GlamSrmStakeholderAccessPoint> sharedBy = daoSharedBy.findLockOwner(ap.getAccessPointId(), s);
											if (sharedBy != null && !sharedBy.isEmpty()) {
												for (GlamSrmStakeholderAccessPoint shared : sharedBy) {
													handleSRMSchedule(s, shared.getGlamSrmStakeholder(), sysDetails, glamTrans, ap, ohId, transaction.getTransOperation(), IShareLockEnums.eScheduleConfirmation.PENDING, objHolderCache);
												}
											}
										}
										else {
											if (logger.isDebugEnabled()) {
												logger.debug("No action on SRM needed...");
											}
										}

										// Flushes after the first schedule and then after every
										// 20th. Entities loaded earlier, such as the lock in use,
										// become detached after each clear.
										if (batch++ % 20 == 0) {
											s.flush();
											s.clear();
										}
										schedulesCount++;
									}
									
									// The offset moves by a full page even when the page was
									// short; the loop condition then stops because ohStep is
									// smaller than MAX_RETURN_OH.
									idxOh += MAX_RETURN_OH;
									ohStep = ohIds.size();
								}
								else {
									ohStep = 0;
								}
							} while (onceOffohIds == null && ohStep == MAX_RETURN_OH);
							
							// Resetting the holder offset makes the next lock start from the first
							// holder again.
							idxOh = 0;
							
							lockSucceeded ++;
							if(logger.isDebugEnabled()) {
								logger.debug("");
							}
						} //end of else
					}
					
					if(logger.isDebugEnabled()) {
						logger.debug("");
					}
					
					// The lock offset moves by a page, and the loop only continues while a full
					// page of locks was loaded.
					index += MAX_RETURN;
					step = locks.size();
					
					totalLockCount += step;
				}
				else {
					step = 0;
				}
			} while (step == MAX_RETURN);

			// The final flush writes the schedules since the last batch flush, leaving the commit
			// to the caller.
			s.flush();
			s.clear();
			
			if(logger.isDebugEnabled()) {
				logger.debug("Total locks: " + totalLockCount + " succeeded: " + lockSucceeded + " schedules created: " + schedulesCount + " total object holders " + totalOhCount );
			}

			// Totals count locks seen, locks scheduled and schedules created. Keyholder success
			// and total both equal the tagged holder count.
			result.setTotalLocks(totalLockCount);
			result.setSuccessLocks(lockSucceeded);
			result.setNumSchedules(schedulesCount);
			result.setSuccessKeyholders(ohSucceeded);
			result.setTotalKeyholders(totalOhCount);
		}
		catch (HibernateException ex) {
			throw ex;
		}

		return result;
	}
	
	/**
	 * Returns the first stakeholder linked to the lock as owner, skipping links with no
	 * stakeholder. It returns null when there is none or when the lookup fails, and the failure is
	 * only logged.
	 */
	public GlamSrmStakeholder findApStakeholder(GlamAccessPoint ap) {
		GlamSrmStakeholder result = null;
		Session s = null;
		
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            List<GlamSrmStakeholderAccessPoint> shAps = s.createCriteria(GlamSrmStakeholderAccessPoint.class)
                    .add(Expression.eq("glamSrmStakeholderAccessPointPK.glamAccessPointAccessPointId", ap.getAccessPointId()))
                    .list();
            
            if (shAps != null && shAps.size() > 0) {
                // Links are walked in the order the query returns them, and the first non-null
                // stakeholder ends the search.
                for (Iterator<GlamSrmStakeholderAccessPoint> it = shAps.iterator(); it.hasNext(); ) {
                    result = it.next().getGlamSrmStakeholder();
                    if (result != null) {
                        break;
                    }
                }
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not find stakeholder for lock. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
	}
	
	/**
	 * Queues a confirmation for one schedule to the stakeholder in the caller's session. The
	 * schedule's object holder and access point must be set, because their ids are read directly.
	 * An IOException from building the log reaches the caller.
	 */
	public void srmLogScheduleConfirmation(Session s, GlamTransactionSchedule glamTransSched, GlamSrmStakeholder stakeholder, 
			IShareLockEnums.eScheduleConfirmation confirmation) throws HibernateException, IOException {
		
        SrmTransaction trans = new SrmTransaction();
        trans.setTransId(glamTransSched.getGlamTransactionSchedulePK().getTransactionId());
        
        SrmSchedule dSched = new SrmSchedule();
        // The message names the schedule by transaction, lock and holder ids only, plus the
        // confirmation value.
        dSched.setObjHolderId(glamTransSched.getObjHolder().getUsrId());
        dSched.setLockId(glamTransSched.getGlamAccessPoint().getAccessPointId());
        dSched.setTransId(glamTransSched.getGlamTransactionSchedulePK().getTransactionId());
        dSched.setScheduleConfirmation(confirmation);

        List<SrmSchedule> dSchedules = new ArrayList<SrmSchedule>();
        dSchedules.add(dSched);
        trans.setSchedules(dSchedules);

        SrmActionConfirmSchedule shareLock = new SrmActionConfirmSchedule();
        shareLock.setTrans(trans);
        
		GlamSrmShNotificationLog log = SrmUtils.create(shareLock, stakeholder);
		SrmActionLogDao daoActionLog = new SrmActionLogDao();
		daoActionLog.add(log, s);
	}
	
	/**
	 * If we are not the schedule owner and the lock is not shared or shared to others, then send
	 * a confirmation to all the stakeholders the lock is shared with: DECLINED when the schedule
	 * is suspended, APPROVED when it is resumed.
	 */
	protected void handleSharedSuspension(Session s, GlamTransactionSchedule sched, boolean suspend) throws HibernateException {
		// Runs only when the owner flag is explicitly false and the lock is not shared in from
		// elsewhere, so a null flag counts as owned and sends nothing. Each stakeholder the lock
		// is shared with gets its own log, and an IOException for one stakeholder is logged
		// without stopping the others.
		if (sched.getTransSchedIsOwner() != null && !sched.getTransSchedIsOwner()
				&& (sched.getGlamAccessPoint().getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.NONE 
					|| sched.getGlamAccessPoint().getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO)) {
			// Send the confirmation to every stakeholder the lock is shared with
			SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
			List<GlamSrmSharedAccessPoint> sharedWith = daoShared.findLockSharedWith(sched.getGlamTransactionSchedulePK().getAccessPointId(), s);
			if (sharedWith != null && !sharedWith.isEmpty()) {
				for (GlamSrmSharedAccessPoint shared : sharedWith) {
					if (logger.isDebugEnabled()) {
						logger.debug("Broadcast to: " + shared.getGlamSrmStakeholder().getShName());
					}
					try {
						// Suspending a schedule is reported as DECLINED, and resuming it as
						// APPROVED.
						IShareLockEnums.eScheduleConfirmation confirmation = suspend ? IShareLockEnums.eScheduleConfirmation.DECLINED
								: IShareLockEnums.eScheduleConfirmation.APPROVED;
						srmLogScheduleConfirmation(s, sched, shared.getGlamSrmStakeholder(), confirmation);
					}
					catch (IOException ex) {
						logger.error("SRM could not create action log.");
					}
				}
			}
		}
	}
}
