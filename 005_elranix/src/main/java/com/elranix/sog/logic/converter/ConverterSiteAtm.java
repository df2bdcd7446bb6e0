/*
 * Converts a site's ATM entries between the persistence object GlamSiteCashManagement, keyed by
 * site number and por id, and the API object SiteATM. fromDbo and fromAPI build new objects.
 * update patches an existing record from a partial API object and never touches the key.
 */
package com.elranix.sog.logic.converter;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.sog.logic.api.SiteATM;
import com.elranix.sog.logic.dbo.GlamSiteCashManagement;
import com.elranix.sog.logic.dbo.GlamSiteCashManagementPK;

public class ConverterSiteAtm {

    public static SiteATM fromDbo(GlamSiteCashManagement dboAtm)
    {
        SiteATM apiAtm = new SiteATM();

        apiAtm.setSiteNumber(dboAtm.getGlamSiteCashManagementPK().getSiteNumber());
        apiAtm.setPorId(dboAtm.getGlamSiteCashManagementPK().getPorId());
        apiAtm.setSiteName(dboAtm.getSiteName());
        apiAtm.setAtmName(dboAtm.getEndpointName());
        apiAtm.setRouteId(dboAtm.getRouteId());
        apiAtm.setRouteDescription(dboAtm.getRouteDescription());
        apiAtm.setIsDeleted(dboAtm.getIsDeleted());

        return apiAtm;
    }

    public static GlamSiteCashManagement fromAPI(SiteATM apiAtm)
    {
        // Both key parts come from the API object. The deletion flag is not set on the new record
        // here.
        GlamSiteCashManagementPK pk = new GlamSiteCashManagementPK(
                apiAtm.getSiteNumber(), apiAtm.getPorId());
        GlamSiteCashManagement dboAtm = new GlamSiteCashManagement(pk);
        dboAtm.setSiteName(apiAtm.getSiteName());
        dboAtm.setEndpointName(apiAtm.getAtmName());
        dboAtm.setRouteId(apiAtm.getRouteId());
        dboAtm.setRouteDescription(apiAtm.getRouteDescription());

        return dboAtm;
    }

    public static void update(GlamSiteCashManagement dboAtm, SiteATM apiAtm)
    {
        // Text fields are skipped when null or empty, so an empty name cannot clear a stored one.
        // The route id and deletion flag are skipped only when null.
        if (!GeneralUtils.isNullOrEmpty(apiAtm.getSiteName()))
            dboAtm.setSiteName(apiAtm.getSiteName());

        if (!GeneralUtils.isNullOrEmpty(apiAtm.getAtmName()))
            dboAtm.setEndpointName(apiAtm.getAtmName());

        if (apiAtm.getRouteId() != null)
            dboAtm.setRouteId(apiAtm.getRouteId());
        if(!GeneralUtils.isNullOrEmpty(apiAtm.getRouteDescription()))
            dboAtm.setRouteDescription(apiAtm.getRouteDescription());

        if (apiAtm.getIsDeleted() != null)
            dboAtm.setIsDeleted(apiAtm.getIsDeleted());
    }
}
