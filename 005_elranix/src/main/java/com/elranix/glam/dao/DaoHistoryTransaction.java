/*
 * Builds unsaved transaction history rows that the caller then saves in its own session.
 * fromTransaction copies the transaction and records who changed it. added and updated call
 * fromTransaction and then set the action. The DELETED action is set by the caller, as
 * TransactionDao.deleteCompleteTransaction does.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamHisTransaction;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.krest.dao.DaoNumericLong;

/**
 * Converts GlamTransaction to GlamHisTransaction.
 */
public class DaoHistoryTransaction extends DaoNumericLong<GlamHisTransaction> {

	/**
	 * These action values go into the history row's action field.
	 */
	public static final String ADDED	= "ADDED";
	public static final String UPDATED	= "UPDATED";
	public static final String DELETED	= "DELETED";

	/**
	 * Builds an unsaved history row holding the transaction's current values. The action is not
	 * set here and must be set by the caller.
	 */
	public GlamHisTransaction fromTransaction(GlamTransaction trans, String byUserId) {
		GlamHisTransaction his = new GlamHisTransaction();
		// The history row keeps the transaction's id, so every row for one transaction shares it.
		his.setTransactionId(trans.getTransactionId());
		his.setTransactionDateStart(trans.getTransactionDateStart());
		his.setTransactionDateEnd(trans.getTransactionDateEnd());
		his.setTransactionAuthNo(trans.getTransactionAuthNo());
		his.setTransactionGpsRadius(trans.getTransactionGpsRadius());
		his.setTransactionLocation(trans.getTransactionLocation());
		his.setTransactionDescription(trans.getTransactionDescription());
		his.setTransactionRecursion(trans.getTransactionRecursion());
		his.setTransactionIdOwner(trans.getTransactionIdOwner());
		his.setTransactionAuthenticatedBy(trans.getTransactionAuthenticatedBy());
		his.setTransactionIsOwner(trans.getTransactionIsOwner());
		his.setTransactionJobCard(trans.getTransactionJobCard());
		his.setTransactionType(trans.getTransactionType());
		his.setTransactionGroupId(trans.getTransactionGroupId());
		// The user id given by the caller is stored as the last changer, not a value taken from
		// the transaction.
		his.setLastChangedBy(byUserId);
		return his;
	}

	/**
	 * TransactionDao uses this when it creates a transaction, for a mobile transaction or a batch
	 * schedule.
	 */
	public GlamHisTransaction added(GlamTransaction trans, String byUserId) {
		GlamHisTransaction his = fromTransaction(trans, byUserId);
		his.setHisAction(ADDED);
		return his;
	}

	/**
	 * TransactionDao uses this after it applies an update to a mobile transaction.
	 */
	public GlamHisTransaction updated(GlamTransaction trans, String byUserId) {
		GlamHisTransaction his = fromTransaction(trans, byUserId);
		his.setHisAction(UPDATED);
		return his;
	}
}
