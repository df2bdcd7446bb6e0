/*
 * Converts site transactions between GlamSiteTransaction and the API object SiteTransaction,
 * treating a missing operation as ACCESS in both directions.
 */
package com.elranix.sog.logic.converter;

import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;

public class ConverterSiteTransaction {
	
	public static SiteTransaction fromDbo(GlamSiteTransaction dboSite)
	{
		SiteTransaction dso = new SiteTransaction();
		dso.setTransactionId(dboSite.getSiteTransactionId());
		dso.setOperation(dboSite.getTransactionOperation() == null ? SiteTransaction.eOperationType.ACCESS : dboSite.getTransactionOperation());
		dso.setStart(dboSite.getTransactionDateStart());
		dso.setEnd(dboSite.getTransactionDateEnd());
		dso.setJobCard(dboSite.getTransactionJobCard());
		// The point id is read through the transaction's site point object, which must be present.
		dso.setPointId(dboSite.getSitePointId().getSitePointId());
		dso.setUserId(dboSite.getUserId());
		dso.setIsSuspended(dboSite.getIsSuspended());
		dso.setDeleted(dboSite.getIsDeleted());
		dso.setSiteAccessCount(dboSite.getSiteAccessCount());

		return dso;
	}
	
	public static GlamSiteTransaction toDbo(SiteTransaction apiObject)
	{
		// A new record gets only the dates, job card and operation. Id, point, user, suspension,
		// deletion and access count are not set here.
		GlamSiteTransaction dbo = new GlamSiteTransaction();
		dbo.setTransactionDateStart(apiObject.getStart());
		dbo.setTransactionDateEnd(apiObject.getEnd());
		dbo.setTransactionJobCard(apiObject.getJobCard());
		if (apiObject.getOperation() == null) {
			dbo.setTransactionOperation(SiteTransaction.eOperationType.ACCESS);
		} else {
			dbo.setTransactionOperation(apiObject.getOperation());
		}

		return dbo;
	}

}
