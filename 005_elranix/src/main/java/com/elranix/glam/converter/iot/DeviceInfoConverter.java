/*
 * Maps device type and device communication lookup records to small id-and-name transfer objects,
 * with one overloaded toApi per record type. DeviceProfileConverter uses both to fill nested
 * profile fields.
 */
package com.elranix.glam.converter.iot;

import com.elranix.glam.dao.iot.dto.DeviceCommunication;
import com.elranix.glam.dao.iot.dto.DeviceType;
import com.elranix.glam.dbo.iot.GlamDeviceCommunication;
import com.elranix.glam.dbo.iot.GlamDeviceType;

public class DeviceInfoConverter {

    public static DeviceType toApi(GlamDeviceType dbo) {
        DeviceType api = new DeviceType();
        api.setId(dbo.getDeviceType());
        api.setName(dbo.getTypeName());

        return api;
    }

    public static DeviceCommunication toApi(GlamDeviceCommunication dbo) {
        DeviceCommunication api = new DeviceCommunication();
        api.setId(dbo.getDeviceCommunication());
        api.setName(dbo.getCommunicationName());

        return api;
    }
}
