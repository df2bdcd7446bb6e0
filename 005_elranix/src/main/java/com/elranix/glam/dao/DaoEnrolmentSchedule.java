package com.elranix.glam.dao;

import com.elranix.glam.dbo.BaseUserOnly;
import com.elranix.glam.dbo.GlamAccessObject;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.sog.logic.dbo.GlamEnrolmentSchedule;
import com.elranix.glam.dbo.fingerprint.GlamFingerprint;
import com.elranix.glam.dbo.fingerprint.GlamHisEnrolmentSchedule;
import com.elranix.glam.dbo.fingerprint.GlamHisFingerprint;
import com.elranix.glam.exception.InvalidOperationErrorException;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.sog.logic.api.Fingerprint;
import com.elranix.sog.logic.api.FingerprintEnrolmentSchedule;
import com.elranix.glam.utils.DateUtils;
import com.elranix.glam.workflow.IScheduleApprovalFlow;
import com.elranix.hibernate.CriterionUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.sog.ext.exam.result.CenterResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StaleObjectStateException;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/**
 * Data access for fingerprint enrolment schedules. Each public operation comes in two forms: one
 * opens its own session and transaction, and one works inside a session the caller already owns
 * and leaves commit or rollback to that caller.
 */
public class DaoEnrolmentSchedule extends DaoNumericId<GlamEnrolmentSchedule> {

	/**
	 * Logging access.
	 */
	private static final Logger logger = Logger.getLogger(GlamEnrolmentSchedule.class);

	/**
	 * Default constructor.
	 */
	public DaoEnrolmentSchedule() {
		super();
	}

