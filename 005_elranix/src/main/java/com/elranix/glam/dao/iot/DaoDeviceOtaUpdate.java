/*
 * Tracks over-the-air firmware updates for devices and turns them into jobs through JobHandler.
 * check finds the pending update for a serial, creating an automatic fallback update when none is
 * pending and the device is stuck in its bootloader, and returns a job for it. validate rebuilds a
 * job from an update id. update applies device progress reports to the stored update, clears the
 * device's job schedule once it finishes or fails, and records reported firmware and bootloader
 * versions on the device. Each method runs in its own transactOnce.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dao.DeviceOtaStateHandler;
import com.elranix.glam.dao.iot.dto.OtaFirmwareDeviceUpdate;
import com.elranix.glam.dao.iot.dto.OtaScheduleLinkResponse;
import com.elranix.glam.dao.iot.dto.OtaUpdateSchedule;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.glam.dbo.iot.GlamDeviceFirmware;
import com.elranix.glam.dbo.iot.GlamDeviceOtaUpdate;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.DateUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.sog.job.JobHandler;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

/**
 * Handle OTA requests
 */
public class DaoDeviceOtaUpdate  {

	public static final Logger logger = LogManager.getLogger(DaoDeviceOtaUpdate.class);

	private final SessionFactory sessionFactory;
	private final String userId;
	private final IMessageService messageService;

	public DaoDeviceOtaUpdate(SessionFactory sessionFactory,IMessageService messageService,String userId) {
		super();
		this.sessionFactory = sessionFactory;
		this.messageService = messageService;
		this.userId = userId;
	}



	/**
	 * Creates a new Job schedule for IOT to handle
	 * @param euid the device serial number for query
	 * @return Job to run on IOT
	 */
	public OtaUpdateSchedule check(final String euid) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((s,tx) -> {
			// uniqueResult means a serial shared by two devices raises an error instead of picking
			// one.
			Device glamDevice = (Device) s.createCriteria(Device.class).add(Expression.eq("deviceEuId", euid)).uniqueResult();
			if (glamDevice == null) {
				throw new UnknownEntityException("Unknown device",
						OtaScheduleLinkResponse.FailedReasonCode.SFC_UNKNOWN_DEVICE.toString());
			}

			List<GlamDeviceOtaUpdate> glamDeviceOtaUpdates = s.createCriteria(GlamDeviceOtaUpdate.class)
					.add(Expression.eq("deviceId",glamDevice.getDeviceId()))
					.add(Expression.eq("updateOutcome",IOT_Enums.eOtaUpdateOutcome.PENDING))
					.list();
			// The stuck checks run only when nothing is pending, so a device with a pending update
			// gets that job and no fallback.
			if (glamDeviceOtaUpdates == null || glamDeviceOtaUpdates.isEmpty()) {
				DeviceOtaStateHandler otaStateHandler = new DeviceOtaStateHandler(s,messageService);
				otaStateHandler.deviceStuckInOta(glamDevice);

				boolean stuckInOta = otaStateHandler.stuckInBootloader(glamDevice);
				if (stuckInOta) {
					logger.warn("Device ["+glamDevice.getDeviceName()+"] stuck in OTA");
					// Send fallback firmware OTA update
					DaoDeviceFirmware daoDeviceFirmware = new DaoDeviceFirmware(sessionFactory, userId);
					// Fallback firmware is picked by the device's hardware id, reusing this
					// transaction's session s.
					GlamDeviceFirmware fallbackFirmware = daoDeviceFirmware.findPreferredDeviceFirmware(s, glamDevice.getDeviceHardwareId());
					if (fallbackFirmware == null) {
						logger.error("Device ["+glamDevice.getDeviceName()+"] requesting fallback firmware but none set for this device type");
						// Returning null here means no job for this device on this call.
						return null;
					} else {
						// Check we don't already have an unscheduled update for this device
						List<GlamDeviceOtaUpdate> existingFallbackSchedules = s.createCriteria(GlamDeviceOtaUpdate.class)
								.add(Expression.eq("deviceId",glamDevice.getDeviceId()))
								.add(Expression.eq("updateOutcome",IOT_Enums.eOtaUpdateOutcome.PENDING))
								.add(Expression.isNull("scheduleId")).list();
						// A fallback is created only when no pending update with a null scheduleId
						// exists, so repeated checks do not stack fallback rows.
						if (existingFallbackSchedules.isEmpty()) {
							GlamDeviceOtaUpdate dboEntity = new GlamDeviceOtaUpdate();
							dboEntity.setDeviceId(glamDevice.getDeviceId());
							dboEntity.setScheduleId(null);	// NULL = not linked by scheduler
							dboEntity.setFirmwareId(fallbackFirmware.getFirmwareId());
							// Start is in whole epoch seconds: 5,250 ms becomes 5 s, truncated by
							// integer division before the int cast.
							dboEntity.setOtaTimeStart((int)(System.currentTimeMillis() / 1000L));		// Schedule start
							dboEntity.setUpdateState(IOT_Enums.eOtaUpdateState.CREATED);
							dboEntity.setFailCount(0);
							dboEntity.setCreatedBy(userId);
							dboEntity.setCreatedOn(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
							dboEntity.setLastChangedBy(userId);

							dboEntity.setGlamDeviceFirmware(fallbackFirmware);
							dboEntity.setAutoFallbackSchedule(true);
							dboEntity.setComment("Auto fallback schedule");

							s.save(dboEntity);

							// Adding the new row to the list lets the loop below return a job for
							// it in this same call.
							glamDeviceOtaUpdates.add(dboEntity);
						}
					}
				}
			}

			// The loop returns on its first pass, so only the first pending update in query order
			// becomes a job; an empty list falls through to null.
			for (GlamDeviceOtaUpdate glamDeviceOtaUpdate : glamDeviceOtaUpdates) {

                Integer otaStartTime = (int)(System.currentTimeMillis() / 1000L);		// Now
                if (glamDeviceOtaUpdate.getOtaTimeStart() != null) {
                    otaStartTime = glamDeviceOtaUpdate.getOtaTimeStart();
                }

                // Only return first
                JobHandler jobHandler = new JobHandler();
				return jobHandler.build(euid,
						glamDeviceOtaUpdate.getUpdateId(),
						glamDeviceOtaUpdate.getDeviceId(),
						glamDeviceOtaUpdate.getFirmwareId(),
						glamDeviceOtaUpdate.getGlamDeviceFirmware().getFirmwareVersion(),otaStartTime);
			}
			return null;
		});
	}


