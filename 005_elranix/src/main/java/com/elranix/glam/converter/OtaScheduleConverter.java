/*
 * Turns a stored OTA schedule into its API form at two levels of detail; the full form reuses the
 * minimal one and then adds the description.
 */
package com.elranix.glam.converter;

import com.elranix.glam.dao.iot.dto.OtaSchedule;
import com.elranix.glam.dbo.iot.GlamDeviceOtaSchedule;

public class OtaScheduleConverter {


	/**
	 * Leaves the description unset; only the id, enabled flag, name and cron are copied.
	 */
	public static OtaSchedule toMinimalApi(GlamDeviceOtaSchedule dbo) {
		OtaSchedule schedule = new OtaSchedule();

		schedule.setId(dbo.getScheduleId());
		schedule.setEnabled(dbo.getScheduleEnabled());
		schedule.setName(dbo.getScheduleName());
		schedule.setCron(dbo.getScheduleCron());

		return schedule;
	}
	
	public static OtaSchedule toApi(GlamDeviceOtaSchedule dbo) {
		OtaSchedule schedule = toMinimalApi(dbo);
		schedule.setDescription(dbo.getScheduleDescription());
		schedule.setCron(dbo.getScheduleCron());
		return schedule;
	}

}
