/*
 * Converts stored schedule options to API ScheduleOption for reading only; creating or updating a
 * stored option throws UnsupportedOperationException. The group id and parent option id are copied
 * as plain values, so options point to their group and parent by id.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.ScheduleOption;
import com.elranix.glam.dbo.GlamScheduleOption;

public class ConverterScheduleOption extends ConverterBase<GlamScheduleOption, ScheduleOption>{

    public ConverterScheduleOption() {
    }

    @Override
    public GlamScheduleOption toDBOInstance(ScheduleOption api) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateDBOIntance(ScheduleOption api, GlamScheduleOption dbo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ScheduleOption toAPIInstance(GlamScheduleOption dbo, ScheduleOption base) {
        // A given base is filled in place; otherwise a new ScheduleOption is built.
        ScheduleOption api = null;
        if(base == null) { api = new ScheduleOption(); } 
        else { api = base; }
        api.setId(dbo.getOptionId());
        api.setActive(dbo.getIsActive());
        api.setType(dbo.getOptionType());
        api.setValue(dbo.getOptionValue());
        api.setGroupId(dbo.getGroupId());
        api.setParentId(dbo.getOptionParentId());
        return api;
    }

}
