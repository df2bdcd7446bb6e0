/*
 * Converts between the stored active-alarm record and its API form through the ConverterBase
 * hooks. toDBOInstance builds a fresh record from the scalar fields. toAPIInstance fills a new or
 * supplied API object and nests converted device, node and site views. updateDBOIntance copies API
 * values onto an existing record. Severity is only read, from the related severity object, when
 * going from record to API.
 */
package com.elranix.glam.converter.iot;

import com.elranix.glam.api.Site;
import com.elranix.glam.api.iot.ActiveAlarm;
import com.elranix.glam.api.iot.Device;
import com.elranix.glam.api.iot.Node;
import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.GlamActiveAlarm;

public class ConverterActiveAlarm extends ConverterBase<GlamActiveAlarm, ActiveAlarm> {

    @Override
    public GlamActiveAlarm toDBOInstance(ActiveAlarm api) {
        // Only the scalar alarm-log columns are copied. A record built here carries the device and
        // node ids but no related objects.
        GlamActiveAlarm AlarmLogDbo = new GlamActiveAlarm();
        
        AlarmLogDbo.setAlarmLogId(api.getAlarmLogId());
        AlarmLogDbo.setAlarmLogDeviceId(api.getAlarmLogDeviceId());
        AlarmLogDbo.setAlarmLogNodeId(api.getAlarmLogNodeId());
        AlarmLogDbo.setAlarmLogAlarmState(api.getAlarmLogAlarmState());
        AlarmLogDbo.setAlarmLogAlarmTime(api.getAlarmLogAlarmTime());
        AlarmLogDbo.setAlarmLogAlarmCategory(api.getAlarmLogAlarmCategory());

        // TODO Add alarm objects?
        AlarmLogDbo.setAlarmDevice(null);
        AlarmLogDbo.setAlarmNode(null);

        return AlarmLogDbo;
    }

    @Override
    public ActiveAlarm toAPIInstance(GlamActiveAlarm dbo, ActiveAlarm base) {
        ActiveAlarm AlarmLogApi = null;
        // A supplied base object is filled in place and returned, so any of its fields this method
        // does not set keep their values.
        if(base == null){
            AlarmLogApi = new ActiveAlarm();
        } else {
            AlarmLogApi = base;
        }

        // New device and node converters are created on each call and are used only for the nested
        // objects below.
        ConverterDevice DevConverter = new ConverterDevice();
        ConverterNode NodeConverter = new ConverterNode();

        AlarmLogApi.setAlarmLogId(dbo.getAlarmLogId());
        AlarmLogApi.setAlarmLogDeviceId(dbo.getAlarmLogDeviceId());
        AlarmLogApi.setAlarmLogNodeId(dbo.getAlarmLogNodeId());
        AlarmLogApi.setAlarmLogAlarmState(dbo.getAlarmLogAlarmState());
        AlarmLogApi.setAlarmLogAlarmTime(dbo.getAlarmLogAlarmTime());
        AlarmLogApi.setAlarmLogAlarmCategory(dbo.getAlarmLogAlarmCategory());
        // The severity type comes from the related severity object. When that relation is missing
        // the result is null instead of an exception.
        AlarmLogApi.setAlarmLogSeverity(dbo.getGlamSeverity() == null ? null : dbo.getGlamSeverity().getSeverityType());

        // The else branches clear device and node on a reused base object, so values from an
        // earlier fill do not survive. Site has no else branch, so a base object keeps any site it
        // already had when the record has none.
        if(dbo.getAlarmDevice() != null) {
            Device tempDev = DevConverter.toAPIInstance(dbo.getAlarmDevice(), null);
            AlarmLogApi.setAlarmDevice(tempDev);
        } else AlarmLogApi.setAlarmDevice(null);

        if(dbo.getAlarmNode() != null) {
            Node tempNode = NodeConverter.toAPIInstance(dbo.getAlarmNode(), null);
            AlarmLogApi.setAlarmNode(tempNode);
        } else AlarmLogApi.setAlarmNode(null);

        if (dbo.getGlamSite() != null) {
            // Only the site's id and name are copied into a fresh Site.
            Site site = new Site();
            site.setSiteId(dbo.getGlamSite().getSiteId());
            site.setSiteName(dbo.getGlamSite().getSiteName());

            AlarmLogApi.setAlarmSite(site);
        }

        return AlarmLogApi;
    }

    @Override
    public void updateDBOIntance(ActiveAlarm api, GlamActiveAlarm dbo) {
        // The three ids are written outright, so a null id from the API clears the stored one.
        dbo.setAlarmLogId(api.getAlarmLogId());
        dbo.setAlarmLogDeviceId(api.getAlarmLogDeviceId());
        dbo.setAlarmLogNodeId(api.getAlarmLogNodeId());
        

        // State, time and category use the same two-branch test. Together the branches write the
        // API value only when it is non-null and differs from the stored one, and the equals call
        // is reached only when the stored value is non-null. A null API value never clears a
        // stored state.
        if (dbo.getAlarmLogAlarmState() == null && api.getAlarmLogAlarmState() != null) {
            dbo.setAlarmLogAlarmState(api.getAlarmLogAlarmState());
        } else if (dbo.getAlarmLogAlarmState() != null && api.getAlarmLogAlarmState() != null
            && !dbo.getAlarmLogAlarmState().equals(api.getAlarmLogAlarmState())) {
            dbo.setAlarmLogAlarmState(api.getAlarmLogAlarmState());
        }

        if (dbo.getAlarmLogAlarmTime() == null && api.getAlarmLogAlarmTime() != null) {
            dbo.setAlarmLogAlarmTime(api.getAlarmLogAlarmTime());
        } else if (dbo.getAlarmLogAlarmTime() != null && api.getAlarmLogAlarmTime() != null
            && !dbo.getAlarmLogAlarmTime().equals(api.getAlarmLogAlarmTime())) {
            dbo.setAlarmLogAlarmTime(api.getAlarmLogAlarmTime());
        }

        if (dbo.getAlarmLogAlarmCategory() == null && api.getAlarmLogAlarmCategory() != null) {
            dbo.setAlarmLogAlarmCategory(api.getAlarmLogAlarmCategory());
        } else if (dbo.getAlarmLogAlarmCategory() != null && api.getAlarmLogAlarmCategory() != null
            && !dbo.getAlarmLogAlarmCategory().equals(api.getAlarmLogAlarmCategory())) {
            dbo.setAlarmLogAlarmCategory(api.getAlarmLogAlarmCategory());
        }

        return;
    }

}