	// Validates the OTA update exists for IOT
	public OtaUpdateSchedule validate(final int deviceId,final String referenceId) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((s,tx) -> {
			// A referenceId that does not parse, or names no update, yields null rather than an
			// exception.
			Integer tmp = GeneralUtils.parseToInt(referenceId);
			if (tmp == null) {
				return null;
			}
			GlamDeviceOtaUpdate glamDeviceOtaUpdate = (GlamDeviceOtaUpdate)s.createCriteria(GlamDeviceOtaUpdate.class)
					.add(Expression.eq("updateId",tmp)).uniqueResult();
			if (glamDeviceOtaUpdate == null) {
				return null;
			}
			JobHandler jobHandler = new JobHandler();
            Integer otaStartTime = (int)(System.currentTimeMillis() / 1000L);
            if (glamDeviceOtaUpdate.getOtaTimeStart() != null) {
                otaStartTime = glamDeviceOtaUpdate.getOtaTimeStart();
            }

			// The serial comes from the update's linked device, so the job addresses the update's
			// own device.
			return jobHandler.build(
					glamDeviceOtaUpdate.getGlamDevice().getDeviceEuId(),
					glamDeviceOtaUpdate.getUpdateId(),
					glamDeviceOtaUpdate.getDeviceId(),
					glamDeviceOtaUpdate.getFirmwareId(),
					glamDeviceOtaUpdate.getGlamDeviceFirmware().getFirmwareVersion(),otaStartTime);
		});
	}

	/**
	 * Correlates the job and our OTA job (by job id)
	 */
	public Boolean update(
			final OtaFirmwareDeviceUpdate update
	) throws GlamException {

		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((s,tx) -> {
			try {

				// An empty or null state is logged and answered with true, and nothing changes.
				if (StringUtils.isEmpty(update.getState()))
				{
					logger.error("Cannot use empty state");
					return true;
				}
				Integer tmpRef = GeneralUtils.parseToInt(update.getReferenceId());
				GlamDeviceOtaUpdate glamDeviceOtaUpdate = (GlamDeviceOtaUpdate) s.createCriteria(GlamDeviceOtaUpdate.class)
						.add(Expression.eq("updateId", tmpRef))
						.uniqueResult();
				// Unknown references also return true after an info log, with no change stored.
				if (glamDeviceOtaUpdate == null) {
					logger.info("Could not find specified OTA update with reference " + update.getReferenceId());
					return true;
				}

				boolean clearJob = false;
				// States match ignoring case, so "Done" and "DONE" both finish the update;
				// "failed" and "error" share one branch.
				if ("done".equalsIgnoreCase(update.getState())) {
					glamDeviceOtaUpdate.updateState(IOT_Enums.eOtaUpdateState.UPDATED);
					glamDeviceOtaUpdate.setUpdateOutcome(IOT_Enums.eOtaUpdateOutcome.SUCCEEDED);
					glamDeviceOtaUpdate.setCompletedOn(DateUtils.getUTCDate());

					clearJob = true;
				}
				else if ("failed".equalsIgnoreCase(update.getState()) || "error".equalsIgnoreCase(update.getState())) {
					glamDeviceOtaUpdate.updateState(IOT_Enums.eOtaUpdateState.FAILED);
					glamDeviceOtaUpdate.setUpdateError(update.getError());
					// A failure stores the device's error text and sets the outcome to canceled by
					// the system.
					glamDeviceOtaUpdate.setUpdateOutcome(IOT_Enums.eOtaUpdateOutcome.CANCELED_SYSTEM);

					clearJob = true;
				}
				else if ("downloading".equalsIgnoreCase(update.getState())) {
					glamDeviceOtaUpdate.updateState(IOT_Enums.eOtaUpdateState.DOWNLOADING);
				}
				else if ("downloaded".equalsIgnoreCase(update.getState())) {
					glamDeviceOtaUpdate.updateState(IOT_Enums.eOtaUpdateState.DOWNLOADED);
				}
				else if ("initiated".equalsIgnoreCase(update.getState())) {
					glamDeviceOtaUpdate.updateState(IOT_Enums.eOtaUpdateState.INITIATED);
				}

				// An unrecognised state changes no field, but the row is still updated and the
				// version steps below still run.
				s.update(glamDeviceOtaUpdate);

				// Only the done and failed or error branches clear the job schedule, keyed by the
				// serial of the update's device.
				if (clearJob) {
					JobHandler jobHandler = new JobHandler();
					jobHandler.clearSchedule(glamDeviceOtaUpdate.getGlamDevice().getDeviceEuId());
				}

				if (StringUtils.isNotEmpty(update.getVersion())) {
					// Versions go to the device named by the report's deviceId, not the update's
					// device; the lookup only checks that device exists, and the HQL statement
					// then writes the single column directly.
					Device glamDevice = (Device) s.createCriteria(Device.class)
							.add(Expression.eq("deviceId", update.getDeviceId())).uniqueResult();
					if (glamDevice != null) {

						Query q = s.createQuery("UPDATE Device SET deviceFirmwareVersion=:deviceFirmwareVersion WHERE deviceId=:deviceId");
						q.setParameter("deviceFirmwareVersion", update.getVersion());
						q.setParameter("deviceId", update.getDeviceId());
						q.executeUpdate();
					}

				}

				// The bootloader version follows the same steps on its own, so one report may set
				// both versions.
				if (StringUtils.isNotEmpty(update.getBootloaderVersion())) {
					Device glamDevice = (Device) s.createCriteria(Device.class)
							.add(Expression.eq("deviceId", update.getDeviceId())).uniqueResult();
					if (glamDevice != null) {

						Query q = s.createQuery("UPDATE Device SET deviceBootloaderVersion=:deviceBootloaderVersion WHERE deviceId=:deviceId");
						q.setParameter("deviceBootloaderVersion", update.getBootloaderVersion());
						q.setParameter("deviceId", update.getDeviceId());
						q.executeUpdate();
					}
				}

				return Boolean.TRUE;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new GlamException("General exception","SFC_ERROR_GENERAL");
			}
		});
	}
}
