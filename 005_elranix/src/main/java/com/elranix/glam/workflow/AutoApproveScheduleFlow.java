/*
 * Approves a schedule by saving a new enrolment approval record through the caller's Hibernate
 * session, with the given user stored as both approver and last changer.
 */
package com.elranix.glam.workflow;

import com.elranix.glam.dbo.fingerprint.GlamEnrolmentApproval;

import org.hibernate.Session;

/**
 * This implementation assumes that the approver is automatically assigned
 * 
 */
public class AutoApproveScheduleFlow implements IScheduleApprovalFlow {

	@Override
	public boolean approve(final Session s, final String userId, final int schedId) {
		final GlamEnrolmentApproval glamEnrolApproval = new GlamEnrolmentApproval();
		glamEnrolApproval.setApproverUserId(userId);
		glamEnrolApproval.setEndrolSchedId(schedId);
		glamEnrolApproval.setLastChangedBy(userId);
		s.save(glamEnrolApproval);

		// The result is always true; nothing here checks whether the schedule exists or already
		// has an approval.
		return true;
	}
}
