/*
 * Builds DeviceProfile transfer objects from a device type map record in two levels. toMinimapApi
 * copies the map name, the version and the optional hardware, type and communication details.
 * toApi starts from that result and adds the up and down mappings and the metadata.
 */
package com.elranix.glam.converter.iot;

import com.elranix.glam.dao.iot.dto.DeviceProfile;
import com.elranix.glam.dbo.iot.GlamDeviceTypeMap;

public class DeviceProfileConverter {

    public static DeviceProfile toMinimapApi(GlamDeviceTypeMap dbo) {
        DeviceProfile api = new DeviceProfile();

        api.setProfile(dbo.getDeviceMapName());
        api.setVersion(dbo.getProfileVersion());

        // Hardware, type and communication are independent optional relations. Any one that is
        // null leaves only its own fields unset.
        if(dbo.getGlamDeviceHardware() != null) {
            api.setFamily(dbo.getGlamDeviceHardware().getHwFamily());
            api.setPcb(dbo.getGlamDeviceHardware().getHwPCB());
        }

        if(dbo.getGlamDeviceType() != null) api.setType(DeviceInfoConverter.toApi(dbo.getGlamDeviceType()));

        if(dbo.getGlamDeviceCommunication() != null) api.setCommunication(DeviceInfoConverter.toApi(dbo.getGlamDeviceCommunication()));

        return api;
    }

    public static DeviceProfile toApi(GlamDeviceTypeMap dbo) {
        DeviceProfile api = toMinimapApi(dbo);

        api.setUp(dbo.getDeviceMappingUp());
        api.setDown(dbo.getDeviceMappingDown());
        api.setMeta(dbo.getDeviceMeta());

        return api;
    }

}
