/*
 * Converts transaction groups between the API object and the stored entity, carrying only the
 * group id and name.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.TransactionGroup;
import com.elranix.glam.dbo.GlamTransactionGroup;

public class ConverterTransactionGroup extends ConverterBase<GlamTransactionGroup, TransactionGroup> {

	@Override
	public GlamTransactionGroup toDBOInstance(TransactionGroup api) {
		// The new entity takes the API object's id as is, together with its name.
		return new GlamTransactionGroup(api.getGroupId(), api.getGroupName());
	}

	@Override
	public TransactionGroup toAPIInstance(GlamTransactionGroup dbo, TransactionGroup base) {
		// Fills base when one is given, otherwise a new group.
		TransactionGroup group = null;
		if(base == null){
			group = new TransactionGroup();
		}else{
			group = base;
		}
		
		group.setGroupId(dbo.getTransGroupId());
		group.setGroupName(dbo.getTransGroupName());
		
		return group;
	}

	//don't change associated transactions
	@Override
	public void updateDBOIntance(TransactionGroup api, GlamTransactionGroup dbo) {
		// Writes the name only when the API name is non-null and differs from the stored one.
		// Stored null with API "North" becomes "North", while stored "North" with API null stays
		// "North".
		if(dbo.getTransGroupName() == null && api.getGroupName() != null){
			dbo.setTransGroupName(api.getGroupName());
		}else if(dbo.getTransGroupName() != null && api.getGroupName() != null && !dbo.getTransGroupName().equals(api.getGroupName())){
			dbo.setTransGroupName(api.getGroupName());
		}
	}
}
