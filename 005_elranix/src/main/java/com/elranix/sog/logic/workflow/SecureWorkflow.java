/*
 * Handles a lock operation request by finding the keyholder's valid site transaction and running
 * the site's logic features against it. handleRequest builds a FeatureHandlerContext in one
 * session. It then runs the activation, time-delay and cooldown handlers in that order and records
 * a user schedule log before returning the API transaction. The overridden findSiteTransaction and
 * validTransaction serve the base class: the first picks the transactions current for the user and
 * site, the second rejects locks whose rules are out of sequence.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.api.Lock;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.message.IMessageService;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.sog.logic.api.AssetLogic;
import com.elranix.sog.logic.api.AssetRule;
import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.api.LockRule;
import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.converter.ConverterSiteTransaction;
import com.elranix.sog.logic.dao.DaoSiteTransaction;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;
import com.elranix.sog.logic.dbo.GlamUserScheduleLog;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.exception.InvalidOperationErrorException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public class SecureWorkflow extends BaseLogicWorkflow {
	private static final Logger logger = LogManager.getLogger(SecureWorkflow.class);
	/**
	 * Passed to buildContext on every request; it starts as true.
	 */
	private boolean keyValidationRequired = true;
	private boolean allowInvalided = false;
	private final ObjectMapper objectMapper;
	public SecureWorkflow(SessionFactory sessionFactory, IMessageService messageService, ObjectMapper objectMapper) {
		super(sessionFactory, messageService);
		this.objectMapper = objectMapper;
	}

	public boolean isKeyValidationRequired() {
		return keyValidationRequired;
	}

	public void setKeyValidationRequired(boolean keyValidationRequired) {
		this.keyValidationRequired = keyValidationRequired;
	}

	public boolean isAllowInvalided() {
		return allowInvalided;
	}

	public void setAllowInvalided(boolean allowInvalided) {
		this.allowInvalided = allowInvalided;
	}

	/**
	 * Returns the keyholder's site transactions for this site that are not deleted, not suspended
	 * and in force now, newest start first. It returns null rather than an empty list.
	 */
	@Override
	protected List<GlamSiteTransaction> findSiteTransaction(Session s, String sitePointId, String keyholderId) {
		Criteria crit = s.createCriteria(GlamSiteTransaction.class).createAlias("sitePointId", "site");

		final Date date = Calendar.getInstance().getTime();
		// Times are compared in epoch seconds, matching the int columns.
		final long intDate = date.getTime()/1000;
		Criterion tds = Expression.le("transactionDateStart", (int) intDate);
		Criterion tde = Expression.ge("transactionDateEnd", (int) intDate);

		Criterion td = Expression.and(tds, tde);
		// A row with either bound null matches at any time. For example, at now = 1,000,000 a row
		// with start 999,000 and end 1,001,000 matches, and so does a row with start null.
		Criterion nullalbeTime = Expression.disjunction().add(Expression.isNull("transactionDateStart"))
				.add(Expression.isNull("transactionDateEnd"));

		td = Expression.disjunction().add(td).add(nullalbeTime);

		Criterion critLockDown = Expression.eq("isDeleted", false);
		Criterion critSuspended = Expression.eq("isSuspended", false);
		Criterion cTransSched = Expression.conjunction().add(Expression.eq("userId", keyholderId))
				.add(Expression.eq("site.sitePointId", sitePointId)).add(td)
				.add(critLockDown).add(critSuspended);

		crit.add(cTransSched);

		List<GlamSiteTransaction> siteTransactions = (List<GlamSiteTransaction>) crit.addOrder(Order.desc("transactionDateStart")).setFirstResult(0).list();
		if (siteTransactions == null || siteTransactions.size() < 1) {
			return null;
		}
		return siteTransactions;

	}

	/**
	 * True when the rule wants OPEN but the lock is CLOSED or UNKNOWN, or wants CLOSED but it is
	 * OPEN or UNKNOWN. An UNKNOWN state thus fails both rule types; state OPEN with rule OPEN is
	 * valid.
	 */
	private boolean invalid(LockRule rule) {
		return ((rule.getState() == Lock.eLockState.CLOSED
				|| rule.getState() == Lock.eLockState.UNKNOWN) && rule.getRule() == AssetRule.eRuleType.OPEN)
						|| ((rule.getState() == Lock.eLockState.OPEN
								|| rule.getState() == Lock.eLockState.UNKNOWN) && rule.getRule() == AssetRule.eRuleType.CLOSED);
	}

	/**
	 * Computes the site schedule for the transaction and returns the AssetLogic for lockId, or
	 * null if the schedule has no entry for it. The first matching entry is used and its rules are
	 * all checked before the loop stops.
	 */
	@Override
	protected AssetLogic validTransaction(Session s, GlamSiteTransaction siteTransaction, String lockId, String keyId, String keyholderId) throws GlamException {
		HashMap<String, GlamAccessPoint> locks = new HashMap<String, GlamAccessPoint>();
		HashSet<String> maintenanceAssets = new HashSet<String>();
		DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);
		DaoSiteTransaction.ScheduleCreationResult logic = daoSiteTrans.normalSiteAccess(s,siteTransaction,siteTransaction.getSitePointId(),locks, maintenanceAssets, keyId);

		boolean invalidState = false;
		AssetLogic foundScheduleForLock = null;

		List<LockRule> outOfSequence = new ArrayList<LockRule>();

		for(AssetLogic assetLogic : logic.getAssetLogicList()) {

			if (lockId.equals(assetLogic.getApId()) == false) {
				continue;
			}

			if (assetLogic.getOperations() != null && assetLogic.getOperations().getRules() != null) {
				for (LockRule rule : assetLogic.getOperations().getRules()) {
					if (invalid(rule)) {
						outOfSequence.add(rule);
						invalidState = true;
					}
				}
				// found lock with rules
				foundScheduleForLock = assetLogic;
			} else {
				// Found matching lock without rules
				foundScheduleForLock = assetLogic;
			}
			break;
		}

		if(invalidState) {
			if(logger.isDebugEnabled()) {
				logger.debug("Lock rule mismatch found aka 'Out of sequence'");
			}

			// Rolling back first discards the session's uncommitted work, so the fresh transaction
			// commits only the out-of-sequence event.
			if(s.getTransaction()!=null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}			
			s.beginTransaction();
			daoEventLog.logEvent(s, 38, System.currentTimeMillis(),
					keyId, keyholderId, lockId,
					siteTransaction.getSitePointId().getSitePointId(), siteTransaction.getSiteTransactionId(), 
					Float.MIN_VALUE, Float.NaN);

			s.getTransaction().commit();
			
			// The error carries every offending rule, so the caller sees all mismatches, not just
			// the first.
			InvalidOperationError err = new InvalidOperationError("SFC_OUT_OF_SEQUENCE", "Out of sequence");

			err.setObject(outOfSequence);
			InvalidOperationErrorException ex = new InvalidOperationErrorException(err);
			ex.setSfc("SFC_OUT_OF_SEQUENCE");
			throw ex;
		}

		return foundScheduleForLock;		
	}


	/**
	 * Writes a user schedule log for the context and stamps its id as uppercase hex into the
	 * returned transaction's refId, e.g. log id 4095 gives "FFF".
	 */
	private SiteTransaction prepareSiteTransaction(Session s, FeatureHandlerContext ctx, GlamSiteTransaction siteTransaction) {
		GlamUserScheduleLog scheduleLog = createUserScheduleLog(s, ctx);

		SiteTransaction apiSiteTransaction = ConverterSiteTransaction.fromDbo(siteTransaction);
		apiSiteTransaction.setRefId(String.format("%X", scheduleLog.getId()));		
		return apiSiteTransaction;
	}

	/**
	 * Returns null when buildContext yields no context. Any exception from a feature handler
	 * propagates out of the session before the schedule log is written.
	 */
	public SiteTransaction handleRequest(final String lastChangedBy, final String lockId, final String keyholderId, final String keyId, final String operation) throws GlamException {

		final DatabaseHandler handler = DatabaseHandler.create(sessionFactory);

		// Identify site and schedule

		SiteTransaction siteTrans = handler.session((s) -> {

			final FeatureHandlerContext ctx = buildContext(s, operation, lockId, keyholderId, keyId, keyValidationRequired);
			if (ctx == null) {
				return null;
			}

			final GlamSite glamSite = ctx.getDboSite();
			final GlamSiteTransaction siteTransaction = ctx.getSiteTransaction();

			// A site in maintenance mode skips all feature handlers but still gets a schedule log
			// and a returned transaction.
			if (glamSite.getSiteMode() == ICommonEnums.eSiteorAssetMode.MAINTENANCE) {
				logger.error("Site " + glamSite.getSitePointId() + " is in Maintenance mode, ignoring features");
				return prepareSiteTransaction(s, ctx, siteTransaction);
			}

			// At this point we have a site and a lock, any exceptions will be propagated
			final FeatureHandlerActivation activate = new FeatureHandlerActivation("activation", handler, messageService, daoEventLog, objectMapper);
			activate.handle(s, ctx);

			final FeatureHandlerTimeDelay timeDelay = new FeatureHandlerTimeDelay("timedelay", handler, messageService, daoEventLog, objectMapper);
			timeDelay.handle(s, ctx);

			final FeatureHandlerCooldown cooldown = new FeatureHandlerCooldown("cooldown", handler, messageService, daoEventLog, objectMapper);
			cooldown.handle(s, ctx);

			return prepareSiteTransaction(s, ctx, siteTransaction);
		});

		return siteTrans;
	}
}
