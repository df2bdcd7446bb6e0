/*
 * Collapses a list of transaction schedules to one schedule per access point RF id. transform
 * walks the input once and keeps the first schedule seen for each id in a map. A later schedule
 * replaces the kept one only by the operation and date rules noted in the loop, and the map's
 * values become the result.
 */
package com.elranix.sog.logic.transform;

import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.utils.IntegerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScheduleSlimTransformer {

    public List<GlamTransactionSchedule> transform(List<GlamTransactionSchedule> schedules) {
        // Keyed by RF id; since this is a HashMap, the returned list does not follow input order.
        HashMap<Long, GlamTransactionSchedule> slimmed = new HashMap<>();
        for(GlamTransactionSchedule gts : schedules) {
            Long rfId = gts.getGlamAccessPoint().getAccessPointRfId();
            if(!slimmed.containsKey(rfId)) {
                slimmed.put(rfId, gts);
            } else {
                GlamTransactionSchedule current = slimmed.get(rfId);
                // A later operation enum constant wins outright and an earlier one loses; with equal
                // operations an earlier start or a later end replaces the kept entry, checked in that order.
                if(gts.getTransactionOperation().ordinal() < current.getTransactionOperation().ordinal()) {
                    continue;
                }
                if(gts.getTransactionOperation().ordinal() > current.getTransactionOperation().ordinal()) {
                    slimmed.put(rfId, gts);
                    continue;
                } 
                if(IntegerUtils.lessThan(gts.getGlamTransaction().getTransactionDateStart(), current.getGlamTransaction().getTransactionDateStart())) {
                    slimmed.put(rfId, gts);
                    continue;
                }
                // When no rule fires, for example equal operations with the same start and end,
                // the entry kept earlier stays, so ties go to input order.
                if(IntegerUtils.greaterThan(gts.getGlamTransaction().getTransactionDateEnd(), current.getGlamTransaction().getTransactionDateEnd())) {
                    slimmed.put(rfId, gts);
                    continue;
                }
            }
        }
        return new ArrayList<>(slimmed.values());
    }
}
