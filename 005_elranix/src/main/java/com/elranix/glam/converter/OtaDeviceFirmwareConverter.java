/*
 * Builds an API firmware object from a stored firmware record by copying the id, version and
 * preferred flag, plus the PCB and family of any linked hardware.
 */
package com.elranix.glam.converter;

import com.elranix.glam.dao.iot.DeviceFirmware;
import com.elranix.glam.dbo.iot.GlamDeviceFirmware;

public class OtaDeviceFirmwareConverter {

	public static DeviceFirmware toApi(GlamDeviceFirmware dbo) {
		DeviceFirmware dto = new DeviceFirmware();
		dto.setId(dbo.getFirmwareId());
		dto.setVersion(dbo.getFirmwareVersion());
		dto.setPreferred(dbo.getFirmwarePreferred());
		// When no hardware is linked, PCB and family stay unset.
		if (dbo.getGlamDeviceHardware() != null) {
			dto.setPcb(dbo.getGlamDeviceHardware().getHwPCB());
			dto.setFamily(dbo.getGlamDeviceHardware().getHwFamily());
		}

		return dto;
	}

}