	/**
	 * Preferred constructor.
	 *
	 * @param sessionFactory The factory to use.
	 */
	public DaoEnrolmentSchedule(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Generate the criteria onto which further filters could be added.
	 *
	 * @param start Start time to select against
	 * @param end End time to select against
	 * @return the criteria
	 */
	public Criterion baseCriteria(Integer start, Integer end) {

		Criterion filter = null;
		if ((start != null) && (end != null)) {
			Criterion tds = Expression.between("enrolSchedStart", start, end);
			Criterion tde = Expression.between("enrolSchedEnd", start, end);
			Criterion td = Expression.or(tds, tde);

			Criterion tds_in_btn = Expression.le("enrolSchedStart", start);
			Criterion tde_in_btn = Expression.ge("enrolSchedEnd", end);
			Criterion td_in_btn = Expression.and(tds_in_btn, tde_in_btn);

			// A schedule matches if its start or its end lies inside the window, or if it covers
			// the whole window. For a window of 100..200, the schedule 50..300 has neither end
			// inside the window and is matched only by this last clause.
			td = Expression.or(td, td_in_btn);

			filter = and(filter, td);
		}
		return filter;
	}

	/**
	 * Retrieve a list of enrolments.
	 *
	 * @param transDate
	 * @param startTime
	 * @param endTime
	 * @param boxNo
	 * @param firstName
	 * @param lastName
	 * @param offset
	 * @param limit
	 * @return A list of schedules.
	 * @throws UnknownEntityException
	 */
	public CenterResult<FingerprintEnrolmentSchedule> get(
			Integer transDate, boolean spanTransDate,
			Integer startTime, Integer endTime,
			String boxNo, String firstName, String lastName,
			int offset, int limit
	) throws
			UnknownEntityException, InvalidOperationErrorException {
		CenterResult<FingerprintEnrolmentSchedule> results = new CenterResult<>();

		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();

			// A HibernateException is logged and not rethrown, so the caller receives an empty
			// result rather than an error.
			results = get(s, transDate, spanTransDate, startTime, endTime, boxNo, firstName, lastName, offset, limit);

			s.getTransaction().commit();

		} catch (HibernateException ex) {
			logger.error("Could not retrieve fingerprint enrolment schedules. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return results;
	}

	/**
	 * Both name filters are ANDed when both are given, and an empty or null name adds no filter.
	 * "*" becomes the SQL LIKE wildcard, so "Sm*" matches "Smith". Any "%" or "_" typed in the
	 * input also acts as a wildcard.
	 */
	private Criterion keyholderCriterion(String firstName, String lastName) {
		Criterion critKeyholder = null;
		if (!StringUtils.isEmpty(firstName)) {
			firstName = firstName.replace("*", "%");
			critKeyholder = Expression.like("keyholder.usrFirstname", firstName);
		}
		if (!StringUtils.isEmpty(lastName)) {
			if (critKeyholder != null) {
				lastName = lastName.replace("*", "%");
				critKeyholder = Expression.and(
						critKeyholder,
						Expression.like("keyholder.usrLastname", lastName)
				);
			} else {
				lastName = lastName.replace("*", "%");
				critKeyholder = Expression.like("keyholder.usrLastname", lastName);
			}
		}
		return critKeyholder;
	}

	/**
	 * The box number follows the same "*" to "%" wildcard rule as the names.
	 */
	private Criterion keyCriterion(String boxNo) {
		Criterion critKey = null;
		if (!StringUtils.isEmpty(boxNo)) {
			boxNo = boxNo.replace("*", "%");
			critKey = Expression.like("key.keyBoxNo", boxNo);
		}

		return critKey;
	}

	
	/**
	 * Retrieve a list of enrolments.
	 *
	 * @param s
	 * @param transDate
	 * @param startTime
	 * @param endTime
	 * @param boxNo
	 * @param firstName
	 * @param lastName
	 * @param offset
	 * @param limit
	 * @return A list of schedules.
	 * @throws HibernateException
	 */
	public CenterResult<FingerprintEnrolmentSchedule> get(
			Session s,
			Integer transDate, boolean spanTransDate,
			Integer startTime, Integer endTime,
			String boxNo, String firstName, String lastName,
			int offset, int limit
	) throws
			HibernateException {

		CenterResult<FingerprintEnrolmentSchedule> result = new CenterResult<>();

		Criterion critBaseFilter = null;
		// A time range needs both bounds and then takes precedence. transDate is used only when
		// the range is incomplete, and with neither of them every non-deleted schedule is
		// returned.
		if ((startTime != null) && (endTime != null)) {
			critBaseFilter = baseCriteria(startTime, endTime);	
        } else if(transDate != null) {
				critBaseFilter = CriterionUtils.fromDate(transDate, spanTransDate, "enrolSchedStart", "enrolSchedEnd");
        }

		// Build the base criteria
		Criteria crit = s
				.createCriteria(GlamEnrolmentSchedule.class)
				.add(Expression.eq("isDeleted", false))
				.addOrder(
						Order.desc("enrolSchedEnd")
				);

		if (critBaseFilter != null) {
			crit.add(critBaseFilter);
		}

		// Retrieve the criteria for firstname & lastname of the keyholder
		Criterion critKeyholder = keyholderCriterion(firstName, lastName);
		if (critKeyholder != null) {
			// The join to the keyholder is added only when a name filter exists, so schedules
			// without a keyholder are still listed when no name is given.
			crit.createAlias("glamObjectholder", "keyholder");
			crit.add(critKeyholder);
		}

		// Add the criteria for the keybox number
		Criterion critKey = keyCriterion(boxNo);
		if (critKey != null) {
			// The key alias is likewise created only when filtering by box number.
			crit.createAlias("glamKey", "key");
			crit.add(critKey);
		}

		// Determine the total rows to be returned
		Number num = (Number) crit
				.setProjection(Projections.rowCount())
				.uniqueResult();
		// If the count query returns null, the result keeps no list and no count.
		if (num != null) {
			result.setCount(num.intValue());

			// The row-count projection replaced the select list and the result transformer. Both
			// must be reset before listing, or the page query would return counts instead of
			// entities.
			crit.setProjection(null);
			crit.setResultTransformer(Criteria.ROOT_ENTITY);

			// Paging is applied only after counting, so the count covers all matches and not only
			// the current page.
			Iterator<GlamEnrolmentSchedule> it = crit
					.setMaxResults(limit)
					.setFirstResult(offset)
					.list()
					.iterator();

			List<FingerprintEnrolmentSchedule> schedules = new ArrayList<>();
			while (it.hasNext()) {
				GlamEnrolmentSchedule glamEnrolmentSchedule = it.next();
				FingerprintEnrolmentSchedule enrolSchedule = new FingerprintEnrolmentSchedule();

				enrolSchedule.setId(glamEnrolmentSchedule.getEnrolSchedId());

				enrolSchedule.setAccessObjectId(glamEnrolmentSchedule.getAccessObjectId());

				enrolSchedule.setUserId(glamEnrolmentSchedule.getObjholderUserId());
				KrfUser glamObjectholder = glamEnrolmentSchedule.getGlamObjectholder();
				if (glamObjectholder != null) {
					// Names are shown as "first, last". A null part appears as the text "null".
					String fullName = glamObjectholder.getUsrFirstname() + ", " + glamObjectholder.getUsrLastname();
					enrolSchedule.setKeyholderFullName(fullName);
				}

				GlamAccessObjectKey glamKey = glamEnrolmentSchedule.getGlamKey();
				if (glamKey != null) {
					enrolSchedule.setKeyBoxNo(glamKey.getKeyBoxNo());
				}
				
				KrfUser glamUser = glamEnrolmentSchedule.getRequestUser();
				if (glamUser != null) {
					String fullName = glamUser.getUsrFirstname() + ", " + glamUser.getUsrLastname();
					enrolSchedule.setRequesterFullName(fullName);
				}

				if (glamEnrolmentSchedule.getEnrolSchedComplete() != null) {
					enrolSchedule.setIsComplete(glamEnrolmentSchedule.getEnrolSchedComplete());
				}
				enrolSchedule.setStart(glamEnrolmentSchedule.getEnrolSchedStart());
				enrolSchedule.setEnd(glamEnrolmentSchedule.getEnrolSchedEnd());
				enrolSchedule.setFingerprintCount(glamEnrolmentSchedule.getEnrolFingerprintCount());
				enrolSchedule.setClearFingerprints(glamEnrolmentSchedule.getEnrolClearPrevious());

				schedules.add(enrolSchedule);
			}
			result.setList(schedules);
		}

		return result;
	}

	/**
	 * Create a new fingerprint enrolment schedule.
	 *
	 * @param enrolSchedule - The underlying schedule for the enrolment
	 * @param userId - The user creating this schedule
	 * @param minEnrolFingerprints
	 * @param maxEnrolFingerprints
	 * @return The created fingerprint schedule
	 * @throws UnknownEntityException
	 * @throws InvalidOperationErrorException
	 */
	public FingerprintEnrolmentSchedule create(
			FingerprintEnrolmentSchedule enrolSchedule, String userId, 
			Integer minEnrolFingerprints, Integer maxEnrolFingerprints
	) throws
			UnknownEntityException, InvalidOperationErrorException {

		FingerprintEnrolmentSchedule created = null;

		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();

			created = create(s, enrolSchedule, userId, minEnrolFingerprints, maxEnrolFingerprints);

			s.getTransaction().commit();

		} catch (HibernateException ex) {
			logger.error("Could not create fingerprint enrolment schedule. " + ex);
			// Unlike the listing call, creation failures are rethrown after logging.
			throw ex;
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}

		return created;
	}

	/**
	 * Create a new fingerprint enrolment schedule.
	 *
	 * @param s
	 * @param enrolSchedule - The underlying schedule for the enrolment
	 * @param userId - The user creating this schedule
	 * @param minEnrolFingerprints
	 * @param maxEnrolFingerprints
	 * @return The created fingerprint schedule
	 * @throws HibernateException
	 * @throws UnknownEntityException
	 * @throws InvalidOperationErrorException
	 */
	public FingerprintEnrolmentSchedule create(
			Session s, FingerprintEnrolmentSchedule enrolSchedule, 
			String userId, 
            Integer minEnrolFingerprints, Integer maxEnrolFingerprints
	) throws
			HibernateException, UnknownEntityException, InvalidOperationErrorException {

		// One timestamp is taken so that requestedOn stays the same for the whole request.
		Date now = Calendar.getInstance().getTime();
		GlamEnrolmentSchedule glamEnrolmentSchedule = new GlamEnrolmentSchedule();

		// Validate the requesting user
		KrfUser krfUser = (KrfUser) s.createCriteria(KrfUser.class)
				.add(Expression.eq("usrId", userId))
				.uniqueResult();
		if (krfUser == null) {
			throw new UnknownEntityException("userId", userId, "Unknown user requesting access");
		}
		glamEnrolmentSchedule.setRequestedById(userId);
		glamEnrolmentSchedule.setRequestedOn(now);

		// Populate start date
		if (enrolSchedule.getStart() != null) {
			glamEnrolmentSchedule.setEnrolSchedStart(enrolSchedule.getStart());
		} else {
			// A missing start or end defaults to the start or end of the current day.
			glamEnrolmentSchedule.setEnrolSchedStart(DateUtils.fromUTCDate(DateUtils.startOfDay()));
		}

		// Populate end date
		if (enrolSchedule.getEnd() != null) {
			glamEnrolmentSchedule.setEnrolSchedEnd(enrolSchedule.getEnd());
		} else {
			glamEnrolmentSchedule.setEnrolSchedEnd(DateUtils.fromUTCDate(DateUtils.endOfDay()));
		}

		// Populate fingerprint count
		
		glamEnrolmentSchedule.setEnrolFingerprintCount(enrolSchedule.getFingerprintCount());
				
		if (enrolSchedule.getClearFingerprints() != null) {
			glamEnrolmentSchedule.setEnrolClearPrevious(enrolSchedule.getClearFingerprints());
		} else {
			// A null clear flag is stored as false. The branch below unboxes this value, so it
			// must never be null.
			glamEnrolmentSchedule.setEnrolClearPrevious(false);
		}
		glamEnrolmentSchedule.setLastChangedBy(userId);

		// Validate the keyholder
		KrfUser keyholder = (KrfUser) s.createCriteria(KrfUser.class)
				.add(Expression.eq("usrId", enrolSchedule.getUserId()))
				.uniqueResult();
		if (keyholder == null) {
			throw new UnknownEntityException(
					"userId",
					enrolSchedule.getUserId(),
					"Unknown keyholder specified for enrolment"
			);
		}
		glamEnrolmentSchedule.setObjholderUserId(enrolSchedule.getUserId());

		// Validate the key and check if it is not already scheduled for enrolment
		GlamAccessObject glamAccessObject = (GlamAccessObject) s.createCriteria(GlamAccessObjectKey.class)
				.add(Expression.eq("accessObjectId", enrolSchedule.getAccessObjectId()))
				.uniqueResult();
		if (glamAccessObject == null) {
			throw new UnknownEntityException(
					"accessObjectId", enrolSchedule.getAccessObjectId(),
					"Unknown key specified for the enrolment"
			);
		}

		// Look for other open schedules of this key that clash with the new one
		Criteria critGlamEnrolSchedule = s
				.createCriteria(GlamEnrolmentSchedule.class)
				.add(Expression.eq("accessObjectId", enrolSchedule.getAccessObjectId()))
				.add(Expression.eq("enrolSchedComplete", false)) // Not Complete
				.add(Expression.eq("isDeleted", false)); // Not Deleted

		Criterion critStart = Expression.and(
				Expression.ge("enrolSchedStart", glamEnrolmentSchedule.getEnrolSchedStart()),
				Expression.le("enrolSchedStart", glamEnrolmentSchedule.getEnrolSchedEnd())
		);
		Criterion critEnd = Expression.and(
				Expression.le("enrolSchedStart", glamEnrolmentSchedule.getEnrolSchedStart()),
				Expression.ge("enrolSchedEnd", glamEnrolmentSchedule.getEnrolSchedStart())
		);
		critGlamEnrolSchedule.add(
				Expression.or(
						critStart,
						critEnd
				)
		);

		Number num = (Number) critGlamEnrolSchedule
				.setProjection(Projections.rowCount())
				.uniqueResult();
		// Any matching open, undeleted schedule for the same key blocks creation.
		if ((num != null) && ((num.intValue() >= 1))) {
			logger.error("Already active schedule for this key");
			throw new InvalidOperationErrorException(
					new InvalidOperationError(
							"SFC_DUPLICATE",
							"SFC_ACTIVE_SCHEDULE",
							"Already active enrolment schedule present"
					)
			);
		}
		// Old fingerprints are removed in the same transaction before the new schedule is saved.
		// If a later step fails, the whole creation is rolled back, deletions included.
		if (glamEnrolmentSchedule.getEnrolClearPrevious()) {
			/*
			 * Delete the previous fingerprints of the keyholder
			 */
			List<GlamFingerprint> dboOldFingerprints = s.createCriteria(GlamFingerprint.class)
					.add(Expression.eq("fpUserId", enrolSchedule.getUserId()))
					.list();
			for (GlamFingerprint dboOldFp : dboOldFingerprints) {
				dboOldFp.setLastChangedBy(userId);

				// Delete...
				s.delete(dboOldFp);

				// Every deleted fingerprint gets a matching history row, so the deletion stays
				// traceable.
				GlamHisFingerprint hisFingerprint = GlamHisFingerprint.deleted(dboOldFp);
				s.save(hisFingerprint);
			}
		}

		glamEnrolmentSchedule.setAccessObjectId(enrolSchedule.getAccessObjectId());
		// New schedules always start unapproved and incomplete. Only approve and enrol change
		// these flags.
		glamEnrolmentSchedule.setEnrolSchedApproved(false);
		glamEnrolmentSchedule.setEnrolSchedComplete(false);

		// The schedule must be saved before its id is read below and before the history row copies
		// it.
		s.save(glamEnrolmentSchedule);

		GlamHisEnrolmentSchedule history = GlamHisEnrolmentSchedule.created(glamEnrolmentSchedule);
		s.save(history);

		enrolSchedule.setId(glamEnrolmentSchedule.getEnrolSchedId());

		return enrolSchedule;
	}

	/**
	 * Approve a schedule.
	 *
	 * @param enrolmentApprovalWorkflow The workflow to allow...
	 * @param id - Schedule identifier
	 * @param userId - The User approving the schedule.
	 * @return The success flag.
	 * @throws UnknownEntityException
	 * @throws InvalidOperationErrorException
	 */
	public boolean approve(
			IScheduleApprovalFlow enrolmentApprovalWorkflow,
			int id, String userId) throws UnknownEntityException, InvalidOperationErrorException {
		Session s = null;
		boolean success = false;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();

			success = approve(s, enrolmentApprovalWorkflow, id, userId);

			s.getTransaction().commit();

		} catch (StaleObjectStateException ex) {
			logger.error("Object already handled by another session. " + ex);
			throw new InvalidOperationErrorException(
					new InvalidOperationError(
							"SFC_HANDLED",
							"SFC_ALREADY_APPROVED",
							"Already approved"
					)
			);

		} catch (HibernateException ex) {
			logger.error("Could not approve fingerprint enrolment schedule. " + ex);
			success = false;
		} finally {
			if (s != null) {

				// Check if the transaction is pending & if so roll back
				if ((s.getTransaction() != null) && (s.getTransaction().isActive())) {
					s.getTransaction().rollback();
				}

				s.clear();
				s.close();
			}
		}
		return success;
	}

