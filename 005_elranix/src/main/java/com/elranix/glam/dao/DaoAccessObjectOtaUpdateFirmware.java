/*
 * Records firmware over-the-air update links for keys, one batch at a time. The public create
 * opens one session through DatabaseHandler and passes every link to handle, which runs the
 * per-link create inside the handler's wrappedTransaction and turns any failure into a
 * GlamException with a reason code. The per-link create validates the link, derives a start and
 * end from the schedule's cron in the given timezone, then either builds a new update or rewrites
 * the key's pending one, and saves it. Failed links are collected with their reason code while the
 * rest carry on, and the batch returns total, success and failed counts.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.OtaScheduleFirmware;
import com.elranix.glam.api.OtaScheduleLinkResponse;
import com.elranix.glam.api.OtaScheduleShared;
import com.elranix.glam.dbo.GlamAccessObjectFirmware;
import com.elranix.glam.dbo.GlamAccessObjectOtaUpdateFirmware;
import com.elranix.glam.schedule.ScheduleCalculator;
import com.elranix.glam.utils.DateUtils;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.recursive.RecursiveNext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoAccessObjectOtaUpdateFirmware extends DaoAccessObjectOtaUpdate<GlamAccessObjectOtaUpdateFirmware> {

    private final static Logger logger = LogManager.getLogger(DaoAccessObjectOtaUpdateFirmware.class);
    private static final String DEFAULT_ORDER_ON = "id";

    /**
     * Sort keys accepted for ordering, each mapped to the entity property of the same name;
     * wrapping the map in unmodifiableMap makes any later put throw UnsupportedOperationException.
     */
    private static final Map<String, String> STATIC_ORDER_ON;

    static {
        Map<String, String> temp = new HashMap<>();
        temp.put("id", "id");
        temp.put("start", "start");
        temp.put("end", "end");
        STATIC_ORDER_ON = Collections.unmodifiableMap(temp);
    }

    public DaoAccessObjectOtaUpdateFirmware(SessionFactory sessionFactory, String lastChangedById) {
        super(sessionFactory, lastChangedById);
    }

    /**
     * Runs the base validation, then requires a firmware row whose firmwareId matches the link;
     * none gives SFC_UNKNOWN_FIRMWARE, and because uniqueResult is used, more than one match makes
     * Hibernate throw instead. The returned data also carries the schedule whose cron create
     * reads.
     */
    private ValidationData validate(Session session, OtaScheduleFirmware dto) throws GlamException {
        ValidationData validationData = super.validate(session, dto);

        GlamAccessObjectFirmware glamFirmware = (GlamAccessObjectFirmware) session
            .createCriteria(GlamAccessObjectFirmware.class)
            .add(Expression.eq("firmwareId", dto.getFirmwareId()))
            .uniqueResult();
        if (glamFirmware == null) {
            throw new GlamException("Unknown firmware", OtaScheduleLinkResponse.FailedReasonCode.SFC_UNKNOWN_FIRMWARE.toString());
        }

        validationData.setGlamKeyFirmware(glamFirmware);

        return validationData;
    }

    /**
     * Returns the key's PENDING update, or null when there is none; uniqueResult throws if a key
     * has more than one pending row, so create keeps it to one by reusing the existing row.
     */
    protected GlamAccessObjectOtaUpdateFirmware findPendingFirmwareUpdates(Session session, String keyId) {
        return (GlamAccessObjectOtaUpdateFirmware) session
               .createCriteria(GlamAccessObjectOtaUpdateFirmware.class)
               .add(Expression.eq("accessObjectId", keyId))
               .add(Expression.eq("outcome", OtaScheduleShared.eOutcome.PENDING))
               .uniqueResult();
    }


    protected void create(Session session, String timezone, OtaScheduleFirmware dto) throws GlamException {
        ValidationData validationData = null;
        RecursiveNext.RecursiveNextResult calculatedStartEnd = null;

        {
            validationData = validate(session, dto);

            // Validation and the cron calculation run before the pending lookup, so an unknown
            // firmware or a bad schedule throws before any row is touched.
            calculatedStartEnd = ScheduleCalculator.calculateStartEnd(timezone, validationData.getGlamKeyOtaSchedule().getCron());
        }

        GlamAccessObjectOtaUpdateFirmware checkDeviceLink = findPendingFirmwareUpdates(session, dto.getKeyId());
        if (checkDeviceLink == null) {
            checkDeviceLink = GlamAccessObjectOtaUpdateFirmware.create(dto, getLastChangedById());
            checkDeviceLink.setCreatedOn(DateUtils.getUTCCalendar().getTime());
            checkDeviceLink.setCreatedById(getLastChangedById());
        } else {
            // A pending update that is already busy is left unchanged, and the link fails with
            // SFC_UPDATE_BUSY.
            if (checkDeviceLink.getState().isBusy()) {
                logger.warn(String.format("Key %s OTA update already busy, cannot be updated right now",dto.getKeyId()));
                throw new GlamException("Update in progress, cannot be changed", OtaScheduleLinkResponse.FailedReasonCode.SFC_UPDATE_BUSY.toString());
            }
            // On a reused row only the schedule and firmware are replaced; the creation stamps
            // stay as they were.
            checkDeviceLink.setOtaScheduleId(dto.getScheduleId());
            checkDeviceLink.setFirmwareId(dto.getFirmwareId());
        }

        // Start and end are overwritten in both branches, so a reused row always follows the
        // newest schedule calculation.
        checkDeviceLink.setStart(calculatedStartEnd.getStart());
        checkDeviceLink.setEnd(calculatedStartEnd.getEnd());
        checkDeviceLink.setLastChangedBy(getLastChangedById());
        
        session.saveOrUpdate(checkDeviceLink);
    }

    /**
     * Only GlamException reaches the caller and is counted as a failed item; any other exception
     * is printed and passed on as a GlamException, so that link also counts as failed.
     */
    protected void handle(Session session, OtaScheduleFirmware api, String systemTimezone) throws GlamException {
        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        try {
            handler.wrappedTransaction(session, x -> create(session, systemTimezone, api));
        } catch (GlamException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            // String.valueOf turns a null message into the text null; the original exception is
            // kept as the cause, and the link is reported as SFC_GENERAL_ERROR.
            throw new GlamException(String.valueOf(ex.getMessage()), ex, OtaScheduleLinkResponse.FailedReasonCode.SFC_GENERAL_ERROR.toString());
        }
    }

    public OtaScheduleLinkResponse create(String systemTimezone, List<OtaScheduleFirmware> newLinks) throws GlamException {
        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        
        return handler.session(session -> {
            int failed = 0;
            int success = 0;
            int total = newLinks.size();
            List<OtaScheduleLinkResponse.FailedItem> failedItems = new ArrayList<>();
            
            // Every link is attempted in the same session; a failure adds a failed item and the
            // loop goes on. For example, three links with one unknown firmware give total 3,
            // success 2, failed 1 and one failed item; an empty list gives all zeros and no items.
            for (OtaScheduleFirmware link : newLinks) {
                try {
                    handle(session, link, systemTimezone);
                    ++success;
                } catch (GlamException ex) {
                    ++failed;
                    failedItems.add(OtaScheduleLinkResponse.from(ex.getSfc(), ex.getMessage(), link));
                }
            }
            return new OtaScheduleLinkResponse(total,success,failed,failedItems);
        });
    }
}
