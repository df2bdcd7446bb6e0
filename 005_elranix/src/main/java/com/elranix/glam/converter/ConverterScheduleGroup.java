/*
 * Turns stored schedule option groups into API ScheduleGroup objects for reading only; both
 * DBO-direction methods throw UnsupportedOperationException. toAPIInstance writes the name, id,
 * active flag, required flag, ticket field and index.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.ScheduleGroup;
import com.elranix.glam.dbo.GlamScheduleOptionGroup;

public class ConverterScheduleGroup extends ConverterBase<GlamScheduleOptionGroup, ScheduleGroup>{

    public ConverterScheduleGroup() {
    }

    @Override
    public GlamScheduleOptionGroup toDBOInstance(ScheduleGroup api) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateDBOIntance(ScheduleGroup api, GlamScheduleOptionGroup dbo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ScheduleGroup toAPIInstance(GlamScheduleOptionGroup dbo, ScheduleGroup base) {
        // When a base is passed, those six fields are overwritten in place and the same object is
        // returned.
        ScheduleGroup api = null;
        if(base == null) { api = new ScheduleGroup(); } 
        else { api = base; }
        api.setName(dbo.getGroupName());
        api.setId(dbo.getGroupId());
        api.setActive(dbo.getIsActive());
        api.setRequired(dbo.getGroupRequired());
        api.setTicketField(dbo.getGroupTicketField());
        api.setIndex(dbo.getGroupIndex());
        return api;
    }
}