	public boolean approve(
			Session s,
			IScheduleApprovalFlow enrolmentApprovalWorkflow,
			int id, String userId) throws HibernateException, UnknownEntityException, InvalidOperationErrorException {
		boolean success = false;

		// Load the schedule by id
		GlamEnrolmentSchedule glamEnrolmentSchedule = (GlamEnrolmentSchedule) s
				.createCriteria(GlamEnrolmentSchedule.class)
				.add(Expression.eq("enrolSchedId", id))
				.uniqueResult();

		if (glamEnrolmentSchedule == null) {
			logger.warn("Could not find schedule request for: " + id);
			throw new UnknownEntityException("endrolSchedId", id);
		}

		// Check if the schedule is already approved
		if ((Objects.equals(true, glamEnrolmentSchedule.getEnrolSchedApproved()))) {
			throw new InvalidOperationErrorException(
					new InvalidOperationError(
							"SFC_HANDLED",
							"SFC_ALREADY_APPROVED",
							"Already approved"
					)
			);
		}

		// The workflow decides the outcome, so the stored flag may end up false even after this
		// call.
		boolean approved = enrolmentApprovalWorkflow.approve(s, userId, id);

		glamEnrolmentSchedule.setLastChangedBy(userId);
		glamEnrolmentSchedule.setEnrolSchedApproved(approved);

		s.update(glamEnrolmentSchedule);

		GlamHisEnrolmentSchedule history = GlamHisEnrolmentSchedule.approved(glamEnrolmentSchedule);
		s.save(history);
		success = true;

		return success;
	}

