/*
 * Stores fingerprint templates through Hibernate and matches a submitted print against stored ones
 * with SourceAFIS. Each public operation comes in two forms. One opens its own session, delegates,
 * logs failures, and clears and closes the session. The other works inside a session the caller
 * supplies. Stored bytes leave as Base64 strings in the API Fingerprint type, and incoming Base64
 * is decoded before storage or matching. A successful match through a key increments the stored
 * print's success counter, and findByUserId uses that counter to return the most-matched prints
 * first.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamObjHolderOnly;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.fingerprint.GlamFingerprint;
import com.elranix.glam.dbo.fingerprint.GlamHisFingerprint;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.sog.logic.api.Fingerprint;
import com.elranix.krest.base.Result;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.util.Base64;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.springframework.util.DigestUtils;

// A match score above 40.0 is treated as a positive match
public class DaoFingerprint extends DaoNumericId<GlamFingerprint> {
	
	private static final Logger logger = Logger.getLogger(DaoFingerprint.class);
	
	public DaoFingerprint() {}
	
	/**
	 * sessionFactory is an inherited field that every self-session method reads, so it must be set
	 * before those methods are called.
	 */
	public DaoFingerprint(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	/**
	 * Find all fingerprints
	 * 
	 * @param maxResults
	 * @param startAt
	 * @param userId
	 * @return
	 */
	public CenterResult<Fingerprint> getAll(int maxResults, int startAt, String userId, Criterion restriction) {
		Session s = null;
		// Any HibernateException leaves this empty result in place, so the caller gets no
		// exception, only an empty list.
		CenterResult<Fingerprint> result = new CenterResult<Fingerprint>();
		
		try {
			s = sessionFactory.openSession();
			result = getAll(s, maxResults, startAt, userId, restriction);
		} catch(HibernateException ex) {
			logger.error("Could not retrieve fingerprints. " + ex);
		} finally {
			if (s != null) {
				// Clearing before closing detaches everything the query loaded, so returned data
				// does not depend on the session.
				s.clear();
				s.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Find all fingerprints
	 * 
	 * @param s
	 * @param maxResults
	 * @param startAt
	 * @param userId
	 * @param restriction
	 * @return
	 */
	@SuppressWarnings("unused")
	public CenterResult<Fingerprint> getAll(Session s, int maxResults, int startAt, String userId, Criterion restriction) {
		CenterResult<Fingerprint> result = new CenterResult<Fingerprint>();
		
		// Filters are optional: a null userId or restriction widens the query instead of failing.
		Criteria crit = s.createCriteria(GlamFingerprint.class);
		if (userId != null) {
			crit.add(Expression.eq("fpUserId", userId));
		}
		if (restriction != null) {
			crit.add(restriction);
		}
		// The count covers every matching row and ignores paging, so callers can page using the
		// total.
		Number num = (Number) crit
				.setProjection(Projections.countDistinct(Projections.id().toString()))
				.uniqueResult();
		if (num != null) {
			result.setCount(num.intValue());
			
			// Reset the projection
			crit.setProjection(null);
			// Setting a projection replaces the result transformer, so clearing the projection
			// alone would not bring back whole entities. The transformer is set explicitly, and
			// distinct root entities avoid duplicates from joins.
			crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

			// Add any other criteria here:	
			List<GlamFingerprint> items = crit.setFirstResult(startAt).setMaxResults(maxResults).list();
			// Paging is applied before conversion, so startAt 20 with maxResults 10 converts at
			// most rows 21 to 30.
			if (items != null) {
				for(GlamFingerprint glamFingerprint:  items) {
					Fingerprint api = new Fingerprint();
					api.setId(glamFingerprint.getFpId());
					
					// Rows without data are skipped but still counted above, so getCount can
					// exceed the list size.
					if (glamFingerprint.getFpData() == null) {
						logger.error("No data found for " + glamFingerprint.getFpId());
						continue;
					}
					
					api.setData(Base64.getEncoder().encodeToString(glamFingerprint.getFpData()));
					api.setUserId(glamFingerprint.getFpUserId());
					
					result.getList().add(api);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns a count of all the stored fingerptints for the specified
	 * keyholder
	 * 
	 * @param userId
	 * @return
	 */
	public Integer getFingerprintCount(String userId) {
		Session s = null;
		// Stays 0 when the query fails or yields nothing, so a failure reads as "no prints".
		int count = 0;
		
		try {
			s = sessionFactory.openSession();
			Number num = (Number) s
					.createCriteria(GlamFingerprint.class)
					.add(Expression.eq("fpUserId", userId))
					.setProjection(Projections.count("fpId"))					
					.uniqueResult();
			
			if (num != null) {
				count = num.intValue();
			}
		} catch(HibernateException ex) {
			logger.error("Could not retrieve fingerprints. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Locate fingerprints by user id
	 * 
	 * @param fpUserId
	 * @return
	 */
	public Fingerprint[] findByUserId(String fpUserId, int maxResults) {
		Session s = null;
		// Remains null if the lookup throws; the delegate also returns null when the user has no
		// prints.
		Fingerprint[] fingerprints = null;
		
		try {
			s = sessionFactory.openSession();
			fingerprints = findByUserId(s, fpUserId, maxResults);
		} catch(HibernateException ex) {
			logger.error("Could not retrieve fingerprint by user id. " + ex);
		} catch(Exception ex) {
			logger.error("General exception occured when retrieving fingerprint by id. " + ex);		
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		
		return fingerprints;
	}
	
	/**
	 * Locate fingerprints by user id
	 * 
	 * @param s
	 * @param fpUserId
	 * @return
	 */
	public Fingerprint[] findByUserId(Session s, String fpUserId, int maxResults) {
		// Sorting by success count descending means maxResults keeps the most-matched prints.
		// Counts 7, 3 and 0 with maxResults 2 return the 7 and 3 prints, in that order.
		@SuppressWarnings("unchecked")
		List<GlamFingerprint> glamFingerprints = s
				.createCriteria(GlamFingerprint.class)
				.add(Expression.eq("fpUserId", fpUserId))
				.addOrder(Order.desc("fpSuccessMatchCount"))
				.setMaxResults(maxResults).list();
		// No matches gives null rather than an empty array, so callers must null-check.
		if (glamFingerprints != null && glamFingerprints.size() > 0) {
			int idx = 0;
			Fingerprint[] keyholderPrints = new Fingerprint[glamFingerprints.size()];					
			
			for(GlamFingerprint glamPrint : glamFingerprints) {
				Fingerprint keyholderPrint = new Fingerprint();
				keyholderPrint.setData(Base64.getEncoder().encodeToString(glamPrint.getFpData()));
				keyholderPrint.setId(glamPrint.getFpId());
				keyholderPrint.setUserId(glamPrint.getFpUserId());
				keyholderPrints[idx++] = keyholderPrint;
			}
			
			return keyholderPrints;
		}
		
		return null;
	}
	
	// ---------------------------------------------------------------------- findByThumprint
	
	public static final class FingerprintResult {
		/**
		 * Holds the key found by serial number and its assigned holder. It also holds the matched
		 * fingerprint, which stays null until a stored print passes the threshold.
		 */
		private Fingerprint fingerprint;
		private GlamAccessObjectKey glamKey;
		private GlamObjholder glamObjholder;
		
		public FingerprintResult(GlamAccessObjectKey glamKey, GlamObjholder glamObjholder) {
			this(null, glamKey, glamObjholder);
		}
		
		public FingerprintResult(Fingerprint fingerprint, GlamAccessObjectKey glamKey, GlamObjholder glamObjholder) {
			this.fingerprint = fingerprint;
			this.glamKey = glamKey;
			this.glamObjholder = glamObjholder;
		}
		
		public Fingerprint getFingerprint() {
			return fingerprint;
		}
		public GlamAccessObjectKey getGlamKey() {
			return glamKey;
		}
		public GlamObjholder getGlamObjholder() {
			return glamObjholder;
		}
		public void setGlamObjholder(GlamObjholder glamObjholder) {
			this.glamObjholder = glamObjholder;
		}
		public void setFingerprint(Fingerprint fingerprint) {
			this.fingerprint = fingerprint;
		}
	}
	
	/**
	 * Locate fingerprint by thumprint
	 * 
	 * @param keySerialNo
	 * @param base64Thumbprint
	 */
	public Result<FingerprintResult> findByThumprint(int keySerialNo, String base64Thumbprint) {
		Session s = null;
		// Exceptions of any kind, including bad Base64, are logged, and this empty result is
		// returned.
		Result<FingerprintResult> result = new Result<FingerprintResult>();
		
		try {
			s = sessionFactory.openSession();
			result = findByThumprint(s, keySerialNo, base64Thumbprint);
		} catch(HibernateException ex) {
			logger.error("Could not retrieve fingerprint by print. " + ex);
		} catch(Exception ex) {
			logger.error("General exception occured when retrieving fingerprint by print. " + ex);		
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Locate fingerprint by thumprint
	 * 
	 * @param s
	 * @param keySerialNo
	 * @param base64Thumbprint
	 * @throws Exception
	 */
	public Result<FingerprintResult> findByThumprint(Session s, int keySerialNo, String base64Thumbprint) throws Exception {
		Result<FingerprintResult> result = new Result<FingerprintResult>();
		
		// The probe is decoded and indexed once, then reused for every candidate below.
		byte[] rawFingerprintData = Base64.getDecoder().decode(base64Thumbprint);		
		// Converts the decoded bytes from a foreign template format into a SourceAFIS template;
		// stored prints are converted the same way.
		FingerprintTemplate template = FingerprintCompatibility.convert(rawFingerprintData);
		FingerprintMatcher matcher = new FingerprintMatcher();
		matcher.index(template);
		
		// uniqueResult expects at most one key per serial number; more than one makes Hibernate
		// throw.
		GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s
				.createCriteria(GlamAccessObjectKey.class)
				.add(Expression.eq("accessObjSerialNo", keySerialNo)).uniqueResult();
		
		if (glamKey == null) {
			logger.warn("Unknown key [" + keySerialNo + "] requesting schedules by fingerprint.");
			return result;
		}
		
		GlamObjholder glamObjectHolder = glamKey.getObjHolder();
		// The key and holder are detached so later work in this session, including the commit
		// below, does not touch them.
		s.evict(glamKey);
		s.evict(glamObjectHolder);
				
		if (glamObjectHolder == null) {
			logger.warn("Key [" + keySerialNo + "] not assigned to any keyholder");
			return result;
		}
		
		FingerprintResult fingerprintResult = new FingerprintResult(glamKey, glamObjectHolder);
		// The result is filled before matching, so callers get the key and holder even when no
		// stored print matches.
		result.setResult(fingerprintResult);
				
		@SuppressWarnings("unchecked")
		List<GlamFingerprint> glamFingerprints = (List<GlamFingerprint>) s.createCriteria(GlamFingerprint.class)
			.add(Expression.eq("fpUserId", glamObjectHolder.getUsrId()))
			.list();
		
		GlamFingerprint glamKeyholderFingerprint = null;
		// The first candidate above the threshold wins, not the best one. The query has no
		// ordering, so with several passing prints the choice follows database order.
		for(GlamFingerprint glamFingerprint : glamFingerprints) {
			FingerprintTemplate candidate = FingerprintCompatibility.convert(glamFingerprint.getFpData());
			double score = matcher.match(candidate);
			
			// Scores 12.5, 38.0 and 55.1 in that order select the third print and stop the loop.
			if (score > 40.0) {
				glamKeyholderFingerprint = glamFingerprint;
				break;
			}
			
			if (logger.isInfoEnabled()) {
				logger.info("Score " + score);
			}
		}
		
		if (glamKeyholderFingerprint != null) {
			Fingerprint fp = new Fingerprint();
			// The returned data is the submitted probe string, not the stored template bytes.
			fp.setData(base64Thumbprint);
			fp.setId(glamKeyholderFingerprint.getFpId());
			fp.setUserId(glamKeyholderFingerprint.getFpUserId());
			fingerprintResult.setFingerprint(fp);
			
			// The session was opened without a transaction, so the counter update gets its own.
			// The HQL increments in the database without loading the row.
			Transaction transaction = s.beginTransaction();
			Query q = s.createQuery("UPDATE GlamFingerprint SET fpSuccessMatchCount = fpSuccessMatchCount + 1 WHERE fpId = :fpId");
			q.setInteger("fpId", glamKeyholderFingerprint.getFpId());
			q.executeUpdate();			
			transaction.commit();			
		}
		
		return result;
	}
	
	// ---------------------------------------------------------------------- findByThumprintOnly
	
	/**
	 * Locate fingerprint by thumprint
	 * 
	 * @param base64Thumbprint
	 */
	public Result<Fingerprint> findByThumprintOnly(String base64Thumbprint) {
		Session s = null;
		Result<Fingerprint> result = new Result<Fingerprint>();
		
		try {
			s = sessionFactory.openSession();
			result = findByThumprintOnly(s, base64Thumbprint);
		} catch(HibernateException ex) {
			logger.error("Could not retrieve fingerprint by print. " + ex);
		} catch(Exception ex) {
			logger.error("General exception occured when retrieving fingerprint by print. " + ex);		
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Locate fingerprint by thumprint
	 * 
	 * @param s
	 * @param base64Thumbprint
	 * @throws Exception
	 */
	public Result<Fingerprint> findByThumprintOnly(Session s, String base64Thumbprint) throws Exception {
		Result<Fingerprint> result = new Result<Fingerprint>();
		
		byte[] rawFingerprintData = Base64.getDecoder().decode(base64Thumbprint);		
		FingerprintTemplate template = FingerprintCompatibility.convert(rawFingerprintData);
		FingerprintMatcher matcher = new FingerprintMatcher();
		matcher.index(template);
				
		// A limit of 0 makes the end-of-data check below stop after the first pass.
		int limit = 0;
		int offset = 0;
		boolean done = false;
		
		while(!done) {
			// No user filter is applied, so every stored print is a candidate.
			List<GlamFingerprint> glamFingerprints = 
					s.createCriteria(GlamFingerprint.class).setFirstResult(offset).setMaxResults(limit).list();

			GlamFingerprint glamKeyholderFingerprint = null;
			for(GlamFingerprint glamFingerprint : glamFingerprints) {
				FingerprintTemplate candidate = FingerprintCompatibility.convert(glamFingerprint.getFpData());
				double score = matcher.match(candidate);
				System.out.println("score " + score);
				
				if (score > 40) {
					glamKeyholderFingerprint = glamFingerprint;
					break;
				}
			}
			
			if (glamKeyholderFingerprint != null) {
				Fingerprint fp = new Fingerprint();
				fp.setData(base64Thumbprint);
				fp.setId(glamKeyholderFingerprint.getFpId());
				fp.setUserId(glamKeyholderFingerprint.getFpUserId());
				result.setResult(fp);
				done = true;
			}
			
			// Have we reached the end? Without a page size there is only one pass.
			if (limit <= 0 || glamFingerprints.size() < limit) {
				done = true;
			} else {
				// With a limit of 50, a full page of 50 rows moves the offset to 50, and a page of
				// 20 rows ends the loop.
				offset = offset + limit;
			}						
		}
		
		return result;
	}
	
	// ---------------------------------------------------------------------- create
	
	public Fingerprint create(Fingerprint fingerprint, String userId) throws UnknownEntityException {
		// createOrUpdate picks insert or update by content hash, not by id, so create and update
		// behave the same apart from their log text.
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			@SuppressWarnings("unused")
			Transaction tx = s.beginTransaction();
			
			fingerprint = createOrUpdate(s, fingerprint, userId);
			tx.commit();
		} catch(HibernateException ex) {
			logger.error("Could not create fingerprint. " + ex);
			// The error is logged and rethrown; an UnknownEntityException from createOrUpdate also
			// propagates.
			throw ex;
		} finally {
			if (s != null) {
				// A transaction is still active only when commit was not reached, so any escaping
				// exception rolls back the work.
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
				s.clear();
				s.close();
			}
		}

		return fingerprint;
	}
	
	// ---------------------------------------------------------------------- update

	public Fingerprint update(Fingerprint fingerprint, String userId) throws UnknownEntityException {
		// Same flow as create: one transaction around createOrUpdate, with rollback in finally if
		// commit was not reached.
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			@SuppressWarnings("unused")
			Transaction tx = s.beginTransaction();
			
			fingerprint = createOrUpdate(s, fingerprint, userId);
			tx.commit();
		} catch(HibernateException ex) {
			logger.error("Could not update fingerprint. " + ex);
			throw ex;
		} finally {
			if (s != null) {
				if (s.getTransaction() != null && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
				s.clear();
				s.close();
			}
		}

		return fingerprint;
	}
	
	// ---------------------------------------------------------------------- createOrUpdate

	public Fingerprint createOrUpdate(Session s, Fingerprint fingerprint, String userId) throws UnknownEntityException {
		// The owner check uses the fingerprint's userId. The userId parameter is only recorded as
		// lastChangedBy.
		GlamObjHolderOnly checkObjHolder = (GlamObjHolderOnly) s
				.createCriteria(GlamObjHolderOnly.class)
				.add(Expression.eq("usrId", fingerprint.getUserId()))
				.uniqueResult();
		
		if (checkObjHolder == null) {
			throw new UnknownEntityException("userId", fingerprint.getUserId(), "Unknown user specified");
		}
		
		// The holder is needed only as an existence check, so it is detached at once.
		s.evict(checkObjHolder);			
		GlamFingerprint glamFingerprint = null;		
		
		byte[] rawFingerprintData = Base64.getDecoder().decode(fingerprint.getData());
		// The MD5 hex of the raw bytes is the dedupe key: identical bytes give the same hash, so
		// resubmitting a print updates the existing row.
		String fingerprintHash = DigestUtils.md5DigestAsHex(rawFingerprintData);
		
		glamFingerprint = (GlamFingerprint) s
				.createCriteria(GlamFingerprint.class)
				.add(Expression.eq("fpHash", fingerprintHash))
				.uniqueResult();
		
		// Only a new row gets the enrolment schedule id; the update branch leaves the stored one
		// untouched.
		if (glamFingerprint == null) {
			glamFingerprint = new GlamFingerprint();
			glamFingerprint.setFpHash(fingerprintHash);
			glamFingerprint.setFpData(rawFingerprintData);
			glamFingerprint.setFpUserId(fingerprint.getUserId());
			glamFingerprint.setLastChangedBy(userId);
			glamFingerprint.setEnrolSchedId(fingerprint.getEnrolmentScheduleId());
			s.save(glamFingerprint);
			
			// Both branches save a history row in the same session, so it commits or rolls back
			// with the fingerprint.
			GlamHisFingerprint hisFingerprint = GlamHisFingerprint.created(glamFingerprint);
			s.save(hisFingerprint);
		} else {
			// The hash matched, so the data bytes are unchanged, and in effect this moves the
			// print to the given user. A print enrolled for user A and submitted again for user B
			// now belongs to B.
			glamFingerprint.setFpData(rawFingerprintData);
			glamFingerprint.setFpUserId(fingerprint.getUserId());
			glamFingerprint.setLastChangedBy(userId);
			s.update(glamFingerprint);
			
			GlamHisFingerprint hisFingerprint = GlamHisFingerprint.updated(glamFingerprint);
			s.save(hisFingerprint);
		}
		
		// The id is read back from the entity after save or update and written into the caller's
		// object, which is returned.
		fingerprint.setId(glamFingerprint.getFpId());		
		return fingerprint;
	}
	
}
