/*
 * Validates a keyholder only after the keyholder has at least one enrolled fingerprint and has
 * been approved by two different users. validate runs canValidate. canValidate counts the
 * keyholder's fingerprints and loads the existing approval rows. It then either rejects the call
 * with an error or saves a new approval plus a "VALIDATED" history row. When the approval count
 * reaches the threshold, validate marks the keyholder active. invalidate deactivates the
 * keyholder, deletes every approval row for it and records an "INVALIDATED" history row. All
 * writes use the caller's Session, and no transaction is opened or committed here.
 */
package com.elranix.sog.logic.rules;

import com.elranix.glam.dao.DaoHistoryObjholder;
import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.glam.dbo.GlamObjHolderApproval;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.glam.dbo.fingerprint.GlamFingerprint;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;

public class FingerprintKeyholderValidationFlow extends
		BaseKeyholderValidationFlow {
	private static final Logger logger = LogManager
			.getLogger(FingerprintKeyholderValidationFlow.class);
	/**
	 * Number of approvals needed for activation: the first approval leaves the keyholder inactive,
	 * and the second activates it.
	 */
	private final int approverCount = 2;

	private KeyholderValidationResult canValidate(Session s, String userId,
			GlamObjholder keyholder) throws HibernateException {
		KeyholderValidationResult result = new KeyholderValidationResult();
		boolean validate = false;
		Criteria critFingerprint = s.createCriteria(GlamFingerprint.class).add(
				Expression.eq("fpUserId", keyholder.getUsrId()));
		Number count = (Number) critFingerprint
				.setProjection(Projections.count("fpId")).uniqueResult();
		// With a null or zero count, the method returns before approvals are read, so nothing is
		// saved.
		if (count == null || count.intValue() <= 0) {
			if (logger.isInfoEnabled()) {
				logger.info("Keyholder does NOT have any fingerprints registered against them.");
			}
			result.setError(new InvalidOperationError(
					"SFC_NO_FINGERPRINT",
					"User needs enrolled fingerprint"));
			result.setChanged(false);
			return result;
		}

		Criteria crit = s.createCriteria(GlamObjHolderApproval.class).add(
				Expression.eq("ohUserId", keyholder.getUsrId()));
		// get the list of objects
		List<GlamObjHolderApproval> approvers = crit.list();
		// get an Iterator instance

		Iterator<GlamObjHolderApproval> it = approvers.iterator();
		boolean userApprovedAlready = false;
		// Scans every approval row, so the flag is set if any row's approver equals the calling
		// user.
		while (it.hasNext()) {
			GlamObjHolderApproval glamObjApproval = it
					.next();
			if (GeneralUtils.equals(glamObjApproval.getOhApproverUserId(),
					userId)) {
				userApprovedAlready = true;

			}
		}
		// The threshold check runs before the duplicate check, so a fully approved keyholder gets
		// SFC_ENOUGH_APPROVED even when the caller is one of its approvers.
		if (approvers.size() >= approverCount) {
			result.setError(new InvalidOperationError(
					"SFC_ENOUGH_APPROVED",
					"Enough users approved have approved this keyholder"));
			result.setChanged(false);
			return result;
		}
		if (userApprovedAlready) {
			result.setError(new InvalidOperationError(
					"SFC_ALREADY_APPROVED", "User already approved this keyholder"));
			result.setChanged(false);
			return result;
		}
		int alreadyApprovedCount = approvers.size();
		// Tells validate that a new approval row is being written, so it should update the active
		// flag.
		result.setChanged(true);

		GlamObjHolderApproval objHolderApproval = new GlamObjHolderApproval();
		objHolderApproval.setOhApproverUserId(userId);
		objHolderApproval.setOhUserId(keyholder.getUsrId());
		objHolderApproval.setOhApprovedOn(Calendar.getInstance().getTime());
		s.save(objHolderApproval);

		DaoHistoryObjholder dao = new DaoHistoryObjholder();
		GlamHisObjholder history = dao.fromObjHolder(keyholder, userId);
		history.setHisAction("VALIDATED");
		s.save(history);
		// Counts the approval saved above: one existing row gives 1 + 1 = 2, which validates,
		// while none gives 0 + 1 = 1, which is recorded but not validated.
		if ((alreadyApprovedCount + 1) >= approverCount) {
			result.setValidated(true);
		}
		return result;
	}

	@Override
	public boolean validatedOnCreation() {
		return false;
	}

	@Override
	public ServiceError validate(Session s, String userId,
			GlamObjholder keyholder) throws HibernateException {
		KeyholderValidationResult validationResult = canValidate(s, userId,
				keyholder);
		// A rejected call leaves the active flag untouched and returns its error; an accepted
		// approval below the threshold forces the keyholder inactive.
		if (validationResult.isChanged()) {
			if (validationResult.isValidated()) {
				keyholder.setObjholderActive(true);
				return validationResult.getError();
			} else {
				keyholder.setObjholderActive(false);
			}
		}
		return validationResult.getError();
	}

	@Override
	public void invalidate(Session s, String userId, GlamObjholder keyholder)
			throws HibernateException {
		keyholder.setObjholderActive(false);
		// Removing all approval rows means a later validation round starts again from zero
		// approvals.
		Query q = s.createQuery(
				"DELETE FROM GlamObjHolderApproval WHERE ohUserId = :ohUserId")
				.setString("ohUserId", keyholder.getUsrId());
		q.executeUpdate();
		DaoHistoryObjholder dao = new DaoHistoryObjholder();
		GlamHisObjholder history = dao.fromObjHolder(keyholder, userId);
		history.setHisAction("INVALIDATED");
		s.save(history);
	}
}