	/**
	 * Enrol the key for the specified schedules.
	 *
	 * @param keySerial - The key serial number identifying the key
	 * @param fingerprint - The template to be stored against the key
	 * @param userId - The enroler requesting the enrolment
	 * @return The success flag.
	 * @throws UnknownEntityException
	 * @throws InvalidOperationErrorException
	 */
	public boolean enrol(int keySerial, Fingerprint[] fingerprint, String userId) throws UnknownEntityException, InvalidOperationErrorException {
		return enrol(keySerial, fingerprint, userId, null);
	}

	/**
	 * As {@link #enrol(int, Fingerprint[], String)}, the templates stored encrypted with
	 * encryptionKey (as raw bytes when it is empty).
	 */
	public boolean enrol(int keySerial, Fingerprint[] fingerprint, String userId, String encryptionKey) throws UnknownEntityException, InvalidOperationErrorException {
		Session s = null;
		boolean success = false;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();

			success = enrol(s, keySerial, fingerprint, userId, encryptionKey);

			s.getTransaction().commit();

		} catch (StaleObjectStateException ex) {
			logger.error("Object already handled by another session. " + ex);
			throw new InvalidOperationErrorException(
					new InvalidOperationError(
							"SFC_HANDLED",
							"SFC_ALREADY_APPROVED",
							"Already approved"
					)
			);

		} catch (HibernateException ex) {
			logger.error("Could not approve fingerprint enrolment schedule. " + ex);
			success = false;
		} finally {
			if (s != null) {

				// Check if the transaction is pending & if so roll back
				if ((s.getTransaction() != null) && (s.getTransaction().isActive())) {
					s.getTransaction().rollback();
				}

				s.clear();
				s.close();
			}
		}
		return success;
	}

	/**
	 * Delete a pending enrolment schedule.
	 *
	 * @param id - The identifier of the schedule to be deleted
	 * @param userId - The user requesting deletion
	 * @return The success flag.
	 * @throws UnknownEntityException
	 * @throws InvalidOperationErrorException
	 */
	public boolean delete(int id, String userId) throws UnknownEntityException, InvalidOperationErrorException {
		Session s = null;
		boolean success = false;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();

			success = delete(s, id, userId);

			s.getTransaction().commit();

		} catch (StaleObjectStateException ex) {
			logger.error("Object already handled by another session. " + ex);
			throw new InvalidOperationErrorException(
					new InvalidOperationError(
							"SFC_HANDLED",
							"SFC_ALREADY_APPROVED",
							"Already approved"
					)
			);

		} catch (HibernateException ex) {
			logger.error("Could not approve fingerprint enrolment schedule. " + ex);
			success = false;
		} finally {
			if (s != null) {

				// Check if the transaction is pending & if so roll back
				if ((s.getTransaction() != null) && (s.getTransaction().isActive())) {
					s.getTransaction().rollback();
				}

				s.clear();
				s.close();
			}
		}
		return success;
	}

	public boolean delete(Session s, int id, String userId) throws HibernateException, UnknownEntityException, InvalidOperationErrorException {
		boolean success = false;

		// Load the schedule by id
		GlamEnrolmentSchedule glamEnrolmentSchedule = (GlamEnrolmentSchedule) s
				.createCriteria(GlamEnrolmentSchedule.class)
				.add(Expression.eq("enrolSchedId", id))
				.uniqueResult();

		if (glamEnrolmentSchedule == null) {
			logger.warn("Could not find schedule request for: " + id);
			throw new UnknownEntityException("endrolSchedId", id);
		}

		// This is a soft delete. The row stays in the table, and the listing and lookup queries
		// exclude it through isDeleted.
		glamEnrolmentSchedule.setIsDeleted(true);
		glamEnrolmentSchedule.setDeletedOn(Calendar.getInstance().getTime());
		glamEnrolmentSchedule.setLastChangedBy(userId);

		s.update(glamEnrolmentSchedule);

		GlamHisEnrolmentSchedule history = GlamHisEnrolmentSchedule.deleted(glamEnrolmentSchedule);
		s.save(history);
		success = true;


		return success;
	}

	/**
	 * Find active schedules for this key.
	 *
	 * @param s The session to work on.
	 * @param keySerial The key serial number identifying the key.
	 * @param enrolledOn When the fingerprint was initially enrolled.
	 * @return The open schedules covering the enrolment time.
	 * @throws UnknownEntityException
	 */
	public List<GlamEnrolmentSchedule> findSchedulesForKey(Session s, int keySerial, Integer enrolledOn) throws UnknownEntityException {

		// Load the Key by keySerial no
		GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s
				.createCriteria(GlamAccessObjectKey.class)
				.add(Expression.eq("accessObjSerialNo", keySerial))
				.uniqueResult();

		if (glamKey == null) {
			logger.warn("Could not find key for: " + keySerial);
			throw new UnknownEntityException("keySerial", keySerial);
		}

		/*
		 * Only schedules whose time window contains the enrolment time
		 * (or now, if none is given) are considered.
		 */
		Date now = Calendar.getInstance().getTime();
		// Schedule times are compared in epoch seconds. For example, 1,700,000,000,000 ms becomes
		// 1,700,000,000.
		int dateValue = (int) (now.getTime() / 1000L);
		if (enrolledOn != null) {
			dateValue = enrolledOn;
		}
		// A null completion flag counts as still open.
		Criterion notCompleteYet = Expression.or(
				Expression.eq("enrolSchedComplete", false), // Not Complete
				Expression.isNull("enrolSchedComplete")
		);
		// Both bounds are inclusive, so a fingerprint enrolled exactly at the start or end second
		// still matches.
		Criterion critTimeWindow = Expression.and(
				Expression.le("enrolSchedStart", dateValue),
				Expression.ge("enrolSchedEnd", dateValue)
		);

		// Load the schedule(s) by key
		return s
				.createCriteria(GlamEnrolmentSchedule.class)
				.add(Expression.eq("accessObjectId", glamKey.getAccessObjectId()))
				.add(notCompleteYet)
				.add(Expression.eq("isDeleted", false)) // Not Deleted
				.add(critTimeWindow)
				.list();
	}

	/**
	 * Enrol the key for the specified schedules.
	 *
	 * @param s - The session to be used
	 * @param keySerial - The key serial number identifying the key
	 * @param fingerprints - The template to be stored against the key
	 * @param userId - The enroler requesting the enrolment
	 * @param encryptionKey - The key the templates are stored encrypted with (raw bytes when empty)
	 * @return The success flag.
	 * @throws HibernateException
	 * @throws UnknownEntityException
	 * @throws InvalidOperationErrorException
	 */
	public boolean enrol(Session s, int keySerial, Fingerprint[] fingerprints, String userId, String encryptionKey) throws HibernateException, UnknownEntityException, InvalidOperationErrorException {

		boolean success = false;

		/*
		 * Collate which enrolment records were used...
		 */
		HashSet<GlamEnrolmentSchedule> usedEnrolmentSchedules = new HashSet<>();
		
		ActionLogDao daoActionLog = new ActionLogDao();

		// Each fingerprint is matched to schedules by its own enrolment time. A single miss throws
		// and, through the caller's rollback, discards every fingerprint already stored in this
		// call. An empty array stores nothing and completes nothing.
		for (Fingerprint fingerprint : fingerprints) {

			List<GlamEnrolmentSchedule> glamEnrolmentSchedules = findSchedulesForKey(s, keySerial, fingerprint.getEnrolledOn());
			
			if(glamEnrolmentSchedules == null || glamEnrolmentSchedules.isEmpty()) {
				logger.error(String.format("No active schedules for 0x%08X ", keySerial));
				throw new InvalidOperationErrorException(
						new InvalidOperationError(
								"SFC_NO_ENROLMENT",
								"SFC_INVALID",
								"No active enrolments"
						)
				);
			}

			// No order is set on the lookup, so when several schedules overlap, which one is used
			// is not fixed.
			GlamEnrolmentSchedule glamEnrolmentSchedule = glamEnrolmentSchedules.get(0);
			
			

			// Create the fingerprint entry
			com.elranix.sog.logic.dao.DaoFingerprint daoFingerprint = new com.elranix.sog.logic.dao.DaoFingerprint(sessionFactory, encryptionKey);
			// The fingerprint takes its owner from the schedule's keyholder, replacing whatever
			// user it carried.
			fingerprint.setUserId(glamEnrolmentSchedule.getObjholderUserId());
			fingerprint.setEnrolmentScheduleId(glamEnrolmentSchedule.getEnrolSchedId());
			daoFingerprint.createOrUpdate(s, fingerprint, userId);
			daoActionLog.fingerprintEnrolled(glamEnrolmentSchedule.getObjholderUserId(), glamEnrolmentSchedule.getAccessObjectId(), s);

			
			// The set collects each schedule once, even when several fingerprints fall under it,
			// so its completion is checked only once.
			if(!usedEnrolmentSchedules.contains(glamEnrolmentSchedule)) {
				usedEnrolmentSchedules.add(glamEnrolmentSchedule);
			}
			
			
		}

		/*
		 * Mark all completed enrolment schedules as done...
		 */

		for (GlamEnrolmentSchedule glamEnrolmentSchedule : usedEnrolmentSchedules) {
			// Counts all fingerprints stored against this schedule, including ones from earlier
			// enrol calls.
			Criteria crit = s
					.createCriteria(GlamFingerprint.class)
					.add(Expression.eq("enrolSchedId", glamEnrolmentSchedule.getEnrolSchedId()));

			Number num = (Number) crit
					.setProjection(
							Projections.countDistinct(
									Projections.id().toString()
							)
					)
					.uniqueResult();

			// The schedule completes once the stored fingerprints reach the required count. For
			// example, with a count of 2, the second stored fingerprint completes it.
			if ((num != null) && (num.intValue() >= glamEnrolmentSchedule.getEnrolFingerprintCount())) {
				glamEnrolmentSchedule.setEnrolSchedComplete(true);
				glamEnrolmentSchedule.setLastChangedBy(userId);

				s.update(glamEnrolmentSchedule);

				GlamHisEnrolmentSchedule history = GlamHisEnrolmentSchedule.completed(glamEnrolmentSchedule);
				s.save(history);
			}
		}
		success = true;
		
		
		
		return success;
	}
}
