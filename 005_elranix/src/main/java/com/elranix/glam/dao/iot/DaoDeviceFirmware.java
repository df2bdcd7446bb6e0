/*
 * Stores firmware images for device hardware profiles and serves them back. Uploads are checked
 * against a CRC in their JSON header and kept as records keyed by hardware id and version. Each
 * public operation opens its own transaction through DatabaseHandler.transactOnce. Helpers such as
 * getGlamDeviceFirmware, handleLongRunningTask and findPreferredDeviceFirmware take the caller's
 * session, so they join that transaction. Deletion only sets an isDeleted flag; a firmware still
 * used by pending OTA updates also gets a background job tracked by a per-firmware
 * long-running-task record, and prefer chooses the firmware that the fallback and preferred
 * downloads serve.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.converter.OtaDeviceFirmwareConverter;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dao.iot.dto.FirmwareHeader;
import com.elranix.glam.dao.iot.dto.FirmwareUploadResult;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.glam.dbo.iot.GlamDeviceFirmware;
import com.elranix.glam.dbo.iot.GlamDeviceHardware;
import com.elranix.glam.dbo.iot.GlamDeviceOtaUpdate;
import com.elranix.glam.dbo.iot.GlamLRTDeviceFirmware;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.InputStreamUtils;
import com.elranix.glam.utils.JsonUtils;
import com.elranix.krest.dao.DaoBase;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.job.JobHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;

public class DaoDeviceFirmware extends DaoBase {

	public static final Logger logger = Logger.getLogger(DaoDeviceFirmware.class);

	/**
	 * Written as lastChangedBy on records that upload and handleLongRunningTask create or restore,
	 * and passed to DaoDeviceHardware and the background delete job.
	 */
	private final String userId;

	public DaoDeviceFirmware(String userId) {
		this(null, userId);
	}

	public DaoDeviceFirmware(SessionFactory sessionFactory, String userId) {
		this.sessionFactory = sessionFactory;
		this.userId = userId;
	}

	/**
	 * Pages through non-deleted firmware by first counting matches and then fetching the window
	 * from the same Criteria. allowedForDeviceId narrows the result to that device's hardware only
	 * if it parses and the device exists; an unknown device adds no filter. hardwareId adds a
	 * second equality on the same column, so passing both with different hardware yields nothing.
	 */
	public CenterResult<DeviceFirmware> getDeviceFirmware(int offset, int limit, String allowedForDeviceId, String hardwareId) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			CenterResult<DeviceFirmware> result = new CenterResult<>();

			Criteria crit = session.createCriteria(GlamDeviceFirmware.class).add(Expression.eq("isDeleted", false));
			Integer intAllowedForDeviceId = GeneralUtils.parseToInt(allowedForDeviceId);
			if (intAllowedForDeviceId != null) {
				Device glamDevice = (Device) session.createCriteria(Device.class).add(Expression.eq("deviceId", intAllowedForDeviceId)).uniqueResult();
				if (glamDevice != null) {
					crit = crit.add(Expression.eq("deviceHardwareId", glamDevice.getDeviceHardwareId()));
				}
			}
			Integer intHardwareId = GeneralUtils.parseToInt(hardwareId);
			if (intHardwareId != null) {
				crit = crit.add(Expression.eq("deviceHardwareId", intHardwareId));
			}

			// The count runs first as a projection. Clearing the projection and restoring
			// ROOT_ENTITY below turns the Criteria back into an entity query. Example: offset 20,
			// limit 10 with 35 matches gives count 35 and entries 21 to 30.
			Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
			if (num != null) {
				result.setCount(num.intValue());

				crit.setProjection(null);
				crit.setResultTransformer(Criteria.ROOT_ENTITY);
				List<GlamDeviceFirmware> deviceFirmwareList = crit.setMaxResults(limit).setFirstResult(offset).list();

				for (GlamDeviceFirmware glamDeviceFirmware : deviceFirmwareList) {
					result.getList().add(OtaDeviceFirmwareConverter.toApi(glamDeviceFirmware));
				}
			}
			return result;
		});
	}

	/**
	 * Finds this firmware's task record, or saves a new one with the given type; an existing
	 * record keeps its stored type. Throws SFC_BUSY_UPDATING when the record reports busy, before
	 * the caller changes anything else.
	 */
	private GlamLRTDeviceFirmware handleLongRunningTask(Session session, int firmwareId, IOT_Enums.eLongRunningTaskFirmware taskType) throws GlamException {
		// Create LRT if none exists
		GlamLRTDeviceFirmware lrt = (GlamLRTDeviceFirmware) session.createCriteria(GlamLRTDeviceFirmware.class)
					.add(Expression.eq("firmwareId", firmwareId))
					.uniqueResult();
		if (lrt == null) {
			lrt = new GlamLRTDeviceFirmware();
			lrt.setFirmwareId(firmwareId);
			lrt.setTaskType(taskType);
			lrt.setLastChangedBy(userId);
			session.save(lrt);
		}
		if (lrt.isBusy()) {
			throw new GlamException("Busy updating firmware", "SFC_BUSY_UPDATING");
		}
		return lrt;
	}

	/**
	 * Matches on firmwareId alone, so a soft-deleted firmware is returned too; null when absent.
	 */
	public GlamDeviceFirmware getGlamDeviceFirmware(Integer id, Session session) {
		return (GlamDeviceFirmware) session.createCriteria(GlamDeviceFirmware.class)
				.add(Expression.eq("firmwareId", id)).uniqueResult();
	}

	/**
	 * Resets the task record, if any, to NONE state and type and then deletes it in the same
	 * transaction. It returns the firmware whether or not a task existed; an unknown id throws
	 * SFC_UNKNOWN_FIRMWARE.
	 */
	public DeviceFirmware completeLongRunningTask(Integer id) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			GlamDeviceFirmware dboItem = getGlamDeviceFirmware(id, session);
			if (dboItem == null) {
				throw new GlamException("Unknown firmware", "SFC_UNKNOWN_FIRMWARE");
			}
			GlamLRTDeviceFirmware lrt = (GlamLRTDeviceFirmware) session.createCriteria(GlamLRTDeviceFirmware.class)
					.add(Expression.eq("firmwareId", id))
					.uniqueResult();
			if (lrt != null) {
				lrt.setTaskState(IOT_Enums.eLongRunningTaskState.NONE);
				lrt.setTaskType(IOT_Enums.eLongRunningTaskFirmware.NONE);
				session.update(lrt);
				session.delete(lrt);
			}
			return OtaDeviceFirmwareConverter.toApi(dboItem);
		});
	}

	/**
	 * Parses a JSON header off the buffered stream and spools the body to a temp file. copyFile's
	 * checksum must equal the header crc32, and family plus pcb must name an existing hardware
	 * profile. The record is then matched on hardware id plus version: none creates it, a deleted
	 * one is restored with the new image, and a live one is left untouched.
	 */
	public FirmwareUploadResult upload(InputStream uploadStream) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			BufferedInputStream bufferedInputStream = new BufferedInputStream(uploadStream);
			try {
				File tempFile = File.createTempFile("glam-device-firmware-", null, null);
				InputStreamUtils.HeaderInfo firmwareHeader = InputStreamUtils.readHeader(bufferedInputStream, 128);
				ObjectMapper objectMapper = JsonUtils.generateIgnoringMapper();
				FirmwareHeader header = objectMapper.readValue(firmwareHeader.getHeader(), FirmwareHeader.class);

				FileOutputStream fos = new FileOutputStream(tempFile);
				// The bytes returned with the header, trimmed to getLength, go into the temp file
				// ahead of the rest of the stream.
				byte[] tmp = Arrays.copyOf(firmwareHeader.getData(), firmwareHeader.getLength());
				fos.write(tmp);
				long crc = InputStreamUtils.copyFile(bufferedInputStream, fos, false);
				fos.close();

				// A mismatch aborts before any database lookup or write, though the temp file
				// already exists.
				if (crc != header.getCrc32()) {
					throw new GlamException("Firmware file corrupt", "SFC_FIRMWARE_CORRUPT");
				}

				String family = header.getFamily();
				String pcb = header.getPcb();
				String key = String.format("%s-%s", family, pcb);
				String version = header.getVer();

				DaoDeviceHardware daoDeviceHardware = new DaoDeviceHardware(sessionFactory, userId);
				GlamDeviceHardware glamDeviceHardware = daoDeviceHardware.find(session, family, pcb);
				if (glamDeviceHardware == null) {
					logger.error(String.format("Unknown device hardware %s-%s, cannot upload firmware.", pcb, family));
					throw new GlamException("Unknown device profile", "SFC_UNK_DEV_PROFILE");
				}

				// Create firmware record if none exists
				GlamDeviceFirmware check = (GlamDeviceFirmware) session.createCriteria(GlamDeviceFirmware.class)
					.add(Expression.eq("deviceHardwareId", glamDeviceHardware.getGdhId()))
					.add(Expression.eq("firmwareVersion", version)).uniqueResult();
				GlamDeviceFirmware glamDeviceFirmware = check;
				if (check == null) {
					glamDeviceFirmware = new GlamDeviceFirmware();
					glamDeviceFirmware.setFirmwareVersion(version);
					glamDeviceFirmware.setDeviceHardwareId(glamDeviceHardware.getGdhId());
					Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					glamDeviceFirmware.setFirmwareUploadedOn(c.getTime());
					byte[] firmwareImage = Files.readAllBytes(tempFile.toPath());
					glamDeviceFirmware.setFirmwareImage(firmwareImage);
					if (header.getCrc32() != null) {
						glamDeviceFirmware.setFirmwareChecksumType("CRC32");
						// Stored as eight lowercase hex digits; for example, a crc32 of 6699
						// becomes "00001a2b".
						glamDeviceFirmware.setFirmwareChecksum(String.format("%08x", header.getCrc32()));
					}
					glamDeviceFirmware.setLastChangedBy(userId);

					session.save(glamDeviceFirmware);
				} else if (check.getDeleted()) {
					// Revives the soft-deleted row in place, keeping its id, preferred flag and
					// upload time while replacing its image.
					check.setDeleted(false);

					byte[] firmwareImage = Files.readAllBytes(tempFile.toPath());
					glamDeviceFirmware.setFirmwareImage(firmwareImage);

					check.setLastChangedBy(userId);
					session.update(check);
				}

				// A live record with the same version skips both branches: nothing is written and
				// its existing id is returned with true.
				return new FirmwareUploadResult(glamDeviceFirmware.getFirmwareId(), true);
			} catch (GlamException e) {
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				throw new GlamException("Failed parse profile", "SFC_ERR_PARSE_PROFILE");
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new GlamException("General exception", "SFC_ERROR_GENERAL");
			}
		});
	}

	/**
	 * Serves the firmware linked to the OTA update whose id is referenceId; the lookup uses that
	 * id alone.
	 */
	public Response download(int deviceId, String referenceId) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			int intRef = GeneralUtils.parseToInt(referenceId);
			GlamDeviceOtaUpdate glamDeviceOtaUpdate = (GlamDeviceOtaUpdate) session.createCriteria(GlamDeviceOtaUpdate.class)
					.add(Expression.eq("updateId", intRef))
					.uniqueResult();
			if (glamDeviceOtaUpdate == null) {
				throw new UnknownEntityException("Unknown update", "SFC_UNKNOWN_FIRMWARE_UPDATE");
			}
			return createFirmwareResponse(glamDeviceOtaUpdate.getGlamDeviceFirmware());
		});
	}

	/**
	 * Goes from the device to its hardware id, then to the preferred non-deleted firmware via
	 * findPreferredDeviceFirmware. It throws when either step finds nothing.
	 */
	public Response downloadDeviceFallback(int deviceId) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			com.elranix.glam.dbo.iot.Device glamDevice = (com.elranix.glam.dbo.iot.Device) session.createCriteria(com.elranix.glam.dbo.iot.Device.class).add(Expression.eq("deviceId", deviceId)).uniqueResult();
			if (glamDevice == null) {
				throw new UnknownEntityException("Unknown device", "SFC_UNKNOWN_DEVICE");
			}
			GlamDeviceFirmware fallbackFirmware = findPreferredDeviceFirmware(session, glamDevice.getDeviceHardwareId());
			if (fallbackFirmware == null) {
				logger.error("Device [" + glamDevice.getDeviceName() + "] trying to download fallback firmware when none set");
				throw new UnknownEntityException("No fallback firmware set", "SFC_NO_FALLBACK_FIRMWARE_SET");
			}
			return createFirmwareResponse(fallbackFirmware);
		});
	}

	/**
	 * Wraps the image in a StreamingOutput attachment. The bytes are taken from the entity here,
	 * inside the caller's transaction, because write() runs later when the body is sent; I/O
	 * errors there are logged and not rethrown. For example, family "A", pcb "B" and version "1.2"
	 * give A_B_1.2.firmware.
	 */
	private Response createFirmwareResponse(GlamDeviceFirmware glamDeviceFirmware) {
		StreamingOutput output = (new StreamingOutput() {
			public byte[] firmwareData;
			public StreamingOutput setData(byte[] data) {
				this.firmwareData = data;
				return this;
			}
			@Override
			public void write(OutputStream output) throws IOException, WebApplicationException {
				try {
					output.write(firmwareData);
				} catch (FileNotFoundException ex) {
					DaoDeviceFirmware.logger.error(ex);
				} catch (IOException ex) {
					DaoDeviceFirmware.logger.error(ex);
				}
			}
		}).setData(glamDeviceFirmware.getFirmwareImage());
		String fileName = String.format("%s_%s_%s.firmware", glamDeviceFirmware.getGlamDeviceHardware().getHwFamily(),
				glamDeviceFirmware.getGlamDeviceHardware().getHwPCB(), glamDeviceFirmware.getFirmwareVersion());
		return Response.ok(output).header("content-disposition", "attachment; filename=" + fileName).build();
	}

	/**
	 * Bean holding the Base64 image that downloadPreferred returns as its entity.
	 */
	public static final class FirmwareImage {
		private String image;

		public String getImage() {
			return image;
		}

		public void setImage(String image) {
			this.image = image;
		}
	}

	/**
	 * Returns the preferred image Base64 encoded inside a JSON-style entity rather than as a raw
	 * stream; like the fallback path this lookup excludes deleted firmware.
	 */
	public Response downloadPreferred(String family, String pcb) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			GlamDeviceHardware glamDeviceHardware = (GlamDeviceHardware) session.createCriteria(GlamDeviceHardware.class)
				.add(Expression.eq("hwFamily", family))
				.add(Expression.eq("hwPCB", pcb))
				.uniqueResult();
			if (glamDeviceHardware == null) {
				throw new UnknownEntityException("Unknown hardware", "SFC_UNKNOWN_HARDWARE");
			}
			// This lookup uses uniqueResult, unlike findPreferredDeviceFirmware, so several
			// preferred rows for one hardware make Hibernate throw instead of picking one.
			GlamDeviceFirmware glamDeviceFirmware = (GlamDeviceFirmware) session.createCriteria(GlamDeviceFirmware.class)
				.add(Expression.eq("deviceHardwareId", glamDeviceHardware.getGdhId()))
				.add(Expression.eq("isDeleted", false))
				.add(Expression.eq("firmwarePreferred", true))
				.uniqueResult();
			if (glamDeviceFirmware == null) {
				logger.error("No preferred firmware set for " + family + " " + pcb);
				throw new UnknownEntityException("No preferred firmware set", "SFC_UNKNOWN_PREFER_FIRMWARE");
			}
			String base64Firmware = Base64.getEncoder().encodeToString(glamDeviceFirmware.getFirmwareImage());
			FirmwareImage image = new FirmwareImage();
			image.setImage(base64Firmware);
			return Response.ok().entity(image).build();
		});
	}

	/**
	 * Soft-deletes the firmware and returns true; an unknown id also returns true without changes.
	 * If pending OTA updates reference it, a delete job is started, the flag is set and the task
	 * record goes to PENDING in this transaction.
	 */
	public boolean delete(int id) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			GlamDeviceFirmware check = getGlamDeviceFirmware(id, session);
			if (check != null) {
				// Check for pending OTA updates that use this firmware
				Number count = (Number) session.createCriteria(GlamDeviceOtaUpdate.class)
					.add(Expression.eq("updateOutcome", IOT_Enums.eOtaUpdateOutcome.PENDING))
					.add(Expression.eq("firmwareId", check.getFirmwareId()))
					.setProjection(Projections.count("updateId"))
					.uniqueResult();
				if (count != null && count.intValue() > 0) {
					GlamLRTDeviceFirmware lrt = handleLongRunningTask(session, id, IOT_Enums.eLongRunningTaskFirmware.DELETE);
					JobHandler jobHandler = new JobHandler();
					jobHandler.longRunningDeleteFirmware(id, userId);
					check.setDeleted(true);
					session.update(check);
					lrt.setTaskState(IOT_Enums.eLongRunningTaskState.PENDING);
					session.update(lrt);
				} else {
					check.setDeleted(true);
					session.update(check);
				}
			}
			return true;
		});
	}

	/**
	 * Leaves this firmware as the only preferred one for its hardware; an unknown id changes
	 * nothing and still returns true. The clear must run before the set, or it would unset the row
	 * just marked. Bulk HQL updates bypass the session, so the loaded check entity keeps its old
	 * flag.
	 */
	public boolean prefer(int id) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			GlamDeviceFirmware check = getGlamDeviceFirmware(id, session);
			if (check != null) {
				// Reset current preferred
				Query qClear = session.createQuery("UPDATE GlamDeviceFirmware SET firmwarePreferred = false "
					+ "WHERE deviceHardwareId = :deviceHardwareId AND firmwarePreferred = true");
				qClear.setParameter("deviceHardwareId", check.getDeviceHardwareId());
				qClear.executeUpdate();

				Query qSetPrefer = session.createQuery("UPDATE GlamDeviceFirmware SET firmwarePreferred = true "
					+ "WHERE firmwareId = :firmwareId");
				qSetPrefer.setParameter("firmwareId", id);
				qSetPrefer.executeUpdate();
			}
			return true;
		});
	}

	/**
	 * Several preferred rows yield the first one instead of an exception, because setMaxResults(1)
	 * is used with list().
	 */
	public GlamDeviceFirmware findPreferredDeviceFirmware(Session session, int hardwareId) {
		List<GlamDeviceFirmware> fallbackFirmware = (List<GlamDeviceFirmware>) session.createCriteria(GlamDeviceFirmware.class)
			.add(Expression.eq("deviceHardwareId", hardwareId))
			.add(Expression.eq("isDeleted", false))
			.add(Expression.eq("firmwarePreferred", true))
			.setMaxResults(1)
			.list();
		return fallbackFirmware.size() > 0 ? fallbackFirmware.get(0) : null;
	}
}
