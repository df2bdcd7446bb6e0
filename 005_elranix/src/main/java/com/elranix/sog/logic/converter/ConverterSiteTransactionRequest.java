/*
 * Converts site access requests between GlamSiteTransactionRequest and the API object
 * SiteTransactionRequest, treating a missing operation as ACCESS in both directions. Unlike the
 * transaction converter, the point id is copied as a plain value, and toDbo takes a
 * caller-supplied default for the access count.
 */
package com.elranix.sog.logic.converter;

import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.api.SiteTransactionRequest;
import com.elranix.sog.logic.dbo.GlamSiteTransactionRequest;

public class ConverterSiteTransactionRequest {

    public static SiteTransactionRequest fromDbo(GlamSiteTransactionRequest dboSite)
    {
        SiteTransactionRequest dso = new SiteTransactionRequest();
        dso.setRequestId(dboSite.getRequestId());
        dso.setOperation(dboSite.getTransactionOperation() == null ? SiteTransaction.eOperationType.ACCESS : dboSite.getTransactionOperation());
        dso.setStart(dboSite.getTransactionDateStart());
        dso.setEnd(dboSite.getTransactionDateEnd());
        dso.setJobCard(dboSite.getTransactionJobCard());
        dso.setPointId(dboSite.getSitePointId());
        dso.setUserId(dboSite.getUserId());
        dso.setDeleted(dboSite.getIsDeleted());
        dso.setIsDeclined(dboSite.getIsDeclined());
        dso.setSiteAccessCount(dboSite.getSiteAccessCount());
        dso.setReasonId(dboSite.getReasonId());

        return dso;
    }

    public static GlamSiteTransactionRequest toDbo(SiteTransactionRequest apiObject, Integer defaultAccessCount)
    {
        // Request id, point, user, deletion flag and decline flag are not set on the new record.
        GlamSiteTransactionRequest dbo = new GlamSiteTransactionRequest();
        dbo.setTransactionDateStart(apiObject.getStart());
        dbo.setTransactionDateEnd(apiObject.getEnd());
        dbo.setTransactionJobCard(apiObject.getJobCard());
        if (apiObject.getOperation() == null) {
            dbo.setTransactionOperation(SiteTransaction.eOperationType.ACCESS);
        } else {
            dbo.setTransactionOperation(apiObject.getOperation());
        }
        // With no count on the request, the default is used: a null count with a default of 3
        // stores 3, while a count of 5 stores 5 whatever the default.
        dbo.setSiteAccessCount(apiObject.getSiteAccessCount() == null ? defaultAccessCount : apiObject.getSiteAccessCount());
        // The reason id is copied as is, null included.
        dbo.setReasonId(apiObject.getReasonId());
        return dbo;
    }
}
