package com.elranix.glam.dao;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.dbo.iot.AlarmLog;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.glam.message.IMessageService;

import java.util.Calendar;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class DeviceOtaStateHandler {
	public static final Logger logger = LogManager.getLogger(DeviceOtaStateHandler.class);

	/**
	 * Public and not final, so any code can change this message id, and the change affects every
	 * alarm built afterwards.
	 */
	public static short OTA_IRREGULAR_REQUEST = 8;

	/**
	 * The handler uses the caller's session and never commits, flushes or closes it; the caller
	 * owns the transaction.
	 */
	private final Session session;
	private final IMessageService messageService;

	public DeviceOtaStateHandler(Session s, IMessageService messageService) {
		session = s;
		this.messageService = messageService;
	}

	private AlarmLog createOtaAlarmLog(Device device, IOT_Enums.eAlarmLogAlarmState alarmState) {
		AlarmLog alarm = new AlarmLog();
		alarm.setAlarmLogDeviceId(device.getDeviceId());
		alarm.setAlarmLogAlarmState(alarmState);
		alarm.setAlarmLogAlarmCategory(IOT_Enums.eAlarmLogAlarmCategory.DEVICE_OTA_ERROR);
		alarm.setAlarmLogAlarmTime(Calendar.getInstance().getTime());
		alarm.setAccessPointId(device.getDeviceAccessPointId());
		alarm.setAssetId(device.getAssetId());
		alarm.setAlarmMessageType(IOT_Enums.eMessageType.SYSTEM);
		alarm.setAlarmMessageId(OTA_IRREGULAR_REQUEST);

		return alarm;

	}

	public void deviceStuckInOta(Device glamDevice) {
		//Only update the state when it has not yet been set to OTA failure
		if(glamDevice.getDeviceState() != IOT_Enums.eDeviceState.OTA_FAILURE) {
			Query q = session.createQuery("UPDATE Device SET deviceState = :deviceState WHERE deviceId = :deviceId");
			q.setParameter("deviceState", IOT_Enums.eDeviceState.OTA_FAILURE);
			q.setParameter("deviceId", glamDevice.getDeviceId());
			q.executeUpdate();
		}

		// A new alarm is saved and published on every call, even when the device was already in
		// OTA failure.
		AlarmLog alarm = createOtaAlarmLog(glamDevice, IOT_Enums.eAlarmLogAlarmState.ALARM);

		session.save(alarm);

		// A missing message service only skips publishing; the alarm and action log are still
		// written.
		if (messageService != null) {
			messageService.publish(new IMessageService.GlamIoTAlarmMessage(alarm));
		} else {
			logger.error("Message service not defined when creating node alarm");
		}

		ActionLogDao daoActionLog = new ActionLogDao();
		daoActionLog.setSessionFactory(session.getSessionFactory());
		daoActionLog.createDeviceActionLog(session, glamDevice, ActionableLog.eActionLogType.DEVICE_OTA_ERROR);
	}

	public void deviceStateClear(Device glamDevice) {
		//Only raise a cleared alarm when the device was in OTA failure
		if (glamDevice.getDeviceState() == IOT_Enums.eDeviceState.OTA_FAILURE) {
			AlarmLog alarm = createOtaAlarmLog(glamDevice, IOT_Enums.eAlarmLogAlarmState.CLEARED);

			session.save(alarm);

			if (messageService != null) {
				messageService.publish(new IMessageService.GlamIoTAlarmMessage(alarm));
			} else {
				logger.error("Message service not defined when creating node alarm");
			}

			ActionLogDao daoActionLog = new ActionLogDao();
			daoActionLog.setSessionFactory(session.getSessionFactory());
			daoActionLog.clearDeviceActionLog(session, glamDevice.getDeviceId().intValue(), ActionableLog.eActionLogType.DEVICE_OTA_ERROR);
		}

	}

	/**
	 * A device asking for an OTA job while none is pending is put in OTA failure by
	 * deviceStuckInOta, and any regular message from it afterwards brings it back online
	 * (deviceStateClear). So a device that was already in OTA failure before this request has
	 * sent nothing but OTA requests since the last one: it is stuck in its bootloader. The state
	 * read is that of the loaded device, which the bulk update in deviceStuckInOta does not change.
	 */
	public boolean stuckInBootloader(Device glamDevice) {
		return glamDevice.getDeviceState() == IOT_Enums.eDeviceState.OTA_FAILURE;
	}
}
