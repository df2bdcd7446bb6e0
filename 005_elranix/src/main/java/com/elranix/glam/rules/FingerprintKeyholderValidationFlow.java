/*
 * Requires two approvals before a keyholder can be active. Validation is refused unless the
 * keyholder has at least one enrolled fingerprint. Each accepted validation inserts an approval
 * row and a VALIDATED history row in the caller's session. Invalidation deactivates the keyholder,
 * deletes all of its approval rows so the count restarts, and writes an INVALIDATED history row.
 * canValidate does the checks and inserts, and validate turns its result into the active flag.
 */
package com.elranix.glam.rules;

import com.elranix.glam.dao.DaoHistoryObjholder;
import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.glam.dbo.GlamObjHolderApproval;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.fingerprint.GlamFingerprint;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceError;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;

public class FingerprintKeyholderValidationFlow extends BaseKeyholderValidationFlow
{

	private static final Logger logger = Logger.getLogger(FingerprintKeyholderValidationFlow.class);

	/**
	 * Number of approval rows at which the keyholder becomes validated.
	 */
	private final int approverCount = 2;

	private KeyholderValidationResult canValidate(Session s, String userId, GlamObjholder keyholder) throws HibernateException
	{
		KeyholderValidationResult result = new KeyholderValidationResult();

		boolean validate = false;

		Criteria critFingerprint = s.createCriteria(GlamFingerprint.class).add(Expression.eq("fpUserId", keyholder.getUsrId()));
		// Counts fingerprints whose fpUserId matches the keyholder's user id; a null or zero count
		// stops validation before any approval is read.
		Number count = (Number) critFingerprint.setProjection(Projections.count("fpId")).uniqueResult();

		if (count == null || count.intValue() <= 0)
		{
			if (logger.isInfoEnabled())
			{
				logger.info(
						"Keyholder does NOT have any fingerprints registered against them."
						);
			}

			result.setError(new InvalidOperationError("SFC_NO_FINGERPRINT",
					"User needs enrolled fingerprint"));

			result.setChanged(false);

			return result;
		}

		// Check to see if the given user has approved this keyholder already. If
		// they have, then this keyholder can't be validated again by this
		// approver
		Criteria crit = s.createCriteria(GlamObjHolderApproval.class).add(Expression.eq("ohUserId",
				keyholder.getUsrId()));

		// All existing approvals for this keyholder, from any approver; the list size is the
		// number of approvals so far.
		List<GlamObjHolderApproval> approvers = crit.list();

		boolean userApprovedAlready = false;

		for (Iterator<GlamObjHolderApproval> it = approvers.iterator(); it.hasNext();)
		{
			GlamObjHolderApproval glamObjApproval = it.next();

			if (GeneralUtils.equals(glamObjApproval.getOhApproverUserId(), userId))
			{
				userApprovedAlready = true;
			}
		}

		// The count check runs before the repeat-approver check, so once two approvals exist every
		// caller, including a past approver, gets SFC_ENOUGH_APPROVED.
		if (approvers.size() >= approverCount)
		{
			result.setError(new InvalidOperationError("SFC_ENOUGH_APPROVED",
					"Enough users approved have approved this keyholder"));

			result.setChanged(false);

			return result;
		}
		else
		{
			if (userApprovedAlready)
			{
				result.setError(new InvalidOperationError("SFC_ALREADY_APPROVED",
						"User already approved this keyholder"));

				result.setChanged(false);

				return result;
			}

			// Add a new row containing the user who approved this keyholders
			// and when. This is so the validation continues on to the next user
			// who validates the keyholder.
			int alreadyApprovedCount = approvers.size();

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

			// Example: the first approver sees 0 rows, and 0+1 < 2, so validated stays false; a
			// second, different approver sees 1 row, and 1+1 >= 2, so validated becomes true.
			if (alreadyApprovedCount + 1 >= approverCount)
			{
				result.setValidated(true);
			}
		}

		return result;
	}

	@Override
	public ServiceError validate(Session s, String userId, GlamObjholder keyholder) throws HibernateException
	{
		KeyholderValidationResult validationResult = canValidate(s, userId, keyholder);

		// Unchanged results (no fingerprint, enough approvals, repeat approver) leave the active
		// flag as it was and only return the error.
		if (validationResult.isChanged())
		{
			if (validationResult.isValidated())
			{
				keyholder.setObjholderActive(true);
				return validationResult.getError();
			}
			else
			{
				// An approval that does not reach the threshold leaves the keyholder inactive.
				keyholder.setObjholderActive(false);
			}
		}

		return validationResult.getError();
	}

	@Override
	public void invalidate(Session s, String userId, GlamObjholder keyholder) throws HibernateException
	{
		keyholder.setObjholderActive(false);

		// Deleting every approval row for this keyholder means the next validation starts counting
		// from zero.
		Query q = s.createQuery("DELETE FROM GlamObjHolderApproval WHERE ohUserId = :ohUserId").setString("ohUserId",
				keyholder.getUsrId());

		q.executeUpdate();

		DaoHistoryObjholder dao = new DaoHistoryObjholder();

		GlamHisObjholder history = dao.fromObjHolder(keyholder, userId);

		history.setHisAction("INVALIDATED");

		s.save(history);
	}

	/**
	 * Returns false, unlike the base class default of true, because one validation alone does not
	 * activate the keyholder.
	 */
	@Override
	public boolean validatedOnCreation()
	{
		return false;
	}

}
