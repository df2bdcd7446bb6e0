/*
 * Manages the rows that link a device to a firmware and an OTA schedule: paged search, single and
 * batch creation, cancellation, and the periodic refresh of expired update windows. Creation
 * checks that the device, firmware and schedule exist. It then either reuses the device's pending
 * row while that row is still CREATED or inserts a new one, computes the window from the schedule
 * cron and the device report rate, and registers a job through JobHandler. The list and bulk
 * methods call the single create once per link and collect GlamException failures instead of
 * stopping. evaluate recomputes windows that have passed and reschedules their jobs, with one
 * transaction per row.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.api.iot.DeviceMinimal;
import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.converter.OtaScheduleLinkConverter;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dao.iot.dto.OtaScheduleLink;
import com.elranix.glam.dao.iot.dto.OtaScheduleLinkResponse;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.glam.dbo.iot.GlamDeviceFirmware;
import com.elranix.glam.dbo.iot.GlamDeviceOtaSchedule;
import com.elranix.glam.dbo.iot.GlamDeviceOtaUpdate;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.iot.ScheduleCalculator;
import com.elranix.sog.job.JobHandler;
import com.elranix.sog.recursive.RecursiveNext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class DaoOtaScheduleLink extends DaoOtaScheduleLinkBase {

    private Logger logger = Logger.getLogger(DaoOtaSchedule.class);

    public DaoOtaScheduleLink(SessionFactory sessionFactory, String userId) {
        super(sessionFactory, userId);
    }

    /**
     * Runs two queries on one criteria: first a distinct-id count over all matching rows, then one
     * page of entities ordered newest updateId first. For example, offset 20 and limit 10 return
     * the 21st to 30th newest matches, while the count still covers every match. Empty filter
     * strings add no restriction.
     */
    public CenterResult<OtaScheduleLink> fetchAll(int offset, int limit, String deviceId, String scheduleId, String firmwareId, String outcome, String state, String euid, String deviceName) throws GlamException {
        DatabaseHandler handler = new DatabaseHandler(sessionFactory);

        return handler.session(session -> {
            CenterResult<OtaScheduleLink> result = new CenterResult<>();
            List<OtaScheduleLink> profiles = new ArrayList<>();
            result.setList(profiles);
            
            Criteria crit = session.createCriteria(GlamDeviceOtaUpdate.class);
            crit = create(crit, deviceId, scheduleId, firmwareId, outcome, state, euid, deviceName);
            // The count is taken before paging and ordering are set, so it reflects the full
            // filtered set and not just one page.
            Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();

            if (num != null) {
                result.setCount(num.intValue());
                // The count projection and its transformer must be cleared, or list() would return
                // the count again instead of GlamDeviceOtaUpdate entities.
                crit.setProjection(null);
                crit.setResultTransformer(Criteria.ROOT_ENTITY);

                List<GlamDeviceOtaUpdate> dboItems = crit.setFirstResult(offset).setMaxResults(limit).addOrder(Order.desc("updateId")) .list();
                for (GlamDeviceOtaUpdate dboItem : dboItems) {
                    profiles.add(OtaScheduleLinkConverter.toFullApi(dboItem));
                }
            }

            return result;
        });
    }
    
    /**
     * Carries the three entities that validate looked up, so create can reuse them for the window
     * calculation and the job without querying again.
     */
    private static final class ValidationData {
        private final Device glamDevice;
        private final GlamDeviceFirmware glamDeviceFirmware;
        private final GlamDeviceOtaSchedule glamDeviceOtaSchedule;

        public ValidationData(Device glamDevice, GlamDeviceFirmware glamDeviceFirmware, GlamDeviceOtaSchedule glamDeviceOtaSchedule) {
            this.glamDevice = glamDevice;
            this.glamDeviceFirmware = glamDeviceFirmware;
            this.glamDeviceOtaSchedule = glamDeviceOtaSchedule;
        }

        public Device getGlamDevice() {
            return glamDevice;
        }

        public GlamDeviceFirmware getGlamDeviceFirmware() {
            return glamDeviceFirmware;
        }

        public GlamDeviceOtaSchedule getGlamDeviceOtaSchedule() {
            return glamDeviceOtaSchedule;
        }
    }

    /**
     * Checks device, then firmware, then schedule, and throws on the first one that is missing, so
     * only one reason code is ever reported. Each lookup uses uniqueResult, which Hibernate
     * rejects if more than one row matches the id.
     */
    private ValidationData validate(Session session, OtaScheduleLink api) throws GlamException {

        Device glamDevice = (Device) session.createCriteria(Device.class)
                .add(Expression.eq("deviceId", api.getDeviceId()))
                .uniqueResult();
        if (glamDevice == null) {
            throw new GlamException("Unknown device", OtaScheduleLinkResponse.FailedReasonCode.SFC_UNKNOWN_DEVICE.toString());
        }

        GlamDeviceFirmware glamDeviceFirmware = (GlamDeviceFirmware) session.createCriteria(GlamDeviceFirmware.class)
                .add(Expression.eq("firmwareId", api.getFirmwareId()))
                .uniqueResult();
        if (glamDeviceFirmware == null) {
            throw new GlamException("Unknown firmware", OtaScheduleLinkResponse.FailedReasonCode.SFC_UNKNOWN_FIRMWARE.toString());
        }

        GlamDeviceOtaSchedule glamDeviceOtaSchedule = (GlamDeviceOtaSchedule) session.createCriteria(GlamDeviceOtaSchedule.class)
                .add(Expression.eq("scheduleId", api.getScheduleId()))
                .uniqueResult();

        if (glamDeviceOtaSchedule == null) {
            throw new GlamException("Unknown schedule", OtaScheduleLinkResponse.FailedReasonCode.SFC_UNKNOWN_SCHEDULE.toString());
        }

        return new ValidationData(glamDevice, glamDeviceFirmware, glamDeviceOtaSchedule);
    }

    /**
     * Only sets otaTimeStart and otaTimeEnd on the passed entity and does not persist it; the
     * caller must save or update it inside its own transaction. The current time is taken in
     * systemTimezone, and the window is derived from the schedule cron and the device report rate.
     */
    public void updateOtaUpdateWindow(Device glamDevice, GlamDeviceOtaSchedule glamDeviceOtaSchedule, GlamDeviceOtaUpdate glamDeviceOtaUpdate, String systemTimezone) throws GlamException {

        ScheduleCalculator scheduleCalculator = new ScheduleCalculator(
                Calendar.getInstance(TimeZone.getTimeZone(systemTimezone))
        );

        RecursiveNext.RecursiveNextResult result = scheduleCalculator.calculate(
                glamDeviceOtaSchedule.getScheduleCron(), 
                glamDevice.getDeviceReportRate()
        );

        // A null result means the cron could not be turned into a window; callers then get
        // SFC_INVALID_OTA_WINDOW and the entity keeps its old times.
        if (result == null) {
            logger.error("Failed to parse cron from " + glamDeviceOtaSchedule.getScheduleCron());
            throw new GlamException("Unable to part schedule time window", OtaScheduleLinkResponse.FailedReasonCode.SFC_INVALID_OTA_WINDOW.toString());
        }

        glamDeviceOtaUpdate.setOtaTimeStart(result.getStart());
        glamDeviceOtaUpdate.setOtaTimeEnd(result.getEnd());
    }

    /**
     * Keeps at most one PENDING row per device: an existing one is repointed at the new schedule
     * and firmware, otherwise a row is inserted. The job is created in both cases and uses the
     * row's id and window start. It must run in an open transaction, because it calls
     * session.update and session.save.
     */
    private OtaScheduleLink create(Session session, OtaScheduleLink api, String systemTimezone) throws GlamException {

        ValidationData validationData = validate(session, api);

        // uniqueResult expects at most one pending row for the device, which this method preserves
        // by updating instead of inserting when one exists.
        GlamDeviceOtaUpdate checkDeviceLink = (GlamDeviceOtaUpdate) session.createCriteria(GlamDeviceOtaUpdate.class)
                .add(Expression.eq("deviceId", api.getDeviceId()))
                .add(Expression.eq("updateOutcome", IOT_Enums.eOtaUpdateOutcome.PENDING))
                .uniqueResult();

        if (checkDeviceLink != null) {

            // Once a pending update has left CREATED it is treated as in progress, and its
            // schedule and firmware can no longer be swapped.
            if (checkDeviceLink.getUpdateState() != IOT_Enums.eOtaUpdateState.CREATED) {
                logger.warn(String.format("Device %d OTA update already busy, cannot be updated right now", api.getDeviceId()));
                throw new GlamException("Update in progress, cannot be changed", OtaScheduleLinkResponse.FailedReasonCode.SFC_UPDATE_BUSY.toString());
            }

            // The schedule id is changed before the window is recomputed, but the window is
            // computed from the validated schedule entity, so both refer to the same schedule.
            checkDeviceLink.setScheduleId(api.getScheduleId());
            updateOtaUpdateWindow(validationData.glamDevice, validationData.getGlamDeviceOtaSchedule(), checkDeviceLink, systemTimezone);
            checkDeviceLink.setFirmwareId(api.getFirmwareId());
            checkDeviceLink.setLastChangedBy(userId);

            session.update(checkDeviceLink);

        } else {

            GlamDeviceOtaUpdate dboEntity = new GlamDeviceOtaUpdate();

            dboEntity.setDeviceId(api.getDeviceId());
            dboEntity.setScheduleId(api.getScheduleId());
            dboEntity.setFirmwareId(api.getFirmwareId());
            updateOtaUpdateWindow(validationData.glamDevice, validationData.getGlamDeviceOtaSchedule(), dboEntity, systemTimezone);
            // New rows start in CREATED with a fail count of zero, which is the state evaluate
            // looks for when windows expire.
            dboEntity.setUpdateState(IOT_Enums.eOtaUpdateState.CREATED);
            dboEntity.setFailCount(0);

            dboEntity.setCreatedBy(userId);
            // createdOn is taken from a UTC calendar; getTime returns the same instant whatever
            // zone is used.
            dboEntity.setCreatedOn(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
            dboEntity.setLastChangedBy(userId);

            session.save(dboEntity);

            // save has assigned the generated updateId, so the caller gets the new id back. In the
            // update branch api keeps whatever id it came with.
            api.setId(dboEntity.getUpdateId());
            checkDeviceLink = dboEntity;
        }

        // The job is registered after the row is saved or updated but inside the same transaction,
        // so a GlamException here leaves the row change to the enclosing transaction handling.
        JobHandler jobHandler = new JobHandler();
        jobHandler.createSchedule(
                validationData.getGlamDevice().getDeviceEuId(),
                checkDeviceLink.getUpdateId(),
                api.getDeviceId(),
                api.getFirmwareId(),
                validationData.getGlamDeviceFirmware().getFirmwareVersion(),
                checkDeviceLink.getOtaTimeStart()
        );

        return api;
    }

    /**
     * Wraps the session-level create in transactOnce, so each call gets its own transaction; the
     * list and bulk methods depend on this to isolate one link's failure from the others.
     */
    public OtaScheduleLink create(OtaScheduleLink api, String systemTimezone) throws GlamException {
        DatabaseHandler handler = new DatabaseHandler(sessionFactory);

        return handler.<OtaScheduleLink>transactOnce((Session session, Transaction tx) -> {
            return create(session, api, systemTimezone);
        });
    }

    /**
     * Processes links one by one, each in its own transaction. Only GlamException is counted as a
     * failure; any other exception ends the loop. For example, with 5 links where 2 name an
     * unknown firmware, the response holds total 5, success 3, failed 2 and two failed items.
     */
    public OtaScheduleLinkResponse create(List<OtaScheduleLink> newLinks, String systemTimezone) throws GlamException {

        int failed = 0;
        int success = 0;
        int total = newLinks.size();

        List<OtaScheduleLinkResponse.FailedItem> failedItems = new ArrayList<>();

        for (OtaScheduleLink link : newLinks) {
            try {

                create(link, systemTimezone);
                ++success;

            } catch (GlamException ex) {

                ++failed;
                // The failure keeps the reason code from the exception, so callers can tell
                // unknown device, firmware or schedule apart from a busy update.
                failedItems.add(OtaScheduleLinkResponse.from(ex.getSfc(), ex.getMessage(), link));
            }
        }

        return new OtaScheduleLinkResponse(
                total,
                success,
                failed,
                failedItems
        );
    }

    /**
     * Creates a link for every device that has the firmware's hardware id but a different firmware
     * version. Firmware and schedule are checked once, and devices are then read in pages of 20,
     * with each link going through the single create. Each device is counted in total whether it
     * succeeds or not.
     */
    public OtaScheduleLinkResponse bulkCreate(OtaScheduleLink bulk, String systemTimezone) throws GlamException {

        List<OtaScheduleLinkResponse.FailedItem> failedItems = new ArrayList<>();

        DatabaseHandler handler = new DatabaseHandler(sessionFactory);

        return handler.session(session -> {

            int failed = 0;
            int success = 0;
            int total = 0;

            // The firmware and schedule lookups get their own short transaction, committed before
            // the null checks, so an unknown id aborts before any device is read.
            Transaction tx = session.beginTransaction();

            DaoDeviceFirmware daoDeviceFirmware = new DaoDeviceFirmware(sessionFactory, userId);
            GlamDeviceFirmware glamDeviceFirmware = daoDeviceFirmware.getGlamDeviceFirmware(bulk.getFirmwareId(), session);

            DaoOtaSchedule daoOtaSchedule = new DaoOtaSchedule(sessionFactory, userId);
            GlamDeviceOtaSchedule glamDeviceOtaSchedule = daoOtaSchedule.getGlamDeviceOtaSchedule(bulk.getScheduleId(), session);

            tx.commit();

            if (glamDeviceFirmware == null) {
                throw new GlamException("Unknown firmware", "SFC_UNKNOWN_FIRMWARE");
            }
            if (glamDeviceOtaSchedule == null) {
                throw new GlamException("Unknown schedule", "SFC_UNKNOWN_SCHEDULE");
            }
            
            int offset = 0;
            int limit = 20;
            boolean busy = true;

            while (busy) {
                tx = session.beginTransaction();

                // Offset paging stays stable here because creating a link does not change
                // deviceHardwareId or deviceFirmwareVersion, so the matching set does not shift
                // between pages.
                List<Device> devices = session.createCriteria(Device.class)
                        .add(Expression.eq("deviceHardwareId", glamDeviceFirmware.getDeviceHardwareId()))
                        .add(Expression.ne("deviceFirmwareVersion", glamDeviceFirmware.getFirmwareVersion()))
                        .setMaxResults(limit)
                        .setFirstResult(offset)
                        .list();

                for (Device device : devices) {
                    ++total;
                    OtaScheduleLink link = new OtaScheduleLink();
                    link.setDeviceId(device.getDeviceId());
                    link.setFirmwareId(glamDeviceFirmware.getFirmwareId());
                    link.setScheduleId(glamDeviceOtaSchedule.getScheduleId());
                    try {
                        create(link, systemTimezone);
                        ++success;
                    } catch (GlamException ex) {
                        // Device id, EUID and name are copied onto the failed link so the response
                        // identifies which device failed.
                        DeviceMinimal minimal = new DeviceMinimal();
                        minimal.setDeviceId(device.getDeviceId());
                        minimal.setDeviceEuId(device.getDeviceEuId());
                        minimal.setDeviceName(device.getDeviceName());
                        link.setDevice(minimal);

                        ++failed;
                        failedItems.add(OtaScheduleLinkResponse.from(ex.getSfc(), ex.getMessage(), link));
                    }
                }

                // A short page ends the loop. With 45 matching devices the pages hold 20, 20 and 5
                // rows; with exactly 40 a third, empty page is read and then the loop stops.
                if (devices.size() < limit) {
                    busy = false;
                } else {
                    offset += limit;
                }

                tx.commit();
            }

            return new OtaScheduleLinkResponse(
                    total,
                    success,
                    failed,
                    failedItems
            );

        });
    }

    /**
     * Cancels a link by marking its outcome CANCELED_USER instead of removing the row. Without
     * force, only CREATED or QUEUED updates may be cancelled. The row is then no longer PENDING,
     * so a later create for that device inserts a new row.
     */
    public OtaScheduleLink delete(Integer id, boolean force) throws GlamException {
        DatabaseHandler handler = new DatabaseHandler(sessionFactory);

        return handler.<OtaScheduleLink>transactOnce((Session session, Transaction tx) -> {
            GlamDeviceOtaUpdate dboItem = getGlamDeviceOtaScheduleLink(id, session);

            if (dboItem == null) {
                throw new GlamException("Unknown schedule link", "SFC_UNKNOWN_SCHEDULE_LINK");
            }

            if (force == false && dboItem.getUpdateState() != IOT_Enums.eOtaUpdateState.CREATED && dboItem.getUpdateState() != IOT_Enums.eOtaUpdateState.QUEUED) {
                logger.warn(String.format("Device %d OTA update already busy, cannot be updated right now", id));
                throw new GlamException("Update in progress, cannot be changed", OtaScheduleLinkResponse.FailedReasonCode.SFC_UPDATE_BUSY.toString());
            }

            JobHandler jobHandler = new JobHandler();
            // The job for the device is cleared by its EUID before the outcome changes, so no
            // scheduled job remains for the cancelled update.
            jobHandler.clearSchedule(dboItem.getGlamDevice().getDeviceEuId());

            dboItem.setLastChangedBy(userId);
            dboItem.setUpdateOutcome(IOT_Enums.eOtaUpdateOutcome.CANCELED_USER);
            session.update(dboItem);

            return OtaScheduleLinkConverter.toApi(dboItem);
        });
    }

    /**
     * Returns null when no row has the id; delete turns that into SFC_UNKNOWN_SCHEDULE_LINK.
     */
    private GlamDeviceOtaUpdate getGlamDeviceOtaScheduleLink(Integer id, Session session) {
        return (GlamDeviceOtaUpdate) session.createCriteria(GlamDeviceOtaUpdate.class)
                .add(Expression.eq("updateId", id))
                .uniqueResult();
    }

    /**
     * Refreshes every PENDING, CREATED link whose window end has passed and whose schedule is
     * enabled and not deleted. It recomputes the window, saves it and registers a new job.
     * Failures of single rows are rolled back and skipped. The return value counts the rows found,
     * not the rows refreshed.
     */
    public Integer evaluate(String systemTimezone) throws GlamException {
        DatabaseHandler handler = new DatabaseHandler(sessionFactory);

        return handler.session(session -> {
            // The window end is compared as Unix seconds in an int, so otaTimeEnd is expected in
            // the same unit.
            int endTime = (int) (System.currentTimeMillis() / 1000L);

            int offset = 0;
            // The first page starts below every id. offset stays 0 because the lastId restriction
            // moves the page forward.
            int lastId = Integer.MIN_VALUE;
            int limit = 100;

            int total = 0;
            boolean busy = true;

            while (busy) {
                Transaction txFind = session.beginTransaction();

                // A row that is refreshed gets a new otaTimeEnd and no longer matches, so pages are
                // read in id order, continuing after the last id seen, and no row still due is
                // skipped.
                List<GlamDeviceOtaUpdate> expiredOtaCronUpdates = session.createCriteria(GlamDeviceOtaUpdate.class)
                        .add(Expression.eq("updateOutcome", IOT_Enums.eOtaUpdateOutcome.PENDING))
                        .add(Expression.eq("updateState", IOT_Enums.eOtaUpdateState.CREATED))
                        .add(Expression.isNotNull("scheduleId"))
                        .add(Expression.le("otaTimeEnd", endTime))
                        .createAlias("deviceOtaSchedule", "deviceOtaSchedule")
                        .add(Expression.eq("deviceOtaSchedule.isDeleted", false))
                        .add(Expression.eq("deviceOtaSchedule.scheduleEnabled", true))
                        .add(Expression.gt("updateId", lastId))
                        .addOrder(Order.asc("updateId"))
                        .setFirstResult(offset)
                        .setMaxResults(limit)
                        .list();

                txFind.commit();

                for (GlamDeviceOtaUpdate refresh : expiredOtaCronUpdates) {
                    Transaction tx = session.beginTransaction();

                    try {
                        updateOtaUpdateWindow(refresh.getGlamDevice(), refresh.getDeviceOtaSchedule(), refresh, systemTimezone);
                        session.update(refresh);

                        // The commit comes before createSchedule, so a job is only made for a
                        // window that has been saved. A GlamException thrown by createSchedule
                        // after that skips the rollback, as the transaction is no longer active.
                        tx.commit();

                        JobHandler jobHandler = new JobHandler();
                        jobHandler.createSchedule(
                                refresh.getGlamDevice().getDeviceEuId(),
                                refresh.getUpdateId(),
                                refresh.getGlamDevice().getDeviceId(),
                                refresh.getGlamDeviceFirmware().getFirmwareId(),
                                refresh.getGlamDeviceFirmware().getFirmwareVersion(),
                                refresh.getOtaTimeStart()
                        );

                    } catch (HibernateException ex) {
                        if (tx.isActive()) {
                            tx.rollback();
                        }
                    } catch (GlamException ex) {
                        if (tx.isActive()) {
                            tx.rollback();
                        }
                    }
                }

                // Rows whose refresh failed are still counted here. With 250 due rows the pages
                // hold 100, 100 and 50, and the method returns 250.
                total += expiredOtaCronUpdates.size();
                if (expiredOtaCronUpdates.size() < limit) {
                    busy = false;
                } else {
                    // The next page continues after the highest id just read, which is correct
                    // because results are ordered by ascending updateId.
                    lastId = expiredOtaCronUpdates.get(expiredOtaCronUpdates.size() - 1).getUpdateId();
                }
            }

            return total;
        });
    }
}
