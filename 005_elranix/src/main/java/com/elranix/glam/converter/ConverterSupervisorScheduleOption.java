/*
 * Converts supervisor schedule option records into API transaction options, one per record in
 * input order, reading the group name and id from each record's option group and the value from
 * its option.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.TransactionOption;
import com.elranix.glam.dbo.GlamSupervisorScheduleOption;

import java.util.ArrayList;
import java.util.List;

public class ConverterSupervisorScheduleOption {
    public static List<TransactionOption> convert(List<GlamSupervisorScheduleOption> glamSupervisorScheduleOptions){
        // Null and empty input both return null rather than an empty list, so callers must check
        // the result for null.
        if (glamSupervisorScheduleOptions==null || glamSupervisorScheduleOptions.isEmpty()) return null;

        List<TransactionOption> transactionOptions = new ArrayList<>();

        for (GlamSupervisorScheduleOption scheduleOption : glamSupervisorScheduleOptions){
            TransactionOption opt = new TransactionOption();
            // Each record must carry both an option group and an option; if either getter returns
            // null, the chained call throws NullPointerException.
            opt.setGroup(scheduleOption.getGlamScheduleOptionGroup().getGroupName());
            opt.setGroupId(scheduleOption.getGlamScheduleOptionGroup().getGroupId());
            opt.setValue(scheduleOption.getGlamScheduleOption().getOptionValue());
            opt.setOptionId(scheduleOption.getOptionId());
            transactionOptions.add(opt);
        }

        return transactionOptions;
    }
}
