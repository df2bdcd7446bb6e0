/*
 * Copies alarm log records field by field between the API form and the database form.
 * toDBOInstance builds a new database record. toAPIInstance fills either the caller's object or a
 * new one, and converts the related device and node with ConverterDevice and ConverterNode.
 * updateDBOIntance changes a stored record in place.
 */
package com.elranix.glam.converter.iot;

import com.elranix.glam.api.Site;
import com.elranix.glam.api.iot.AlarmLog;
import com.elranix.glam.converter.ConverterBase;

/**
 * Maps alarm log records between API and database forms, as ConverterActiveAlarm does for active
 * alarms; device and node relations are dropped going into the database.
 */
public class ConverterAlarmLog extends ConverterBase<com.elranix.glam.dbo.iot.AlarmLog, AlarmLog> {

    @Override
    public com.elranix.glam.dbo.iot.AlarmLog toDBOInstance(AlarmLog api) {
        com.elranix.glam.dbo.iot.AlarmLog dbo = new com.elranix.glam.dbo.iot.AlarmLog();

        dbo.setAlarmLogId(api.getAlarmLogId());
        dbo.setAlarmLogDeviceId(api.getAlarmLogDeviceId());
        dbo.setAlarmLogNodeId(api.getAlarmLogNodeId());
        dbo.setAlarmLogAlarmState(api.getAlarmLogAlarmState());
        dbo.setAlarmLogAlarmTime(api.getAlarmLogAlarmTime());
        dbo.setAlarmLogAlarmCategory(api.getAlarmLogAlarmCategory());
        // The new record points to its device and node only through the id columns set above.
        dbo.setAlarmDevice(null);
        dbo.setAlarmNode(null);

        return dbo;
    }

    @Override
    public AlarmLog toAPIInstance(com.elranix.glam.dbo.iot.AlarmLog dbo, AlarmLog base) {
        // When the caller passes a base object, fields skipped below keep the base's values; for
        // example, the base's alarm site stays as it is if the record has no site.
        AlarmLog api = base == null ? new AlarmLog() : base;

        api.setAlarmLogId(dbo.getAlarmLogId());
        api.setAlarmLogDeviceId(dbo.getAlarmLogDeviceId());
        api.setAlarmLogNodeId(dbo.getAlarmLogNodeId());
        api.setAlarmLogAlarmState(dbo.getAlarmLogAlarmState());
        api.setAlarmLogAlarmTime(dbo.getAlarmLogAlarmTime());
        api.setAlarmLogAlarmCategory(dbo.getAlarmLogAlarmCategory());
        // The severity is read from the related severity record; it is null when there is none.
        api.setAlarmLogSeverity(dbo.getGlamSeverity() == null ? null : dbo.getGlamSeverity().getSeverityType());

        api.setAlarmDevice(dbo.getAlarmDevice() == null ? null : new ConverterDevice().toAPIInstance(dbo.getAlarmDevice(), null));
        api.setAlarmNode(dbo.getAlarmNode() == null ? null : new ConverterNode().toAPIInstance(dbo.getAlarmNode(), null));

        // The site is a reduced Site that carries only its id and name.
        if (dbo.getGlamSite() != null) {
            Site site = new Site();
            site.setSiteId(dbo.getGlamSite().getSiteId());
            site.setSiteName(dbo.getGlamSite().getSiteName());
            api.setAlarmSite(site);
        }

        return api;
    }

    @Override
    public void updateDBOIntance(AlarmLog api, com.elranix.glam.dbo.iot.AlarmLog dbo) {
        // The device and node ids are copied even when they are null, so a null from the API
        // clears them; the three fields below work differently.
        dbo.setAlarmLogDeviceId(api.getAlarmLogDeviceId());
        dbo.setAlarmLogNodeId(api.getAlarmLogNodeId());
        // A null from the API leaves the stored state, time and category as they are.
        if (api.getAlarmLogAlarmState() != null) {
            dbo.setAlarmLogAlarmState(api.getAlarmLogAlarmState());
        }
        if (api.getAlarmLogAlarmTime() != null) {
            dbo.setAlarmLogAlarmTime(api.getAlarmLogAlarmTime());
        }
        if (api.getAlarmLogAlarmCategory() != null) {
            dbo.setAlarmLogAlarmCategory(api.getAlarmLogAlarmCategory());
        }
    }
}
