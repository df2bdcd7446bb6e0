/*
 * Converts OTA schedules both ways between the API OtaSchedule and the stored
 * GlamAccessObjectOtaSchedule, copying id, name, description, cron and enabled unchanged.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.OtaSchedule;
import com.elranix.glam.dbo.GlamAccessObjectOtaSchedule;

public class ConverterOtaSchedule {
    public static OtaSchedule toApi(GlamAccessObjectOtaSchedule dbo) {
        OtaSchedule schedule = new OtaSchedule();

        schedule.setId(dbo.getId());
        schedule.setName(dbo.getName());
        schedule.setDescription(dbo.getDescription());
        schedule.setCron(dbo.getCron());
        schedule.setEnabled(dbo.getEnabled());

        return schedule;
    }

    /**
     * Mirrors toApi field for field, so converting a schedule out and back returns the same five
     * values, the id included.
     */
    public static GlamAccessObjectOtaSchedule toDbo(OtaSchedule api) {
        GlamAccessObjectOtaSchedule dbo = new GlamAccessObjectOtaSchedule();

        dbo.setId(api.getId());
        dbo.setName(api.getName());
        dbo.setDescription(api.getDescription());
        dbo.setCron(api.getCron());
        dbo.setEnabled(api.getEnabled());

        return dbo;
    }
}
