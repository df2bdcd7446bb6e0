/*
 * Approves unconditionally: it saves a new GlamEnrolmentApproval for the schedule through the
 * caller's Hibernate session, records userId as both approver and last changer, and returns true.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.dbo.fingerprint.GlamEnrolmentApproval;

import org.hibernate.Session;

public class AutoApproveScheduleFlow implements IScheduleApprovalFlow {
    @Override
    public boolean approve(Session s, String userId, int schedId) {
        GlamEnrolmentApproval glamEnrolApproval = new GlamEnrolmentApproval();
        glamEnrolApproval.setApproverUserId(userId);
        glamEnrolApproval.setEndrolSchedId(schedId);
        glamEnrolApproval.setLastChangedBy(userId);
        s.save(glamEnrolApproval);
        return true;
    }
}
