package com.elranix.glam.dao;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.glam.dao.result.MobileTransactionResult;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAoSchedule;
import com.elranix.glam.dbo.GlamDomainAccessPoint;
import com.elranix.glam.dbo.GlamHisTransactionSchedule;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamObjholderUnsafePoint;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.dbo.GlamTransactionGroup;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.dbo.GlamTransactionSchedulePK;
import com.elranix.glam.mobile.api.MobileBatchResult;
import com.elranix.glam.mobile.api.MobileTransaction;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.base.Result;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.sog.client.exception.TransactionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/**
 * Transactions (time windows, optionally at a point or location), their schedules (lock and
 * keyholder pairs in a transaction), transaction groups, and the schedules a key may carry.
 * <p>
 * Times are epoch seconds. A schedule a key may use is approved, not suspended, and lies in a
 * transaction whose window contains the time asked for (a missing start or end leaves that side
 * open). Entities are returned detached: the relations a schedule needs (transaction with its
 * point and group, lock, keyholder) are loaded before the session closes.
 */
public class TransactionDao extends Dao<GlamTransaction> {

	private static final Logger logger = Logger.getLogger(TransactionDao.class);

	private static final String DEFAULT_ORDER_ON = "transactionDateStart";

	/**
	 * Maps API sort names to properties of GlamTransaction; any other name sorts on the start.
	 */
	private static final Map<String, String> STATIC_TRANS_ORDER_ON;
	static {
		Map<String, String> temp = new HashMap<String, String>();
		temp.put("transactionDateStart", "transactionDateStart");
		temp.put("start", "transactionDateStart");
		temp.put("transactionDateEnd", "transactionDateEnd");
		temp.put("end", "transactionDateEnd");
		temp.put("transDesc", "transactionDescription");
		temp.put("description", "transactionDescription");
		STATIC_TRANS_ORDER_ON = Collections.unmodifiableMap(temp);
	}

	/**
	 * The schedules a key may carry, with the key, its keyholder and whether the keyholder is
	 * active.
	 */
	public static class KeyTransaction {
		private final GlamAccessObjectKey key;
		private final String objHolderId;
		private final boolean isKeyholderActive;
		private final List<GlamTransactionSchedule> schedules;

		public KeyTransaction(GlamAccessObjectKey key, String objHolderId, boolean isKeyholderActive, List<GlamTransactionSchedule> schedules) {
			this.key = key;
			this.objHolderId = objHolderId;
			this.isKeyholderActive = isKeyholderActive;
			this.schedules = schedules;
		}

		public GlamAccessObjectKey getKey() {
			return key;
		}

		public String getObjHolderId() {
			return objHolderId;
		}

		public boolean isIsKeyholderActive() {
			return isKeyholderActive;
		}

		public List<GlamTransactionSchedule> getSchedules() {
			return schedules;
		}
	}

	public TransactionDao() {
	}

	// ===================================================================== filters

	/**
	 * start and end select the transactions overlapping that window: a start or end inside it, or
	 * a transaction covering it. The other non-empty arguments filter on the keyholder and lock of
	 * the schedules (alias "sched"), the group and, with * as wildcard, the description.
	 */
	public Criterion buildFilter(Integer start, Integer end, String userId, String lockId, String transGroupId, String transDesc) {
		Criterion filter = overlap(start, end, "transactionDateStart", "transactionDateEnd");
		if (userId != null && !userId.isEmpty()) {
			filter = and(filter, Expression.eq("sched.glamTransactionSchedulePK.userId", userId));
		}
		if (lockId != null && !lockId.isEmpty()) {
			filter = and(filter, Expression.eq("sched.glamTransactionSchedulePK.accessPointId", lockId));
		}
		if (transGroupId != null && !transGroupId.isEmpty()) {
			filter = and(filter, Expression.eq("transactionGroupId", transGroupId));
		}
		if (transDesc != null && !transDesc.isEmpty()) {
			filter = and(filter, Expression.like("transactionDescription", transDesc.replace('*', '%')));
		}
		return filter;
	}

	/**
	 * Keyholder first and last name (alias "usr"), with * as wildcard.
	 */
	public Criterion buildFilterKeyholder(String firstName, String lastName) {
		Criterion filter = null;
		if (firstName != null && !firstName.isEmpty()) {
			filter = and(filter, Expression.like("usr.usrFirstname", firstName.replace('*', '%')));
		}
		if (lastName != null && !lastName.isEmpty()) {
			filter = and(filter, Expression.like("usr.usrLastname", lastName.replace('*', '%')));
		}
		return filter;
	}

	/**
	 * Lock description (alias "ap"), with * as wildcard.
	 */
	public Criterion buildFilterLock(String lockDesc) {
		if (lockDesc == null || lockDesc.isEmpty()) {
			return null;
		}
		return Expression.like("ap.accessPointDescription", lockDesc.replace('*', '%'));
	}

	/**
	 * Job card of the schedules (alias "sched"), with * as wildcard.
	 */
	public Criterion buildScheduleFilter(String jobCard) {
		if (jobCard == null || jobCard.isEmpty()) {
			return null;
		}
		return Expression.like("sched.schedJobCard", jobCard.replace('*', '%'));
	}

	/**
	 * Transaction group name, with * as wildcard.
	 */
	public Criterion buildTransGroupFilter(String groupName) {
		if (groupName == null || groupName.isEmpty()) {
			return null;
		}
		return Expression.like("transGroupName", groupName.replace('*', '%'));
	}

	/**
	 * Groups holding a transaction (alias "trans") that overlaps the window.
	 */
	public Criterion buildGroupTransactionFilter(Integer start, Integer end) {
		return overlap(start, end, "trans.transactionDateStart", "trans.transactionDateEnd");
	}

	private Criterion overlap(Integer start, Integer end, String propStart, String propEnd) {
		if (start != null && end != null) {
			Criterion td = Expression.or(Expression.between(propStart, start, end), Expression.between(propEnd, start, end));
			Criterion covers = Expression.and(Expression.or(Expression.isNull(propStart), Expression.le(propStart, start)),
					Expression.or(Expression.isNull(propEnd), Expression.ge(propEnd, end)));
			// Example for the window 100 to 200: a transaction from 50 to 150 matches by its end,
			// one from 150 to 300 by its start, and one from 50 to 300 by covering the window. A
			// transaction with no start that ends at 300 also covers the window, because a missing
			// side is open.
			return Expression.disjunction().add(td).add(covers);
		}
		if (start != null) {
			return Expression.or(Expression.isNull(propEnd), Expression.ge(propEnd, start));
		}
		if (end != null) {
			return Expression.or(Expression.isNull(propStart), Expression.le(propStart, end));
		}
		return null;
	}

	/**
	 * The window of a transaction contains the time; a missing start or end leaves that side open.
	 */
	private static Criterion activeAt(String prefix, int time) {
		// The prefix is either empty or an alias with its dot, as in "trans.". Example: with time
		// 500, a transaction from 400 with no end matches, and one from 100 to 499 does not.
		return Expression.and(
				Expression.or(Expression.isNull(prefix + "transactionDateStart"), Expression.le(prefix + "transactionDateStart", time)),
				Expression.or(Expression.isNull(prefix + "transactionDateEnd"), Expression.ge(prefix + "transactionDateEnd", time)));
	}

