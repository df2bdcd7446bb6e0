package com.elranix.glam.workflow;

import com.elranix.glam.exception.InvalidOperationErrorException;

import org.hibernate.Session;

/**
 * This interface is for the approval workflow of Schedule objects
 */
public interface IScheduleApprovalFlow {

	/**
	 * Set certain Schedule to approve status
	 * @param s					The hibernate session.
	 * @param userId			The user to be saved as approver.
	 * @param schedId			The Schedule ID.
	 * @return					The flag indicate the result.
	 * @throws InvalidOperationErrorException
	 */
	public boolean approve(final Session s, final String userId, final int schedId)
			throws InvalidOperationErrorException;
}
