/*
 * Declares the approval step for a schedule transaction, run inside a Hibernate session.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.sog.logic.exception.InvalidOperationErrorException;

import org.hibernate.Session;

public interface IScheduleApprovalFlow {
    boolean approve(Session s, String userName, int transactionId) throws InvalidOperationErrorException;
}
