/*
 * Copies a stored hardware record's id, family and PCB into a new API object; its other fields
 * keep their defaults.
 */
package com.elranix.glam.converter;

import com.elranix.glam.dao.iot.dto.DeviceHardware;
import com.elranix.glam.dbo.iot.GlamDeviceHardware;

public class ConverterDeviceHardware {

	public static DeviceHardware toApi(GlamDeviceHardware dbo) {
		DeviceHardware dto = new DeviceHardware();
		dto.setId(dbo.getGdhId());
		dto.setFamily(dbo.getHwFamily());
		dto.setPcb(dbo.getHwPCB());
		return dto;
	}

}
