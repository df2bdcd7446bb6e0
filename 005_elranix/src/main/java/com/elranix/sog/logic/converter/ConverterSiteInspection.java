/*
 * Builds SiteInspection API objects from inspection log records. toApi maps the common fields, and
 * the other methods start from its result. keyholderAtSite adds the docks a keyholder must use,
 * unsafeLocksAtSite adds the converted unsafe locks, and success returns the common fields alone.
 */
package com.elranix.sog.logic.converter;

import com.elranix.glam.api.Lock;
import com.elranix.glam.converter.ConvertDLock;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.converter.ConverterMinimalUser;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.sog.logic.api.KeyholderDock;
import com.elranix.sog.logic.api.SiteInspection;
import com.elranix.sog.logic.dbo.GlamSiteInspectionLog;

import java.util.ArrayList;
import java.util.List;

public class ConverterSiteInspection {

    public static SiteInspection toApi(GlamSiteInspectionLog dbo)
	{
        SiteInspection api = new SiteInspection();

        api.setId(dbo.getId());
        api.setComment(dbo.getComment());
        api.setOutcome(dbo.getOutcome());
        api.setReason(dbo.getReason());
        // Creation time is turned from milliseconds into whole seconds by integer division, so
        // 90,500 ms becomes 90.
        api.setCreatedOn((int) (dbo.getCreatedOn().getTime() / 1000));

        // A log without a creating user leaves createdBy unset.
        if (dbo.getCreatedUser() != null)
            api.setCreatedBy(ConverterMinimalUser.toApi(dbo.getCreatedUser()));


        return api;
	}

    public static SiteInspection keyholderAtSite(GlamSiteInspectionLog dbo, List<KeyholderDock> dockRequired)
    {
        SiteInspection api = toApi(dbo);
        api.setDockRequired(dockRequired);

        return api;
    }

    public static SiteInspection unsafeLocksAtSite(GlamSiteInspectionLog dbo, List<GlamAccessPoint> locks)
    {
        SiteInspection api = toApi(dbo);
        // Each access point is converted to an API lock by a new ConvertDLock, keeping list order.
        ConverterLock converterLock = new ConvertDLock();
        List<Lock> apiLocks = new ArrayList<>();
        for(GlamAccessPoint lock : locks)
            apiLocks.add(converterLock.toAPIInstance(lock));
        api.setLocks(apiLocks);

        return api;
    }

    public static SiteInspection success(GlamSiteInspectionLog dbo)
    {
        return toApi(dbo);
    }
}
