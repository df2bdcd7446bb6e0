/*
 * Handles OTA updates that deliver a renewed certificate, key or CA to an access object.
 * scheduleCertificateAndKey finds the schedule, computes one start and end from its cron, and
 * writes a CERTIFICATE and a KEY update with that window. Each of the two reuses the key's pending
 * update of that type when one exists. Validation adds a certificate renewal lookup to the
 * inherited key and schedule checks, and deleting an update also cancels the updates tied to its
 * parent or child renewals.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.OtaScheduleCertificate;
import com.elranix.glam.api.OtaScheduleLinkResponse;
import com.elranix.glam.api.OtaScheduleShared;
import com.elranix.glam.dbo.GlamAccessObjectCertificateRenewal;
import com.elranix.glam.dbo.GlamAccessObjectOtaSchedule;
import com.elranix.glam.dbo.GlamAccessObjectOtaUpdate;
import com.elranix.glam.dbo.GlamAccessObjectOtaUpdateCertificate;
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

public class DaoAccessObjectOtaUpdateCertificate extends DaoAccessObjectOtaUpdate<GlamAccessObjectOtaUpdateCertificate> {

    private static final Logger logger = LogManager.getLogger(DaoAccessObjectOtaUpdateCertificate.class);
    private static final String DEFAULT_ORDER_ON = "id";
    private static final Map<String, String> STATIC_ORDER_ON;

    static {
        Map<String, String> temp = new HashMap<>();
        temp.put("id", "id");
        temp.put("start", "start");
        temp.put("end", "end");
        STATIC_ORDER_ON = Collections.unmodifiableMap(temp);
    }

    public DaoAccessObjectOtaUpdateCertificate(final SessionFactory sessionFactory, final String lastChangedById) {
        super(sessionFactory,lastChangedById);
    }

    /**
     * Runs the base key and schedule checks first, so their errors take precedence, then resolves
     * the renewal id and stores the renewal in the returned ValidationData. A missing renewal
     * throws with SFC_UNKNOWN_CERT_RENEWAL.
     */
    private ValidationData validate(Session session, OtaScheduleCertificate dto) throws GlamException {

        ValidationData validationData = super.validate(session, dto);

        GlamAccessObjectCertificateRenewal glamRenewal = (GlamAccessObjectCertificateRenewal) session.createCriteria(GlamAccessObjectCertificateRenewal.class)
                .add(Expression.eq("id", dto.getRenewalId()))
                .uniqueResult();

        if (glamRenewal == null) {
            throw new GlamException("Unknown certificate renewal",
                    OtaScheduleLinkResponse.FailedReasonCode.SFC_UNKNOWN_CERT_RENEWAL.toString());
        }

        validationData.setCertificateRenewal(glamRenewal);
        return validationData;
    }

    /**
     * Returns the single PENDING update of the given type for a key, or null. uniqueResult makes
     * Hibernate throw if there are several, which createCertificateUpdate avoids by reusing the
     * existing one instead of adding another.
     */
    protected GlamAccessObjectOtaUpdateCertificate findPendingCertificateUpdates(Session session , String keyId, OtaScheduleShared.eUpdateType type) {
        return (GlamAccessObjectOtaUpdateCertificate)session.createCriteria(GlamAccessObjectOtaUpdateCertificate.class)
                .add(Expression.eq("accessObjectId", keyId))
                .add(Expression.eq("outcome", OtaScheduleShared.eOutcome.PENDING))
                .add(Expression.eq("type", type))
                .uniqueResult();
    }


    /**
     * Both updates share the same start and end, computed once, and the certificate update is
     * written before the key update. An unknown schedule throws before either update is touched.
     * The schedule is looked up here rather than through validate, so the key id is not checked
     * against stored keys.
     */
    protected void scheduleCertificateAndKey(final Session session, final String timezone, final Integer scheduleId, final String keyId, final Integer certRenewalId, final Integer keyRenewalId) throws GlamException {
        // Find schedule
        GlamAccessObjectOtaSchedule glamKeyOtaSchedule = (GlamAccessObjectOtaSchedule) session.createCriteria(GlamAccessObjectOtaSchedule.class)
                .add(Expression.eq("id", scheduleId))
                .uniqueResult();

        if (glamKeyOtaSchedule == null) {
            throw new GlamException("Unknown schedule",
                    OtaScheduleLinkResponse.FailedReasonCode.SFC_UNKNOWN_SCHEDULE.toString());
        }
        RecursiveNext.RecursiveNextResult calculatedStartEnd = ScheduleCalculator.calculateStartEnd(timezone, glamKeyOtaSchedule.getCron());

        createCertificateUpdate(session, OtaScheduleShared.eUpdateType.CERTIFICATE, scheduleId, keyId, certRenewalId, calculatedStartEnd);
        createCertificateUpdate(session, OtaScheduleShared.eUpdateType.KEY, scheduleId, keyId, keyRenewalId, calculatedStartEnd);
    }

    private void createCertificateUpdate(final Session session, OtaScheduleShared.eUpdateType type, final Integer scheduleId, final String keyId, final Integer certRenewalId, RecursiveNext.RecursiveNextResult calculatedStartEnd) throws GlamException {
        // Check the link to the device
        GlamAccessObjectOtaUpdateCertificate checkDeviceLink = findPendingCertificateUpdates(session, keyId, type);
        // A new update gets its creator and a UTC creation time. An existing pending update is
        // repointed at the new schedule and renewal, unless its state is busy, in which case
        // SFC_UPDATE_BUSY is thrown and nothing is saved.
        if (checkDeviceLink == null) {
            checkDeviceLink = GlamAccessObjectOtaUpdateCertificate.create(keyId, type, scheduleId, certRenewalId, this.getLastChangedById());
            checkDeviceLink.setCreatedOn(DateUtils.getUTCCalendar().getTime());
            checkDeviceLink.setCreatedById(this.getLastChangedById());
        } else {
            // A busy update cannot be changed
            if (checkDeviceLink.getState().isBusy()) {
                logger.warn(String.format("Key %s OTA update already busy, cannot be updated right now", keyId));
                throw new GlamException("Update in progress, cannot be changed", OtaScheduleLinkResponse.FailedReasonCode.SFC_UPDATE_BUSY.toString());
            }

            checkDeviceLink.setOtaScheduleId(scheduleId);
            checkDeviceLink.setCertificateRenewalId(certRenewalId);
        }

        // Set start, end and last changed by
        checkDeviceLink.setStart(calculatedStartEnd.getStart());
        checkDeviceLink.setEnd(calculatedStartEnd.getEnd());
        checkDeviceLink.setLastChangedBy(this.getLastChangedById());

        // saveOrUpdate inserts the new row or updates the reused one in the same call, and the
        // start, end and lastChangedBy set above apply in both cases.
        session.saveOrUpdate(checkDeviceLink);
    }

    /**
     * Before an update is canceled, cancels the certificate updates linked one level away in the
     * renewal tree; other update kinds are left alone.
     */
    @Override
    protected void handlePreDelete(Session s, GlamAccessObjectOtaUpdate dboItem) {

        if (dboItem instanceof GlamAccessObjectOtaUpdateCertificate) {
            GlamAccessObjectCertificateRenewal renewal = ((GlamAccessObjectOtaUpdateCertificate) dboItem).getGlamAccessObjectCertificateRenewal();

            List<GlamAccessObjectOtaUpdateCertificate> linkedOtaUpdates = new ArrayList<>();
            // For example, for a root renewal 7 with children 8 and 9, every update pointing at 8
            // or 9 is collected. For renewal 8 whose parent is 7, the updates pointing at 7 are
            // collected. Only one level is followed, so siblings of a child renewal are not
            // reached.
            if (renewal.getGlamAccessObjectCertificateRenewalParent() == null) {

                // Get all updates that link renewals where parentId == renewal.id
                List<GlamAccessObjectCertificateRenewal> children = s.createCriteria(GlamAccessObjectCertificateRenewal.class)
                        .add(Expression.eq("parentId", renewal.getId()))
                        .list();

                for(GlamAccessObjectCertificateRenewal child:children) {

                    List<GlamAccessObjectOtaUpdateCertificate> tmpList = s.createCriteria(GlamAccessObjectOtaUpdateCertificate.class)
                            .add(Expression.eq("certificateRenewalId", child.getId()))
                            .list();
                    linkedOtaUpdates.addAll(tmpList);
                }

            }
            else {
                // Get all updates that link a renewal where id == renewal.parentId
                linkedOtaUpdates = s.createCriteria(GlamAccessObjectOtaUpdateCertificate.class)
                        .add(Expression.eq("certificateRenewalId", renewal.getParentId()))
                        .list();
            }

            // Cancel all linked ota updates
            for(GlamAccessObjectOtaUpdateCertificate linkedOtaUpdate:linkedOtaUpdates) {
                // Each collected update is marked canceled by the user through the same session,
                // whatever its state. The busy check in delete applies only to the item being
                // deleted.
                cancelOtaUpdate(s, linkedOtaUpdate);
            }
        }
    }
}
