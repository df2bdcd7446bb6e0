/*
 * Builds OtaScheduleLink transfer objects from an OTA update record. toApi copies the record's
 * columns and turns its three date values into whole seconds. toFullApi starts from that result
 * and adds nested device, schedule and firmware views where the related objects are loaded.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.iot.DeviceMinimal;
import com.elranix.glam.dao.iot.dto.OtaSchedule;
import com.elranix.glam.dao.iot.dto.OtaScheduleLink;
import com.elranix.glam.dbo.iot.GlamDeviceOtaUpdateBase;

public class OtaScheduleLinkConverter {
    public static OtaScheduleLink toApi(GlamDeviceOtaUpdateBase dbo) {
        OtaScheduleLink api = new OtaScheduleLink();

        api.setId(dbo.getOtaUpdateId());
        api.setScheduleId(dbo.getScheduleId());
        api.setDeviceId(dbo.getDeviceId());
        api.setFirmwareId(dbo.getFirmwareId());
        api.setState(dbo.getUpdateState());
        api.setOutcome(dbo.getUpdateOutcome());
        api.setError(dbo.getUpdateError());

        // The getTime() milliseconds are divided by 1000 and cast to int, so 1,700,000,000,123
        // becomes 1,700,000,000. A null date leaves the target field unset rather than zero.
        if(dbo.getCreatedOn() != null) api.setCreatedOn((int)(dbo.getCreatedOn().getTime() / 1000));
        if(dbo.getLastChangedOn() != null) api.setUpdatedOn((int)(dbo.getLastChangedOn().getTime() / 1000));
        if(dbo.getCompletedOn() != null)  api.setCompletedOn((int)(dbo.getCompletedOn().getTime() / 1000));
        api.setStartTime(dbo.getOtaTimeStart());
        api.setEndTime(dbo.getOtaTimeEnd());

        return api;
    }

    public static OtaScheduleLink toFullApi(GlamDeviceOtaUpdateBase dbo) {
        OtaScheduleLink api = toApi(dbo);

        // Each relation is optional, and when one is null the matching field of the result stays
        // unset.
        if(dbo.getGlamDevice() != null) {
            DeviceMinimal device = new DeviceMinimal();
            // The id comes from the update record's own device id column, not from the related
            // device object.
            device.setDeviceId(dbo.getDeviceId());
            device.setDeviceName(dbo.getGlamDevice().getDeviceName());
            device.setDeviceEuId(dbo.getGlamDevice().getDeviceEuId());

            api.setDevice(device);
        }

        if(dbo.getDeviceOtaSchedule() != null) {
            OtaSchedule schedule = OtaScheduleConverter.toMinimalApi(dbo.getDeviceOtaSchedule());

            api.setSchedule(schedule);
        }

        if(dbo.getGlamDeviceFirmware() != null) {
            api.setFirmware(OtaDeviceFirmwareConverter.toApi(dbo.getGlamDeviceFirmware()));
        }

        return api;
    }
}
