/*
 * Converts dynamic schedules in both directions. toDBOInstance sets the schedule id and hands the
 * rest to updateDBOIntance, which copies only non-null values, so a new row gets just the fields
 * the API filled in. toAPIInstance copies every scalar column and splits the stored point into
 * longitude and latitude. It then builds the lock and keyholder lists from their join rows.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.DynamicSchedule;
import com.elranix.glam.api.DynamicScheduleAp;
import com.elranix.glam.api.DynamicScheduleOh;
import com.elranix.glam.dbo.GlamDynSchedAccessPoint;
import com.elranix.glam.dbo.GlamDynSchedObjHolder;
import com.elranix.glam.dbo.GlamDynamicSchedule;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Hibernate;

/**
 * Maps dynamic schedules between API and database forms. The locks and keyholders a schedule
 * names are listed only when they are already loaded; an update copies the schedule's own window,
 * text and operation, while tags, point, location and members are handled by the DAO.
 */
public class ConverterDynamicSchedule extends ConverterBase<GlamDynamicSchedule, DynamicSchedule> {

    /**
     * Because nulls are skipped, an API schedule with no start or end yields a row whose start and
     * end columns are null.
     */
    @Override
    public GlamDynamicSchedule toDBOInstance(DynamicSchedule api) {
        GlamDynamicSchedule dbo = new GlamDynamicSchedule();
        dbo.setDynScheduleId(api.getDynSchedId());
        updateDBOIntance(api, dbo);
        return dbo;
    }

    @Override
    public DynamicSchedule toAPIInstance(GlamDynamicSchedule dbo, DynamicSchedule base) {
        // With a base object, fields not set below keep the base's values. When locks or
        // keyholders are not loaded, any aps or ohs lists already on base stay as they were.
        DynamicSchedule api = base == null ? new DynamicSchedule() : base;

        api.setDynSchedId(dbo.getDynScheduleId());
        api.setDynDescription(dbo.getDynScheduleDescription());
        api.setDynRecursion(dbo.getDynDateRecursion());
        api.setDynScheduleStart(dbo.getDynTransactionStart());
        api.setDynScheduleEnd(dbo.getDynTransactionEnd());
        api.setDynScheduleOperation(dbo.getDynScheduleOperation());
        api.setApTagId(dbo.getDynApTagId());
        api.setOhTagId(dbo.getDynOhTagId());
        api.setDomainId(dbo.getDynDomainId());
        api.setPointId(dbo.getDynPointId());
        // The point's X is the longitude and its Y the latitude; without a location both stay
        // unset.
        if (dbo.getDynTransactionLocation() != null) {
            api.setLongitude(dbo.getDynTransactionLocation().getX());
            api.setLatitude(dbo.getDynTransactionLocation().getY());
        }
        // The radius is unboxed only when present, so a null radius leaves the API value untouched
        // instead of throwing.
        if (dbo.getDynTransactionRadius() != null) {
            api.setRadius(dbo.getDynTransactionRadius().doubleValue());
        }

        // Hibernate.isInitialized keeps the loop from touching a lazy collection, which would load
        // it or, outside an open session, throw LazyInitializationException.
        if (dbo.getAccessPoints() != null && Hibernate.isInitialized(dbo.getAccessPoints())) {
            List<DynamicScheduleAp> aps = new ArrayList<DynamicScheduleAp>();
            for (GlamDynSchedAccessPoint glamAp : dbo.getAccessPoints()) {
                DynamicScheduleAp ap = new DynamicScheduleAp();
                // The lock id comes from the join row's own key, so it is known even when the lock
                // entity is not attached; only the description needs that entity.
                ap.setApId(glamAp.getDynAccessPointId().getAccessPointId());
                if (glamAp.getGlamAccessPoint() != null) {
                    ap.setApDescription(glamAp.getGlamAccessPoint().getAccessPointDescription());
                }
                aps.add(ap);
            }
            api.setAps(aps);
        }

        if (dbo.getObjHolders() != null && Hibernate.isInitialized(dbo.getObjHolders())) {
            List<DynamicScheduleOh> ohs = new ArrayList<DynamicScheduleOh>();
            for (GlamDynSchedObjHolder glamOh : dbo.getObjHolders()) {
                DynamicScheduleOh oh = new DynamicScheduleOh();
                // As for locks, the keyholder id comes from the join key and the full name only
                // from the attached entity, otherwise the name is left null.
                oh.setOhId(glamOh.getDynObjholderId().getUserId());
                if (glamOh.getGlamObjHolder() != null) {
                    oh.setOhFullName(glamOh.getGlamObjHolder().getFullName());
                }
                ohs.add(oh);
            }
            api.setOhs(ohs);
        }

        return api;
    }

    /**
     * Because nulls are skipped, this method cannot clear a column; an empty description string,
     * unlike null, is written.
     */
    @Override
    public void updateDBOIntance(DynamicSchedule api, GlamDynamicSchedule dbo) {
        // A null from the API leaves the stored value as it is.
        if (api.getDynScheduleStart() != null) {
            dbo.setDynTransactionStart(api.getDynScheduleStart());
        }
        if (api.getDynScheduleEnd() != null) {
            dbo.setDynTransactionEnd(api.getDynScheduleEnd());
        }
        if (api.getDynDescription() != null) {
            dbo.setDynScheduleDescription(api.getDynDescription());
        }
        if (api.getDynScheduleOperation() != null) {
            dbo.setDynScheduleOperation(api.getDynScheduleOperation());
        }
        if (api.getDynRecursion() != null) {
            dbo.setDynDateRecursion(api.getDynRecursion());
        }
    }
}
