/*
 * Converts the option records attached to one transaction schedule into API transaction options,
 * one per record in iteration order, copying the same group, value and option id fields.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.TransactionOption;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.dbo.GlamTransactionScheduleOption;

import java.util.ArrayList;
import java.util.List;

public class ConverterTransactionScheduleOption {
    public static List<TransactionOption> convert(GlamTransactionSchedule glamTrans){
        // The list is created lazily inside the loop, so a schedule with no options yields null
        // rather than an empty list.
        List<TransactionOption> transactionOptions = null;
        // The schedule and its option collection must be non-null, since the enhanced for loop
        // throws NullPointerException on a null collection.
        for (GlamTransactionScheduleOption scheduleOption : glamTrans.getGlamTransactionScheduleOptions()){
            if (transactionOptions == null){
                transactionOptions = new ArrayList<>();
            }

            TransactionOption opt = new TransactionOption();
            opt.setGroup(scheduleOption.getGlamScheduleOptionGroup().getGroupName());
            opt.setGroupId(scheduleOption.getGlamScheduleOptionGroup().getGroupId());
            opt.setValue(scheduleOption.getGlamScheduleOption().getOptionValue());
            opt.setOptionId(scheduleOption.getOptionId());
            transactionOptions.add(opt);
        }

        return transactionOptions;
    }
}
