/*
 * Builds the ADDED history row for a new transaction group; the caller saves the row.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamHisTransactionGroup;
import com.elranix.glam.dbo.GlamTransactionGroup;
import com.elranix.krest.dao.DaoNumericLong;

/**
 * Converts GlamTransactionGroup to GlamHisTransactionGroup.
 */
public class DaoHistoryTransactionGroup extends DaoNumericLong<GlamHisTransactionGroup> {

	public static final String ADDED	= "ADDED";

	/**
	 * Only the group's id and name are copied, and the action is always ADDED.
	 */
	public GlamHisTransactionGroup added(GlamTransactionGroup group, String byUserId) {
		GlamHisTransactionGroup his = new GlamHisTransactionGroup();
		his.setTransGroupId(group.getTransGroupId());
		his.setTransGroupName(group.getTransGroupName());
		his.setLastChangedBy(byUserId);
		his.setHisAction(ADDED);
		return his;
	}
}