	// ===================================================================== transactions

	private Criteria transactionCriteria(Session s, boolean joinSchedules, Criterion filter, Criterion filterKeyholder, Criterion filterLock, Criterion filterSchedule) {
		Criteria crit = s.createCriteria(GlamTransaction.class);
		// Any filter brings in the joins, because buildFilter may refer to "sched" and the other
		// filters to "usr", "ap" and "sched". The joins are left joins, so transactions without
		// schedules still match when only transaction fields are filtered.
		if (joinSchedules || filterKeyholder != null || filterLock != null || filterSchedule != null || filter != null) {
			crit.createAlias("glamTransactionScheduleCollection", "sched", Criteria.LEFT_JOIN);
			crit.createAlias("sched.objHolder", "usr", Criteria.LEFT_JOIN);
			crit.createAlias("sched.glamAccessPoint", "ap", Criteria.LEFT_JOIN);
		}
		for (Criterion c : new Criterion[] { filter, filterKeyholder, filterLock, filterSchedule }) {
			if (c != null) {
				crit.add(c);
			}
		}
		return crit;
	}

	/**
	 * Number of distinct transactions matching all filters; 0 when the query fails.
	 */
	public int getCount(Criterion filter, Criterion filterKeyholder, Criterion filterLock, Criterion filterSchedule, boolean returnSchedules) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			Number num = (Number) transactionCriteria(s, returnSchedules, filter, filterKeyholder, filterLock, filterSchedule)
					.setProjection(Projections.countDistinct("transactionId")).uniqueResult();
			return num == null ? 0 : num.intValue();
		} catch (HibernateException ex) {
			logger.error("Could not count transactions. " + ex);
			return 0;
		} finally {
			close(s);
		}
	}

	/**
	 * One page of transactions matching all filters, each once. With returnSchedules their
	 * schedules are loaded too. Returns null when the query fails.
	 */
	@SuppressWarnings("unchecked")
	public List<GlamTransaction> getTransactions(int limit, int offset, String orderOn, String orderBy, boolean returnSchedules,
			Criterion filter, Criterion filterKeyholder, Criterion filterLock, Criterion filterSchedule) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			String property = (orderOn != null && STATIC_TRANS_ORDER_ON.containsKey(orderOn)) ? STATIC_TRANS_ORDER_ON.get(orderOn) : DEFAULT_ORDER_ON;
			// Distinct ids first, so that limit and offset count transactions and not joined rows.
			List<String> ids = transactionCriteria(s, returnSchedules, filter, filterKeyholder, filterLock, filterSchedule)
					.setProjection(Projections.distinct(Projections.property("transactionId")))
					.list();
			if (ids.isEmpty()) {
				return new ArrayList<GlamTransaction>();
			}
			List<GlamTransaction> page = new ArrayList<GlamTransaction>();
			// This second query reads transactions without the joins, so sorting, offset and limit
			// count whole transactions. Example: with offset 20 and limit 10 it returns the 21st
			// to 30th matching ids in the chosen order.
			List<String> sortedIds = s.createCriteria(GlamTransaction.class)
					.add(Expression.in("transactionId", ids))
					.addOrder(SortingUtils.getOrderDirection(orderBy, property))
					.setProjection(Projections.property("transactionId"))
					.setFirstResult(offset).setMaxResults(limit)
					.list();
			// Transactions are loaded in the sorted order. An id that is gone by the time it is
			// read is skipped, so a page can hold fewer than limit entries.
			for (String id : sortedIds) {
				GlamTransaction trans = (GlamTransaction) s.get(GlamTransaction.class, id);
				if (trans != null) {
					if (returnSchedules) {
						loadSchedules(trans);
					}
					page.add(trans);
				}
			}
			return page;
		} catch (HibernateException ex) {
			logger.error("Could not get transactions. " + ex);
			return null;
		} finally {
			close(s);
		}
	}

	private static void loadSchedules(GlamTransaction trans) {
		Hibernate.initialize(trans.getGlamTransactionScheduleCollection());
		if (trans.getGlamTransactionScheduleCollection() != null) {
			for (GlamTransactionSchedule sched : trans.getGlamTransactionScheduleCollection()) {
				Hibernate.initialize(sched.getGlamTagCollection());
			}
		}
	}

	public GlamTransaction findByTransactionId(String transId) throws HibernateException {
		return findBy(GlamTransaction.class, Expression.eq("transactionId", transId));
	}

	public GlamTransaction findByTransactionId(String transId, Session s) throws HibernateException {
		return findBy(GlamTransaction.class, Expression.eq("transactionId", transId), s);
	}

	/**
	 * The transaction with its schedules loaded, in the given session; null when unknown.
	 */
	public GlamTransaction getTransactionFull(String transId, Session s) throws HibernateException {
		GlamTransaction trans = findByTransactionId(transId, s);
		if (trans != null) {
			loadSchedules(trans);
		}
		return trans;
	}

	/**
	 * The transaction with its schedules loaded; null when unknown or when the query fails.
	 */
	public GlamTransaction findFullTransactionById(String transId) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			return getTransactionFull(transId, s);
		} catch (HibernateException ex) {
			logger.error("Could not get transaction " + transId + ". " + ex);
			return null;
		} finally {
			close(s);
		}
	}

	/**
	 * Saves a new transaction under the given id in the caller's session.
	 */
	public String add(GlamTransaction trans, String id, Session s) throws HibernateException {
		return super.add(trans, id, s);
	}

	/**
	 * Deletes the transaction with all its schedules (their tag links and options too) in one
	 * transaction, writing a DELETED history row for each schedule. Returns the deleted
	 * transaction with its schedules, or null when it is unknown or the delete fails.
	 */
	public GlamTransaction deleteCompleteTransaction(String transId) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			// The history rows are built from the loaded schedules before anything is deleted. The
			// loaded schedules are also what the caller reads from the returned, detached
			// transaction.
			GlamTransaction trans = getTransactionFull(transId, s);
			if (trans == null) {
				// An unknown transaction and a failed delete both return null, so
				// deleteMobileTransaction reports both as not found.
				s.getTransaction().rollback();
				return null;
			}
			String userId = getLastChangedById();
			DaoHistoryTransactionSchedule daoHisSched = new DaoHistoryTransactionSchedule();
			if (trans.getGlamTransactionScheduleCollection() != null) {
				for (GlamTransactionSchedule sched : trans.getGlamTransactionScheduleCollection()) {
					GlamHisTransactionSchedule his = daoHisSched.fromSchedule(sched, userId);
					his.setHisAction(DaoHistoryTransactionSchedule.DELETED);
					s.save(his);
				}
			}
			// The link rows are removed by bulk statements before the transaction itself is
			// deleted, so no tag link or option row still refers to its schedules.
			deleteScheduleLinks(s, transId);
			com.elranix.glam.dbo.GlamHisTransaction hisTrans = new DaoHistoryTransaction().fromTransaction(trans, userId);
			hisTrans.setHisAction(DaoHistoryTransaction.DELETED);
			s.save(hisTrans);
			s.delete(trans);
			s.getTransaction().commit();
			return trans;
		} catch (HibernateException ex) {
			logger.error("Could not delete transaction " + transId + ". " + ex);
			rollback(s);
			return null;
		} finally {
			close(s);
		}
	}

	/**
	 * Removes the rows that refer to the schedules of a transaction from outside: the tag links
	 * and the chosen schedule options.
	 */
	private static void deleteScheduleLinks(Session s, String transId) {
		Query qTags = s.createQuery("DELETE FROM GlamTagSchedule WHERE tagScheduleId.transactionId = :transactionId");
		qTags.setParameter("transactionId", transId);
		qTags.executeUpdate();
		Query qOptions = s.createQuery("DELETE FROM GlamTransactionScheduleOption WHERE pk.transactionId = :transactionId");
		qOptions.setParameter("transactionId", transId);
		qOptions.executeUpdate();
	}

	// ===================================================================== active transactions

	/**
	 * The transactions whose window contains the current time; null when the query fails.
	 */
	@SuppressWarnings("unchecked")
	public List<GlamTransaction> getActiveTransactions() {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			int now = (int) (System.currentTimeMillis() / 1000L);
			return s.createCriteria(GlamTransaction.class).add(activeAt("", now)).list();
		} catch (HibernateException ex) {
			logger.error("Could not get active transactions. " + ex);
			return null;
		} finally {
			close(s);
		}
	}

	/**
	 * The transactions with exactly this window, the most recently changed first, so that new
	 * schedules with the same window can share one transaction; null when the query fails.
	 */
	public List<GlamTransaction> getActiveTransactions(Integer start, Integer end) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			return getActiveTransactions(start, end, s);
		} catch (HibernateException ex) {
			logger.error("Could not get active transactions. " + ex);
			return null;
		} finally {
			close(s);
		}
	}

	@SuppressWarnings("unchecked")
	public List<GlamTransaction> getActiveTransactions(Integer start, Integer end, Session s) throws HibernateException {
		Criteria crit = s.createCriteria(GlamTransaction.class);
		// A null start or end matches only transactions whose matching side is also null, not
		// every transaction.
		crit.add(start == null ? Expression.isNull("transactionDateStart") : Expression.eq("transactionDateStart", start));
		crit.add(end == null ? Expression.isNull("transactionDateEnd") : Expression.eq("transactionDateEnd", end));
		// The most recently changed transaction comes first.
		return crit.addOrder(Order.desc("lastChangedOn")).list();
	}

	/**
	 * The transactions overlapping the window; null when the query fails.
	 */
	@SuppressWarnings("unchecked")
	public List<GlamTransaction> getActiveTransactionsInTimespan(int start, int end) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			return s.createCriteria(GlamTransaction.class)
					.add(overlap(start, end, "transactionDateStart", "transactionDateEnd")).list();
		} catch (HibernateException ex) {
			logger.error("Could not get transactions in timespan. " + ex);
			return null;
		} finally {
			close(s);
		}
	}

	/**
	 * Suspends (or releases) the schedules of the lock in the given transactions, in one
	 * transaction, with an UPDATED history row for each schedule changed.
	 */
	@SuppressWarnings("unchecked")
	public void suspendSchedules(List<GlamTransaction> transactions, GlamAccessPoint lock, boolean suspend) throws HibernateException {
		if (transactions == null || transactions.isEmpty() || lock == null) {
			return;
		}
		List<String> transIds = new ArrayList<String>();
		for (GlamTransaction trans : transactions) {
			transIds.add(trans.getTransactionId());
		}
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			List<GlamTransactionSchedule> schedules = s.createCriteria(GlamTransactionSchedule.class)
					.add(Expression.eq("glamTransactionSchedulePK.accessPointId", lock.getAccessPointId()))
					.add(Expression.in("glamTransactionSchedulePK.transactionId", transIds))
					.list();
			DaoHistoryTransactionSchedule daoHisSched = new DaoHistoryTransactionSchedule();
			for (GlamTransactionSchedule sched : schedules) {
				// Schedules already in the requested state are skipped, so no unchanged schedule
				// gets a history row.
				if (sched.isIsSuspended() == suspend) {
					continue;
				}
				sched.setIsSuspended(suspend);
				sched.setLastChangedBy(getLastChangedById());
				sched.setLastChangedOn(new Date());
				s.update(sched);
				s.save(daoHisSched.updated(sched, getLastChangedById()));
			}
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			rollback(s);
			// Unlike most methods here, this rethrows after the rollback, so the caller sees the
			// failure.
			throw ex;
		} finally {
			close(s);
		}
	}

	/**
	 * Whether the user had a commissioning (maintenance) schedule whose transaction window
	 * contains the given time, as when a latch is replaced.
	 */
	public boolean hadMaintenanceSchedule(String userId, Integer time) {
		if (userId == null || time == null) {
			return false;
		}
		Session s = null;
		try {
			s = sessionFactory.openSession();
			// The count includes every commissioning schedule of the user, approved or not and
			// suspended or not.
			Number num = (Number) s.createCriteria(GlamTransactionSchedule.class)
					.createAlias("glamTransaction", "trans")
					.add(Expression.eq("glamTransactionSchedulePK.userId", userId))
					.add(Expression.eq("transactionOperation", IShareLockEnums.eScheduleOperation.ACCESS_COMMISSION))
					.add(activeAt("trans.", time))
					.setProjection(Projections.rowCount()).uniqueResult();
			return num != null && num.intValue() > 0;
		} catch (HibernateException ex) {
			logger.error("Could not check for maintenance schedules. " + ex);
			return false;
		} finally {
			close(s);
		}
	}

	// ===================================================================== key schedules

	private static GlamObjholder keyholderOf(GlamAccessObjectKey key) {
		return key == null ? null : key.getObjHolder();
	}

	/**
	 * The usable schedules of the keyholder whose transaction overlaps [from, to], the earliest
	 * first, with the relations a key download reads loaded.
	 */
	@SuppressWarnings("unchecked")
	private List<GlamTransactionSchedule> findUsableSchedules(Session s, String userId, int from, int to) {
		// Only approved, unsuspended schedules are returned. A PENDING schedule made by
		// saveSchedule on a lock shared to this system stays out until it is approved. When from
		// equals to, this is the transaction window containing that one time.
		List<GlamTransactionSchedule> schedules = s.createCriteria(GlamTransactionSchedule.class)
				.createAlias("glamTransaction", "trans")
				.add(Expression.eq("glamTransactionSchedulePK.userId", userId))
				.add(Expression.eq("isSuspended", false))
				.add(Expression.eq("srmScheduleConfirmationStatus", IShareLockEnums.eScheduleConfirmation.APPROVED))
				.add(Expression.and(
						Expression.or(Expression.isNull("trans.transactionDateStart"), Expression.le("trans.transactionDateStart", to)),
						Expression.or(Expression.isNull("trans.transactionDateEnd"), Expression.ge("trans.transactionDateEnd", from))))
				.addOrder(Order.asc("trans.transactionDateStart"))
				.list();
		for (GlamTransactionSchedule sched : schedules) {
			initialize(sched);
		}
		return new ArrayList<GlamTransactionSchedule>(schedules);
	}

	private static void initialize(GlamTransactionSchedule sched) {
		Hibernate.initialize(sched.getGlamTransaction());
		if (sched.getGlamTransaction() != null) {
			Hibernate.initialize(sched.getGlamTransaction().getGlamPoint());
			Hibernate.initialize(sched.getGlamTransaction().getTransactionGroup());
		}
		Hibernate.initialize(sched.getGlamAccessPoint());
		Hibernate.initialize(sched.getObjHolder());
	}

	/**
	 * The key's schedules overlapping [from, to]; null when the key has no keyholder.
	 */
	private KeyTransaction keyTransaction(Session s, GlamAccessObjectKey key, int from, int to) {
		GlamObjholder keyholder = keyholderOf(key);
		if (keyholder == null) {
			return null;
		}
		// A keyholder whose active flag is null counts as active.
		boolean active = keyholder.getObjholderActive() == null || keyholder.getObjholderActive();
		List<GlamTransactionSchedule> schedules = findUsableSchedules(s, keyholder.getUsrId(), from, to);
		return new KeyTransaction(key, keyholder.getUsrId(), active, schedules);
	}

	/**
	 * Whole seconds are kept and milliseconds are dropped. Example: 90500 ms gives 90. The date
	 * must not be null.
	 */
	private static int seconds(Date date) {
		return (int) (date.getTime() / 1000L);
	}

	private GlamAccessObjectKey keyBySerial(Session s, int keySerialNo) {
		return (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
				.add(Expression.eq("accessObjSerialNo", keySerialNo)).uniqueResult();
	}

	private GlamAccessObjectKey keyById(Session s, String keyId) {
		return (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
				.add(Expression.eq("accessObjectId", keyId)).uniqueResult();
	}

	private interface KeyLookup {
		GlamAccessObjectKey find(Session s);
	}

	/**
	 * Schedules of the key found by the lookup overlapping [from, to]; null for an unknown or
	 * unassigned key, or when the query fails.
	 */
	private KeyTransaction keyTransaction(KeyLookup lookup, int from, int to) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			GlamAccessObjectKey key = lookup.find(s);
			if (key == null) {
				return null;
			}
			return keyTransaction(s, key, from, to);
		} catch (HibernateException ex) {
			logger.error("Could not get key schedules. " + ex);
			return null;
		} finally {
			close(s);
		}
	}

	/**
	 * The schedules the key may use at the given time.
	 */
	public KeyTransaction findKeyTransactionSchedules(final String keyId, Date date) {
		int t = seconds(date);
		// The key is looked up again by id in a new session, so the schedules come from that
		// session's data.
		return keyTransaction(s -> keyById(s, keyId), t, t);
	}

	public KeyTransaction findKeyTransactionSchedules(final GlamAccessObjectKey key, Date date) {
		return key == null ? null : findKeyTransactionSchedules(key.getAccessObjectId(), date);
	}

	public KeyTransaction findKeyTransactionSchedulesBySerial(final int keySerialNo, Date date) {
		int t = seconds(date);
		return keyTransaction(s -> keyBySerial(s, keySerialNo), t, t);
	}

	/**
	 * The schedules a mobile key may use at the given time (the same rules as for other keys).
	 */
	public KeyTransaction findKeyMobileTransactionSchedulesBySerial(final int keySerialNo, Date date) {
		return findKeyTransactionSchedulesBySerial(keySerialNo, date);
	}

	public KeyTransaction findKeyMobileTransactionSchedulesBySerial(GlamAccessObjectKey key, Date date) {
		return findKeyTransactionSchedules(key, date);
	}

	/**
	 * The schedules of the key that start within the given number of hours after the time.
	 */
	public KeyTransaction checkForKeyTransactionSchedulesBySerial(final int keySerialNo, Date date, long hours) {
		int t = seconds(date);
		// The search window runs from t to t plus the hours. Example: t = 1000 and 2 hours give
		// the window 1000 to 8200.
		KeyTransaction found = keyTransaction(s -> keyBySerial(s, keySerialNo), t, (int) (t + hours * 3600L));
		return startingAfter(found, t);
	}

	public KeyTransaction checkForKeyTransactionSchedulesBySerial(final GlamAccessObjectKey key, Date date, long hours) {
		if (key == null) {
			return null;
		}
		int t = seconds(date);
		final String keyId = key.getAccessObjectId();
		KeyTransaction found = keyTransaction(s -> keyById(s, keyId), t, (int) (t + hours * 3600L));
		return startingAfter(found, t);
	}

	/**
	 * Keeps the schedules whose transaction starts after the time, so that they add to, and do not
	 * repeat, those in force at the time.
	 */
	private static KeyTransaction startingAfter(KeyTransaction found, int t) {
		if (found == null) {
			return null;
		}
		List<GlamTransactionSchedule> later = new ArrayList<GlamTransactionSchedule>();
		for (GlamTransactionSchedule sched : found.getSchedules()) {
			Integer start = sched.getGlamTransaction() == null ? null : sched.getGlamTransaction().getTransactionDateStart();
			// Only schedules that start strictly after t are kept. A schedule with no start, or
			// with no transaction, is dropped, because it is already in force at t.
			if (start != null && start > t) {
				later.add(sched);
			}
		}
		return new KeyTransaction(found.getKey(), found.getObjHolderId(), found.isIsKeyholderActive(), later);
	}

	/**
	 * The schedules of the key found by its serial, once the fingerprint is matched to the
	 * keyholder of that key. A mismatch is logged as an event (when key and keyholder are known)
	 * and throws.
	 */
	public KeyTransaction findKeyTransactionSchedulesByFingerprint(String print, int keySerial, Date date) throws TransactionException {
		matchFingerprint(print, keySerial);
		return findKeyTransactionSchedulesBySerial(keySerial, date);
	}

	public KeyTransaction findKeyMobileTransactionSchedulesByFingerprint(String print, int keySerial, Date date) throws TransactionException {
		matchFingerprint(print, keySerial);
		return findKeyMobileTransactionSchedulesBySerial(keySerial, date);
	}

	private void matchFingerprint(String print, int keySerial) throws TransactionException {
		DaoFingerprint daoFingerprint = new DaoFingerprint(sessionFactory);
		Result<DaoFingerprint.FingerprintResult> match = daoFingerprint.findByThumprint(keySerial, print);
		if (match == null || match.getResult() == null || match.getResult().getFingerprint() == null) {
			logger.info("Fingerprint mismatch for key " + keySerial);
			if (match != null && match.getResult() != null) {
				EventLogStaticLockDao daoEventLog = new EventLogStaticLockDao();
				daoEventLog.setSessionFactory(sessionFactory);
				daoEventLog.logFingerprintMismatch(match.getResult().getGlamKey(), match.getResult().getGlamObjholder());
			}
			throw new TransactionException("Fingerprint mismatch", TransactionException.eTransactionError.FINGERPRINT_MISMATCH);
		}
	}

	/**
	 * The latest end among the key's schedules in force at or after the time; null when it has
	 * none or a schedule with no end.
	 */
	public Integer findMaxKeyTransactionSchedule(String keyId, Date date) {
		// The lookup only resolves the keyholder and returns null for an unknown or unassigned
		// key. The two queries below look at every usable schedule of that keyholder.
		KeyTransaction found = findKeyTransactionSchedules(keyId, date);
		if (found == null) {
			return null;
		}
		Session s = null;
		try {
			s = sessionFactory.openSession();
			int t = seconds(date);
			// Any usable schedule of the keyholder with no end makes the maximum unbounded,
			// whatever its start, so the method returns null.
			Number open = (Number) s.createCriteria(GlamTransactionSchedule.class)
					.createAlias("glamTransaction", "trans")
					.add(Expression.eq("glamTransactionSchedulePK.userId", found.getObjHolderId()))
					.add(Expression.eq("isSuspended", false))
					.add(Expression.eq("srmScheduleConfirmationStatus", IShareLockEnums.eScheduleConfirmation.APPROVED))
					.add(Expression.isNull("trans.transactionDateEnd"))
					.setProjection(Projections.rowCount()).uniqueResult();
			if (open != null && open.intValue() > 0) {
				return null;
			}
			// Example: usable ends 500 and 900 with t = 600 give 900. Ends before t are ignored.
			Number max = (Number) s.createCriteria(GlamTransactionSchedule.class)
					.createAlias("glamTransaction", "trans")
					.add(Expression.eq("glamTransactionSchedulePK.userId", found.getObjHolderId()))
					.add(Expression.eq("isSuspended", false))
					.add(Expression.eq("srmScheduleConfirmationStatus", IShareLockEnums.eScheduleConfirmation.APPROVED))
					.add(Expression.ge("trans.transactionDateEnd", t))
					.setProjection(Projections.max("trans.transactionDateEnd")).uniqueResult();
			return max == null ? null : max.intValue();
		} catch (HibernateException ex) {
			logger.error("Could not get maximum schedule end. " + ex);
			return null;
		} finally {
			close(s);
		}
	}

	/**
	 * Further usable schedules of the keyholder in other transactions of the group, in force at
	 * or after the time, that are not yet in the list; at most as many as bring the list to max.
	 */
	@SuppressWarnings("unchecked")
	public List<GlamTransactionSchedule> findTransactionGroupSchedules(Date date, List<GlamTransactionSchedule> schedules, String groupId, String objHolderId, int max) {
		List<GlamTransactionSchedule> extra = new ArrayList<GlamTransactionSchedule>();
		// Example: with max 10 and 7 schedules already in the list, at most 3 are added. A list
		// already at or above max returns an empty list.
		int room = max - (schedules == null ? 0 : schedules.size());
		if (room <= 0 || groupId == null || objHolderId == null) {
			return extra;
		}
		Set<GlamTransactionSchedulePK> known = new HashSet<GlamTransactionSchedulePK>();
		if (schedules != null) {
			for (GlamTransactionSchedule sched : schedules) {
				known.add(sched.getGlamTransactionSchedulePK());
			}
		}
		Session s = null;
		try {
			s = sessionFactory.openSession();
			List<GlamTransactionSchedule> found = s.createCriteria(GlamTransactionSchedule.class)
					.createAlias("glamTransaction", "trans")
					.add(Expression.eq("trans.transactionGroupId", groupId))
					.add(Expression.eq("glamTransactionSchedulePK.userId", objHolderId))
					.add(Expression.eq("isSuspended", false))
					.add(Expression.eq("srmScheduleConfirmationStatus", IShareLockEnums.eScheduleConfirmation.APPROVED))
					.add(Expression.or(Expression.isNull("trans.transactionDateEnd"), Expression.ge("trans.transactionDateEnd", seconds(date))))
					.addOrder(Order.asc("trans.transactionDateStart"))
					.list();
			for (GlamTransactionSchedule sched : found) {
				if (extra.size() >= room) {
					break;
				}
				// Schedules already in the list are recognised by their lock, keyholder and
				// transaction key, so none is added twice.
				if (!known.contains(sched.getGlamTransactionSchedulePK())) {
					initialize(sched);
					extra.add(sched);
				}
			}
		} catch (HibernateException ex) {
			logger.error("Could not get group schedules. " + ex);
		} finally {
			close(s);
		}
		// When the query fails, the schedules collected before the failure are still returned.
		return extra;
	}

	/**
	 * For each lock the keyholder left unsafe, the keyholder's latest schedule on that lock,
	 * marked as an unsafe schedule, so the key can go back and secure the lock.
	 */
	@SuppressWarnings("unchecked")
	public List<GlamTransactionSchedule> findUnsafeTransactions(String objHolderId) {
		List<GlamTransactionSchedule> unsafe = new ArrayList<GlamTransactionSchedule>();
		if (objHolderId == null) {
			return unsafe;
		}
		Session s = null;
		try {
			s = sessionFactory.openSession();
			List<GlamObjholderUnsafePoint> points = s.createCriteria(GlamObjholderUnsafePoint.class)
					.add(Expression.eq("glamObjholderUnsafePointPK.hupUserId", objHolderId)).list();
			for (GlamObjholderUnsafePoint point : points) {
				// The latest schedule is found by its transaction end. It is not limited to
				// approved or unsuspended schedules.
				List<GlamTransactionSchedule> latest = s.createCriteria(GlamTransactionSchedule.class)
						.createAlias("glamTransaction", "trans")
						.add(Expression.eq("glamTransactionSchedulePK.userId", objHolderId))
						.add(Expression.eq("glamTransactionSchedulePK.accessPointId", point.getAccessPointId()))
						.addOrder(Order.desc("trans.transactionDateEnd"))
						.setMaxResults(1).list();
				if (!latest.isEmpty()) {
					GlamTransactionSchedule sched = latest.get(0);
					initialize(sched);
					// The schedule is evicted before it is marked, so the session no longer tracks
					// it and the unsafe flag stays on the returned object only.
					s.evict(sched);
					sched.setUnsafeSchedule(true);
					unsafe.add(sched);
				}
			}
		} catch (HibernateException ex) {
			logger.error("Could not get unsafe schedules. " + ex);
		} finally {
			close(s);
		}
		return unsafe;
	}

	/**
	 * The unsafe schedules for a mobile key (the same rules as for other keys).
	 */
	public List<GlamTransactionSchedule> findUnsafeMobileTransactions(String objHolderId) {
		return findUnsafeTransactions(objHolderId);
	}

	/**
	 * The schedules of the key's keyholder in the transaction; null when the key is unknown or
	 * unassigned, or when the query fails.
	 */
	@SuppressWarnings("unchecked")
	public List<GlamTransactionSchedule> getSchedulesForKeyAndTrans(String keyId, String transId) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			GlamAccessObjectKey key = keyById(s, keyId);
			// Schedules are matched on the key's user id, not on its keyholder object.
			if (key == null || key.getUserId() == null) {
				return null;
			}
			return s.createCriteria(GlamTransactionSchedule.class)
					.add(Expression.eq("glamTransactionSchedulePK.userId", key.getUserId()))
					.add(Expression.eq("glamTransactionSchedulePK.transactionId", transId))
					.list();
		} catch (HibernateException ex) {
			logger.error("Could not get schedules for key " + keyId + ". " + ex);
			return null;
		} finally {
			close(s);
		}
	}

	// ===================================================================== key schedule tracking

	/**
	 * Records the schedules just handed to the key: one row per lock, keyholder and transaction,
	 * with the window and a hash of the transaction as sent, waiting for the key to confirm the
	 * download. Rows of the key not in the list are removed; a schedule that was sent before keeps
	 * its lock count.
	 */
	@SuppressWarnings("unchecked")
	public void trackKeySchedules(GlamAccessObjectKey key, List<DSchedule> schedules) {
		if (key == null) {
			return;
		}
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			List<GlamAoSchedule> existing = s.createCriteria(GlamAoSchedule.class)
					.add(Expression.eq("accessObjectId", key.getAccessObjectId())).list();
			Map<String, GlamAoSchedule> byKey = new HashMap<String, GlamAoSchedule>();
			for (GlamAoSchedule row : existing) {
				// Tracked rows are keyed by lock, keyholder and transaction joined with "|". The
				// incoming schedules below use the same format so that the two sets can be
				// compared.
				byKey.put(row.getAccessPointId() + "|" + row.getUserId() + "|" + row.getTransactionId(), row);
			}
			Set<String> sent = new HashSet<String>();
			if (schedules != null) {
				for (DSchedule sched : schedules) {
					String id = sched.getLockId() + "|" + sched.getObjHolderId() + "|" + sched.getTransId();
					// A repeated lock, keyholder and transaction in the list is written only once.
					if (!sent.add(id)) {
						continue;
					}
					// The transaction is read in this session so that its hash reflects what was
					// sent. An unknown transaction leaves the hash null.
					GlamTransaction trans = findByTransactionId(sched.getTransId(), s);
					boolean locationRequired = trans != null && trans.getGlamPoint() != null && trans.getGlamPoint().isLocationRequired();
					GlamAoSchedule row = byKey.get(id);
					if (row == null) {
						row = new GlamAoSchedule();
						row.setAccessObjectId(key.getAccessObjectId());
						row.setAccessPointId(sched.getLockId());
						row.setUserId(sched.getObjHolderId());
						row.setTransactionId(sched.getTransId());
					}
					row.setTransStart(sched.getTranStart());
					row.setTransEnd(sched.getTransEnd());
					row.setTransactionDiff(trans == null ? null : GeneralUtils.generateTransactionHash(trans, locationRequired));
					// Every row that is written loses its download status, so each resent schedule
					// waits for a new acknowledgement from the key.
					row.setDownloadStatus(null);
					row.setLastChangedBy(getLastChangedById());
					s.saveOrUpdate(row);
				}
			}
			// This runs after the loop, once the set of sent rows is complete. Any tracked row not
			// sent this time is removed.
			for (Map.Entry<String, GlamAoSchedule> entry : byKey.entrySet()) {
				if (!sent.contains(entry.getKey())) {
					s.delete(entry.getValue());
				}
			}
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("Could not track schedules of key " + key.getAccessObjectId() + ". " + ex);
			rollback(s);
		} finally {
			close(s);
		}
	}

	/**
	 * The key confirmed the download: its tracked schedules become CONFIRMED.
	 */
	public void acknowledgeSchedules(GlamAccessObjectKey key) {
		// Every tracked row of the key is updated, whatever its current status.
		setDownloadStatus(key, IShareLockEnums.eKeyScheduleConfirmation.CONFIRMED);
	}

	/**
	 * The key did not take the download: its tracked schedules go back to unconfirmed.
	 */
	public void nacknowledgeSchedules(GlamAccessObjectKey key) {
		setDownloadStatus(key, null);
	}

	@SuppressWarnings("unchecked")
	private void setDownloadStatus(GlamAccessObjectKey key, IShareLockEnums.eKeyScheduleConfirmation status) {
		if (key == null) {
			return;
		}
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			List<GlamAoSchedule> rows = s.createCriteria(GlamAoSchedule.class)
					.add(Expression.eq("accessObjectId", key.getAccessObjectId())).list();
			for (GlamAoSchedule row : rows) {
				row.setDownloadStatus(status);
				row.setLastChangedBy(getLastChangedById());
				s.update(row);
			}
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("Could not update schedule confirmations of key " + key.getAccessObjectId() + ". " + ex);
			rollback(s);
		} finally {
			close(s);
		}
	}

	// ===================================================================== transaction groups

	/**
	 * A new group with a generated id, saved with an ADDED history row.
	 */
	public GlamTransactionGroup createTransactionGroup(String groupName) throws HibernateException {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			// The new group gets a generated id, and that id is also the one in its history row.
			GlamTransactionGroup group = new GlamTransactionGroup(generateGUID(), groupName);
			group.setLastChangedBy(getLastChangedById());
			s.save(group);
			s.save(new DaoHistoryTransactionGroup().added(group, getLastChangedById()));
			s.getTransaction().commit();
			return group;
		} catch (HibernateException ex) {
			rollback(s);
			throw ex;
		} finally {
			close(s);
		}
	}

	public GlamTransactionGroup findTransactionGroup(String groupId) throws HibernateException {
		return findBy(GlamTransactionGroup.class, Expression.eq("transGroupId", groupId));
	}

	/**
	 * Deletes the group; its transactions stay, without a group. False when the group is unknown.
	 */
	public boolean deleteTransGroup(String groupId) throws HibernateException {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			GlamTransactionGroup group = findBy(GlamTransactionGroup.class, Expression.eq("transGroupId", groupId), s);
			if (group == null) {
				s.getTransaction().rollback();
				return false;
			}
			// The bulk update changes the rows directly and does not pass through the session.
			// refresh then reloads the group so that the copy being deleted matches the database.
			Query q = s.createQuery("UPDATE GlamTransaction SET transactionGroupId = null WHERE transactionGroupId = :groupId");
			q.setParameter("groupId", groupId);
			q.executeUpdate();
			s.refresh(group);
			s.delete(group);
			s.getTransaction().commit();
			return true;
		} catch (HibernateException ex) {
			rollback(s);
			throw ex;
		} finally {
			close(s);
		}
	}

	private Criteria groupCriteria(Session s, Criterion filter, Criterion filterGroupTrans) {
		Criteria crit = s.createCriteria(GlamTransactionGroup.class);
		if (filterGroupTrans != null) {
			// createAlias makes an inner join. With a transaction filter, groups without
			// transactions never match, and a group matching through several transactions is
			// counted and listed once.
			crit.createAlias("groupTransactions", "trans");
			crit.add(filterGroupTrans);
		}
		if (filter != null) {
			crit.add(filter);
		}
		return crit;
	}

	public int getTransactionGroupCount(Criterion filter, Criterion filterGroupTrans) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			Number num = (Number) groupCriteria(s, filter, filterGroupTrans)
					.setProjection(Projections.countDistinct("transGroupId")).uniqueResult();
			return num == null ? 0 : num.intValue();
		} catch (HibernateException ex) {
			logger.error("Could not count transaction groups. " + ex);
			return 0;
		} finally {
			close(s);
		}
	}

	/**
	 * One page of groups matching the filters, each once; null when the query fails.
	 */
	@SuppressWarnings("unchecked")
	public List<GlamTransactionGroup> getTransGroupList(int limit, int offset, Order order, Criterion filter, Criterion filterGroupTrans) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			List<String> ids = groupCriteria(s, filter, filterGroupTrans)
					.setProjection(Projections.distinct(Projections.property("transGroupId"))).list();
			if (ids.isEmpty()) {
				return new ArrayList<GlamTransactionGroup>();
			}
			Criteria crit = s.createCriteria(GlamTransactionGroup.class).add(Expression.in("transGroupId", ids));
			if (order != null) {
				crit.addOrder(order);
			}
			List<GlamTransactionGroup> groups = crit.setFirstResult(offset).setMaxResults(limit).list();
			for (GlamTransactionGroup group : groups) {
				// The transactions of each group are loaded here, so callers can read them after
				// the session closes.
				Hibernate.initialize(group.getGroupTransactions());
			}
			return groups;
		} catch (HibernateException ex) {
			logger.error("Could not get transaction groups. " + ex);
			return null;
		} finally {
			close(s);
		}
	}

	// ===================================================================== mobile transactions

	/**
	 * A mobile transaction is a transaction (time window at a point) scheduled for pairs of locks
	 * and keyholders. Creates the transaction and its schedules.
	 */
	public MobileTransactionResult createMobileTransaction(MobileTransaction mobile) {
		MobileTransactionResult result = new MobileTransactionResult();
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			GlamTransaction trans = new GlamTransaction();
			applyMobile(trans, mobile);
			// A new mobile transaction always pairs the n-th lock with the n-th keyholder. An
			// unknown lock or keyholder only adds an error; the transaction and the other
			// schedules are still committed.
			trans.setTransactionIsOwner(Boolean.TRUE);
			trans.setLastChangedBy(getLastChangedById());
			String id = super.add(trans, s);
			s.save(new DaoHistoryTransaction().added(trans, getLastChangedById()));
			// The id is set on the request before its schedules are added, so the returned mobile
			// transaction carries it.
			mobile.setTransId(id);
			addSchedules(s, trans, mobile, true, result);
			s.getTransaction().commit();
			result.setMobileTransaction(mobile);
		} catch (HibernateException ex) {
			logger.error("Could not create mobile transaction. " + ex);
			rollback(s);
			result.getErrorList().add(new InternalServerError("Could not create mobile transaction.", "SFC_ERR_GENERAL"));
		} finally {
			close(s);
		}
		return result;
	}

	/**
	 * Updates the window, point and description of the mobile transaction.
	 */
	public MobileTransactionResult updateMobileTransaction(MobileTransaction mobile) {
		MobileTransactionResult result = new MobileTransactionResult();
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			GlamTransaction trans = findByTransactionId(mobile.getTransId(), s);
			if (trans == null) {
				result.getErrorList().add(new EntityNotFoundError("transId", mobile.getTransId()));
				s.getTransaction().rollback();
				return result;
			}
			applyMobile(trans, mobile);
			trans.setLastChangedBy(getLastChangedById());
			s.update(trans);
			s.save(new DaoHistoryTransaction().updated(trans, getLastChangedById()));
			s.getTransaction().commit();
			result.setMobileTransaction(mobile);
		} catch (HibernateException ex) {
			logger.error("Could not update mobile transaction. " + ex);
			rollback(s);
			result.getErrorList().add(new InternalServerError("Could not update mobile transaction.", "SFC_ERR_GENERAL"));
		} finally {
			close(s);
		}
		return result;
	}

	/**
	 * Deletes the mobile transaction with all its schedules.
	 */
	public MobileTransactionResult deleteMobileTransaction(String transId) {
		MobileTransactionResult result = new MobileTransactionResult();
		GlamTransaction trans = deleteCompleteTransaction(transId);
		if (trans == null) {
			result.getErrorList().add(new EntityNotFoundError("transId", transId));
			return result;
		}
		MobileTransaction mobile = new MobileTransaction();
		mobile.setTransId(trans.getTransactionId());
		mobile.setTransDesc(trans.getTransactionDescription());
		mobile.setTranStart(trans.getTransactionDateStart());
		mobile.setTransEnd(trans.getTransactionDateEnd());
		mobile.setPointId(trans.getPointId());
		result.setMobileTransaction(mobile);
		return result;
	}

	/**
	 * Adds schedules to the mobile transaction: paired, the n-th lock goes with the n-th
	 * keyholder; otherwise every lock with every keyholder.
	 */
	public MobileTransactionResult addToMobileTransaction(MobileTransaction mobile, boolean paired) {
		return changeMobileSchedules(mobile, paired, true);
	}

	/**
	 * Removes those schedules from the mobile transaction.
	 */
	public MobileTransactionResult delFromMobileTransaction(MobileTransaction mobile, boolean paired) {
		return changeMobileSchedules(mobile, paired, false);
	}

	private MobileTransactionResult changeMobileSchedules(MobileTransaction mobile, boolean paired, boolean add) {
		MobileTransactionResult result = new MobileTransactionResult();
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			GlamTransaction trans = findByTransactionId(mobile.getTransId(), s);
			if (trans == null) {
				result.getErrorList().add(new EntityNotFoundError("transId", mobile.getTransId()));
				s.getTransaction().rollback();
				return result;
			}
			if (add) {
				addSchedules(s, trans, mobile, paired, result);
			} else {
				DaoHistoryTransactionSchedule daoHisSched = new DaoHistoryTransactionSchedule();
				for (String[] pair : pairs(mobile, paired)) {
					GlamTransactionSchedule sched = (GlamTransactionSchedule) s.get(GlamTransactionSchedule.class,
							new GlamTransactionSchedulePK(pair[0], pair[1], trans.getTransactionId()));
					if (sched == null) {
						// A missing schedule is reported under "lockId" with the lock of the pair,
						// even when it is the keyholder that has no schedule there.
						result.getErrorList().add(new EntityNotFoundError("lockId", pair[0]));
						continue;
					}
					GlamHisTransactionSchedule his = daoHisSched.fromSchedule(sched, getLastChangedById());
					his.setHisAction(DaoHistoryTransactionSchedule.DELETED);
					s.save(his);
					s.delete(sched);
				}
			}
			s.getTransaction().commit();
			result.setMobileTransaction(mobile);
		} catch (HibernateException ex) {
			logger.error("Could not change mobile transaction schedules. " + ex);
			rollback(s);
			result.getErrorList().add(new InternalServerError("Could not change mobile transaction.", "SFC_ERR_GENERAL"));
		} finally {
			close(s);
		}
		return result;
	}

	private static void applyMobile(GlamTransaction trans, MobileTransaction mobile) {
		trans.setTransactionDescription(mobile.getTransDesc());
		trans.setTransactionDateStart(mobile.getTranStart());
		trans.setTransactionDateEnd(mobile.getTransEnd());
		trans.setTransactionJobCard(mobile.getJobCard());
		trans.setPointId(mobile.getPointId());
	}

	/**
	 * Lock and keyholder id pairs of the mobile transaction.
	 */
	private static List<String[]> pairs(MobileTransaction mobile, boolean paired) {
		List<String[]> pairs = new ArrayList<String[]>();
		List<String> locks = mobile.getLocks() == null ? Collections.<String>emptyList() : mobile.getLocks();
		List<String> keyholders = mobile.getKeyholders() == null ? Collections.<String>emptyList() : mobile.getKeyholders();
		if (paired) {
			// Example: locks A, B, C and keyholders x, y give, paired, (A, x) and (B, y), with C
			// ignored. Unpaired they give all six combinations.
			for (int i = 0; i < Math.min(locks.size(), keyholders.size()); i++) {
				pairs.add(new String[] { locks.get(i), keyholders.get(i) });
			}
		} else {
			for (String lock : locks) {
				for (String keyholder : keyholders) {
					pairs.add(new String[] { lock, keyholder });
				}
			}
		}
		return pairs;
	}

	private void addSchedules(Session s, GlamTransaction trans, MobileTransaction mobile, boolean paired, MobileTransactionResult result) {
		Map<String, GlamAccessPoint> locks = new HashMap<String, GlamAccessPoint>();
		for (String[] pair : pairs(mobile, paired)) {
			GlamAccessPoint lock = locks.get(pair[0]);
			// Each lock is looked up once and kept for the following pairs. An unknown lock is not
			// kept, so it is looked up and reported again for each of its pairs.
			if (lock == null) {
				lock = (GlamAccessPoint) s.get(GlamAccessPoint.class, pair[0]);
				if (lock == null) {
					result.getErrorList().add(new EntityNotFoundError("lockId", pair[0]));
					continue;
				}
				locks.put(pair[0], lock);
			}
			// The keyholder is checked on every pair.
			if (s.get(GlamObjholder.class, pair[1]) == null) {
				result.getErrorList().add(new EntityNotFoundError("userId", pair[1]));
				continue;
			}
			saveSchedule(s, trans, lock, pair[1], mobile.getJobCard());
		}
	}

	/**
	 * Saves (or replaces) the schedule of the keyholder on the lock in the transaction, with an
	 * ADDED history row. A lock shared to this system by its owner needs the owner's approval.
	 */
	private void saveSchedule(Session s, GlamTransaction trans, GlamAccessPoint lock, String userId, String jobCard) {
		GlamTransactionSchedule sched = new GlamTransactionSchedule(lock.getAccessPointId(), userId, trans.getTransactionId());
		sched.setTransactionOperation(IShareLockEnums.eScheduleOperation.ACCESS);
		sched.setSrmScheduleConfirmationStatus(lock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY
				? IShareLockEnums.eScheduleConfirmation.PENDING : IShareLockEnums.eScheduleConfirmation.APPROVED);
		sched.setTransSchedIsOwner(true);
		sched.setIsSuspended(false);
		sched.setSchedJobCard(jobCard);
		sched.setLastChangedOn(new Date());
		sched.setLastChangedBy(getLastChangedById());
		s.saveOrUpdate(sched);
		s.save(new DaoHistoryTransactionSchedule().added(sched, getLastChangedById()));
	}

	/**
	 * Schedules the keyholders of the mobile transaction on every lock tagged with the tag.
	 */
	@SuppressWarnings("unchecked")
	public MobileBatchResult createBatchSchedule(MobileTransaction mobile, Integer apTagId, Integer domainId) throws HibernateException {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			List<GlamAccessPoint> locks = s.createCriteria(GlamAccessPoint.class)
					.createAlias("glamTagCollection", "tag")
					.add(Expression.eq("tag.tagId", apTagId))
					.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
					.list();
			return batch(s, mobile, locks);
		} finally {
			close(s);
		}
	}

	/**
	 * Schedules the keyholders of the mobile transaction on every lock of the domain (and, with a
	 * tag, only those tagged with it).
	 */
	@SuppressWarnings("unchecked")
	public MobileBatchResult createBatchScheduleDomained(MobileTransaction mobile, Integer apTagId, Integer domainId) throws HibernateException {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			List<GlamDomainAccessPoint> domainLocks = s.createCriteria(GlamDomainAccessPoint.class)
					.add(Expression.eq("glamDomainAccessPointPK.domainId", domainId)).list();
			List<GlamAccessPoint> locks = new ArrayList<GlamAccessPoint>();
			for (GlamDomainAccessPoint dap : domainLocks) {
				GlamAccessPoint lock = dap.getGlamAccessPoint();
				if (lock == null) {
					continue;
				}
				if (apTagId != null) {
					// One count query runs for each lock of the domain to check the tag.
					Number tagged = (Number) s.createCriteria(GlamAccessPoint.class)
							.createAlias("glamTagCollection", "tag")
							.add(Expression.eq("accessPointId", lock.getAccessPointId()))
							.add(Expression.eq("tag.tagId", apTagId))
							.setProjection(Projections.rowCount()).uniqueResult();
					if (tagged == null || tagged.intValue() == 0) {
						continue;
					}
				}
				locks.add(lock);
			}
			return batch(s, mobile, locks);
		} finally {
			close(s);
		}
	}

	/**
	 * The caller opens and closes the session. On failure this rolls back and rethrows.
	 */
	private MobileBatchResult batch(Session s, MobileTransaction mobile, List<GlamAccessPoint> locks) throws HibernateException {
		MobileBatchResult result = new MobileBatchResult();
		List<String> failures = new ArrayList<String>();
		int schedules = 0;
		int succeeded = 0;
		try {
			s.beginTransaction();
			// The transaction given by id is reused if it exists. Otherwise a new one is created
			// from the request, and its id is written back to the request.
			GlamTransaction trans = mobile.getTransId() == null ? null : findByTransactionId(mobile.getTransId(), s);
			if (trans == null) {
				trans = new GlamTransaction();
				applyMobile(trans, mobile);
				trans.setTransactionIsOwner(Boolean.TRUE);
				trans.setLastChangedBy(getLastChangedById());
				mobile.setTransId(super.add(trans, s));
				s.save(new DaoHistoryTransaction().added(trans, getLastChangedById()));
			}
			List<String> keyholders = mobile.getKeyholders() == null ? Collections.<String>emptyList() : mobile.getKeyholders();
			for (GlamAccessPoint lock : locks) {
				// Locks that are only discovered cannot be scheduled.
				if (lock.getAccessPointComStatus() == com.elranix.glam.api.Lock.eLockCommissionState.DISCOVERED) {
					failures.add(lock.getAccessPointId());
					continue;
				}
				// Keyholder ids are not checked here, unlike in addSchedules.
				for (String keyholder : keyholders) {
					saveSchedule(s, trans, lock, keyholder, mobile.getJobCard());
					schedules++;
				}
				// A lock counts as a success even when there are no keyholders. Example: 5 locks,
				// one of them discovered, and 2 keyholders give 8 schedules, 5 locks in total, 4
				// successes and 1 failure.
				succeeded++;
			}
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			rollback(s);
			throw ex;
		}
		result.setNumSchedules(schedules);
		result.setTotalLocks(locks.size());
		result.setSuccessLocks(succeeded);
		result.setFailures(failures);
		return result;
	}
}
