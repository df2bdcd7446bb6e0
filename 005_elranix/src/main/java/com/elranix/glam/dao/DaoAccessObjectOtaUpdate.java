/*
 * Reads and changes OTA update rows, one per key and update item, through Hibernate sessions
 * opened from the injected factory. A paged list builds criteria from optional filters. evaluate
 * moves the start and end of expired pending updates forward using their schedule's cron.
 * downloadScheduledUpdates packs the updates due now for one key as Base64 payloads, and
 * updateTransferStatus records the state reported back and derives the outcome. delete marks an
 * update as canceled by the user instead of removing the row, after the handlePreDelete hook that
 * subclasses use to cancel related updates.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.ICertificateShared;
import com.elranix.glam.api.OtaScheduleBase;
import com.elranix.glam.api.OtaScheduleLink;
import com.elranix.glam.api.OtaScheduleLinkResponse;
import com.elranix.glam.api.OtaScheduleShared;
import com.elranix.glam.api.OtaScheduleUpdate;
import com.elranix.glam.api.OtaTransferUpdate;
import com.elranix.glam.dbo.GlamAccessObjectCertificateRenewal;
import com.elranix.glam.dbo.GlamAccessObjectFirmware;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessObjectOtaSchedule;
import com.elranix.glam.dbo.GlamAccessObjectOtaUpdate;
import com.elranix.glam.dbo.GlamAccessObjectOtaUpdateCertificate;
import com.elranix.glam.dbo.GlamAccessObjectOtaUpdateFirmware;
import com.elranix.glam.domain.Pagination;
import com.elranix.glam.schedule.ScheduleCalculator;
import com.elranix.glam.utils.HibernateUtils;
import com.elranix.glam.utils.TimeUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.recursive.RecursiveNext;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

/**
 * The type parameter bounds the entity handled by the inherited numeric-id DAO, but the queries
 * here target the base GlamAccessObjectOtaUpdate class, so Hibernate returns subclass rows such as
 * firmware and certificate updates through them, which downloadScheduledUpdates relies on when it
 * casts.
 */
public class DaoAccessObjectOtaUpdate<T extends GlamAccessObjectOtaUpdate> extends DaoNumericId<T> {

    private static final Logger logger = LogManager.getLogger(DaoAccessObjectOtaSchedule.class);
    private static final String DEFAULT_ORDER_ON = "id";
    /**
     * Sort keys a caller may ask for, mapped to entity property names, with each key equal to its
     * property; list passes this map to HibernateUtils.addOrder together with DEFAULT_ORDER_ON.
     */
    private static final Map<String, String> STATIC_ORDER_ON;

    static {
        Map<String, String> temp = new HashMap<>();
        temp.put("id", "id");
        temp.put("start", "start");
        temp.put("end", "end");
        STATIC_ORDER_ON = Collections.unmodifiableMap(temp);
    }

    /**
     * The lastChangedById is stamped on rows this DAO changes, as in cancelOtaUpdate, and is
     * passed to the helper DAOs created in downloadScheduledUpdates.
     */
    public DaoAccessObjectOtaUpdate(final SessionFactory sessionFactory, final String lastChangedById) {
        this.sessionFactory = sessionFactory;
        this.setLastChangedById(lastChangedById);
    }

    /**
     * Carries the rows found by validate back to the caller. Key and schedule are fixed at
     * construction, while firmware and certificate renewal start null and are filled in by
     * subclass validation, as the certificate DAO does with its renewal.
     */
    protected final static class ValidationData {

        private final GlamAccessObjectKey glamKey;
        private GlamAccessObjectFirmware glamKeyFirmware;
        private final GlamAccessObjectOtaSchedule glamKeyOtaSchedule;
        private GlamAccessObjectCertificateRenewal certificateRenewal;

        public ValidationData(GlamAccessObjectKey glamAccessObjectKey, GlamAccessObjectOtaSchedule glamKeyOtaSchedule) {
            this.glamKey = glamAccessObjectKey;
            this.glamKeyOtaSchedule = glamKeyOtaSchedule;
        }

        public GlamAccessObjectKey getGlamKey() {
            return glamKey;
        }

        public GlamAccessObjectFirmware getGlamKeyFirmware() {
            return glamKeyFirmware;
        }

        public GlamAccessObjectOtaSchedule getGlamKeyOtaSchedule() {
            return glamKeyOtaSchedule;
        }

        public GlamAccessObjectCertificateRenewal getCertificateRenewal() {
            return certificateRenewal;
        }

        public void setCertificateRenewal(GlamAccessObjectCertificateRenewal certificateRenewal) {
            this.certificateRenewal = certificateRenewal;
        }

        public void setGlamKeyFirmware(GlamAccessObjectFirmware glamKeyFirmware) {
            this.glamKeyFirmware = glamKeyFirmware;
        }
    }

    /**
     * Resolves the DTO's key id and schedule id to rows and fails fast with a GlamException whose
     * code names the missing one. The key is checked first, so a request with both ids unknown
     * reports SFC_UNKNOWN_KEY. uniqueResult makes Hibernate throw if more than one row matches.
     */
    protected DaoAccessObjectOtaUpdate.ValidationData validate(Session session, OtaScheduleBase dto) throws GlamException {

        GlamAccessObjectKey glamKey = (GlamAccessObjectKey) session.createCriteria(GlamAccessObjectKey.class)
                .add(Expression.eq("accessObjectId", dto.getKeyId()))
                .uniqueResult();

        if (glamKey == null) {
            throw new GlamException("Unknown key",
                    OtaScheduleLinkResponse.FailedReasonCode.SFC_UNKNOWN_KEY.toString());
        }

        // Find schedule
        GlamAccessObjectOtaSchedule glamKeyOtaSchedule = (GlamAccessObjectOtaSchedule) session.createCriteria(GlamAccessObjectOtaSchedule.class)
                .add(Expression.eq("id", dto.getScheduleId()))
                .uniqueResult();

        if (glamKeyOtaSchedule == null) {
            throw new GlamException("Unknown schedule",
                    OtaScheduleLinkResponse.FailedReasonCode.SFC_UNKNOWN_SCHEDULE.toString());
        }

        return new ValidationData(glamKey, glamKeyOtaSchedule);
    }

    /**
     * Builds an AND of equality filters from optional string parameters. Ids are parsed only when
     * they are all digits, so "12" becomes 12 while "abc", "-3", empty or null become null. Enum
     * names that do not match a constant exactly, or are null, also become null through
     * EnumUtils.getEnum. Each value goes through eq with its property name.
     */
    public CenterResult<GlamAccessObjectOtaUpdate> list(final Pagination pagination, final String keyId, final String scheduleId, final String firmwareId, final String type, final String state, final String outcome) {
        Criterion filter = Expression.conjunction();
        filter = eq(filter, keyId, "accessObjectId");
        filter = eq(filter, StringUtils.isNumeric(scheduleId) ? Integer.valueOf(scheduleId) : null, "otaScheduleId");
        filter = eq(filter, StringUtils.isNumeric(firmwareId) ? Integer.valueOf(firmwareId) : null, "firmwareId");

        OtaScheduleShared.eState stateValue = EnumUtils.getEnum(OtaScheduleShared.eState.class, state);
        filter = eq(filter, stateValue, "state");
        OtaScheduleShared.eUpdateType updateType = EnumUtils.getEnum(OtaScheduleShared.eUpdateType.class, type);
        filter = eq(filter, updateType, "type");
        OtaScheduleShared.eOutcome outcomeValue = EnumUtils.getEnum(OtaScheduleShared.eOutcome.class, outcome);
        filter = eq(filter, outcomeValue, "outcome");

        return list(pagination, filter);

    }

    /**
     * Opens its own session, applies the filter and the requested order, and returns the page from
     * HibernateUtils.list. On a HibernateException the error is logged, any active transaction is
     * rolled back and the empty result created at the start is returned, so the caller gets an
     * empty page rather than an exception. The session is closed in the finally block whenever it
     * was opened.
     */
    public CenterResult<GlamAccessObjectOtaUpdate> list(final Pagination pagination, final Criterion filter) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting access object ota schedules...");
        }

        Session s = null;
        CenterResult<GlamAccessObjectOtaUpdate> list = new CenterResult<>();

        try {
            s = sessionFactory.openSession();
            Criteria critMain = s.createCriteria(GlamAccessObjectOtaUpdate.class);

            if (filter != null) {
                critMain.add(filter);
            }

            // Add pagination sorting
            HibernateUtils.addOrder(critMain, pagination, STATIC_ORDER_ON, DEFAULT_ORDER_ON);

            if (logger.isDebugEnabled()) {
                logger.debug("Number of access object ota schedules: " + list.getCount());
            }
            return HibernateUtils.list(critMain, pagination);
        } catch (HibernateException ex) {
            logger.error("Get access object object ota schedules caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return list;
    }

    /**
     * All pending updates in CREATED state linked to an enabled, not deleted schedule
     * whose end date has expired get a new start and end calculated
     *
     * @param systemTimezone timezone used to calculate the new start and end
     * @return number of expired updates found
     * @throws GlamException
     */
    public Integer evaluate(String systemTimezone) throws GlamException {

        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        return handler.session(session -> {

            // Evaluate all that have expired (get 100 at one time)
            int endTime = (int) (System.currentTimeMillis() / 1000L);
            // offset stays 0 for every page because the id cursor lastId does the paging, starting
            // below any real id. The cutoff above is taken once in seconds since the epoch.
            int offset = 0;
            int lastId = Integer.MIN_VALUE;
            int limit = 100;
            int total = 0;
            boolean busy = true;

            // Pages through expired updates 100 at a time in id order, continuing after the last id
            // seen, so refreshed rows that no longer match the query do not shift the next page.
            while (busy) {
                // Start a new transaction
                Transaction txFind = session.beginTransaction();
                // Picks only PENDING, CREATED updates tied to a schedule that is enabled and not
                // deleted, whose end is at or before the cutoff. The alias joins the schedule so
                // that its flags can be tested.
                List<GlamAccessObjectOtaUpdate> expiredOtaCronUpdates = session.createCriteria(GlamAccessObjectOtaUpdate.class)
                        .add(Expression.eq("outcome", OtaScheduleShared.eOutcome.PENDING))
                        .add(Expression.eq("state", OtaScheduleShared.eState.CREATED))
                        .add(Expression.isNotNull("otaScheduleId"))
                        .add(Expression.le("end", endTime))
                        .createAlias("glamAccessObjectOtaSchedule", "glamAccessObjectOtaSchedule")
                        .add(Expression.eq("glamAccessObjectOtaSchedule.isDeleted", false))
                        .add(Expression.eq("glamAccessObjectOtaSchedule.isEnabled", true))
                        .add(Expression.gt("id", lastId))
                        .addOrder(Order.asc("id"))
                        .setFirstResult(offset)
                        .setMaxResults(limit)
                        .list();
                // The read is committed before the per-row transactions below, each of which is
                // begun on the same session.
                txFind.commit();

                // For those to be refreshed update their start and end
                for (GlamAccessObjectOtaUpdate refresh : expiredOtaCronUpdates) {

                    Transaction tx = session.beginTransaction();
                    try {

                        // The new start and end come from the schedule's cron in the given
                        // timezone. If that throws a GlamException, or saving throws a
                        // HibernateException, only this row's transaction is rolled back and the
                        // loop goes on with the next row.
                        RecursiveNext.RecursiveNextResult times = ScheduleCalculator.calculateStartEnd(systemTimezone, refresh.getGlamAccessObjectOtaSchedule().getCron());

                        refresh.setStart(times.getStart());
                        refresh.setEnd(times.getEnd());
                        session.update(refresh);
                        tx.commit();
                    } catch (HibernateException ex) {
                        tx.rollback();
                    } catch (GlamException ex) {
                        tx.rollback();
                    }
                }

                // Stop once fewer than the limit were fetched
                total += expiredOtaCronUpdates.size();
                // With 250 matching rows the pages hold 100, 100 and 50, giving a total of 250.
                // With exactly 100 rows, the second query returns none and ends the loop. The
                // total counts fetched rows, including any whose refresh was rolled back.
                if (expiredOtaCronUpdates.size() < limit) {
                    busy = false;
                    break;
                }
                // The next page starts after the highest id of this page, which is the last
                // element because the query sorts by ascending id.
                lastId = expiredOtaCronUpdates.get(expiredOtaCronUpdates.size() - 1).getId();
            }

            return total;
        });
    }

    /**
     * Pack all scheduled updates for download
     *
     * @param encryptionKey
     * @param keyId
     * @return list of packed ota updates
     * @throws GlamException
     */
    public List<OtaScheduleUpdate> downloadScheduledUpdates(String encryptionKey, String keyId) throws GlamException {

        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        return handler.session(session -> {

            List<OtaScheduleUpdate> items = new ArrayList<>();

            // Get pending updates for key between start and end
            int now = TimeUtils.unixTimeInSeconds();
            // An update is due when start is at or before now and end is at or after now or unset,
            // with outcome PENDING. For example, start 1000 and end 2000 is due at now 1500 but
            // not at 2001. State is not filtered.
            List<GlamAccessObjectOtaUpdate> updateList = session.createCriteria(GlamAccessObjectOtaUpdate.class)
                    .add(Expression.eq("accessObjectId", keyId))
                    .add(Expression.le("start", now))
                    .add(Expression.or(
                            Expression.ge("end", now),
                            Expression.isNull("end")
                    ))
                    .add(Expression.eq("outcome", OtaScheduleShared.eOutcome.PENDING))
                    .list();

            for (GlamAccessObjectOtaUpdate update : updateList) {

                OtaScheduleUpdate ota = new OtaScheduleUpdate();
                ota.setUpdateId(update.getId());
                ota.setType(update.getType());
                // The file name is derived from the update type through toFileName.
                ota.setName(update.getType().toFileName());

                switch (update.getType()) {
                    case FIRMWARE:

                        // Decrypt the firmware image
                        DaoAccessObjectFirmware daoAccessObjectFirmware = new DaoAccessObjectFirmware(this.getLastChangedById());
                        // The cast relies on FIRMWARE rows being stored as the firmware subclass.
                        // The image is decrypted with the caller's encryptionKey and sent as
                        // Base64.
                        GlamAccessObjectOtaUpdateFirmware otaUpdate = (GlamAccessObjectOtaUpdateFirmware) update;
                        byte[] imageData = daoAccessObjectFirmware.decrypt(encryptionKey, otaUpdate.getGlamAccessObjectFirmware());
                        ota.setData(Base64.getEncoder().encodeToString(imageData));
                        break;

                    case CA:
                    case KEY:
                    case CERTIFICATE:

                        GlamAccessObjectOtaUpdateCertificate otaUpdateCertificate = (GlamAccessObjectOtaUpdateCertificate) update;
                        // A certificate, key or CA update whose renewal has not reached RECEIVED
                        // is logged and left out. The continue skips items.add for this update and
                        // moves to the next one in the list.
                        if (otaUpdateCertificate.getGlamAccessObjectCertificateRenewal().getState() != ICertificateShared.eState.RECEIVED) {
                            logger.error("Certificate " + otaUpdateCertificate.getCertificateRenewalId() + " for key " + keyId + " not received yet");
                            continue;
                        }
                        DaoAccessObjectCertificateRenewal daoAccessObjectCertificateRenewal = new DaoAccessObjectCertificateRenewal(this.sessionFactory, this.getLastChangedById());
                        byte[] imageData2 = daoAccessObjectCertificateRenewal.decrypt(encryptionKey, otaUpdateCertificate.getGlamAccessObjectCertificateRenewal());
                        ota.setData(Base64.getEncoder().encodeToString(imageData2));

                        break;
                }

                // Types not handled by the switch are still added, with id, type and name but no
                // data set.
                items.add(ota);
            }
            return items;
        });
    }

    /**
     * Applies a status report from a transfer to one update. The id must be a decimal integer
     * string, because Integer.parseInt throws NumberFormatException otherwise. An unknown id
     * throws EntityNotFoundException, and a state name that is not an exact eState constant throws
     * GlamException with SFC_UNKNOWN_STATE before anything is changed.
     */
    public boolean updateTransferStatus(OtaTransferUpdate statusUpdate) throws GlamException {
        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        return handler.<Boolean>transactOnce((session, tx) -> {

            boolean updated = false;
            int id = Integer.parseInt(statusUpdate.getId());
            GlamAccessObjectOtaUpdate glamAccessObjectOtaUpdate = (GlamAccessObjectOtaUpdate) session.createCriteria(GlamAccessObjectOtaUpdate.class)
                    .add(Expression.eq("id", id))
                    .uniqueResult();
            if (glamAccessObjectOtaUpdate == null) {
                throw EntityNotFoundException.build("id", statusUpdate.getId());
            }

            // Get new state from updateTransferStatus
            OtaScheduleShared.eState updatedState = EnumUtils.getEnum(OtaScheduleShared.eState.class, statusUpdate.getState());
            if (updatedState == null) {
                logger.error("Unknown state " + statusUpdate.getState());
                throw new GlamException("Unknown state", "SFC_UNKNOWN_STATE");
            }

            // Update item
            glamAccessObjectOtaUpdate.setState(updatedState);
            // An empty or null error leaves any earlier error text in place.
            if (!StringUtils.isEmpty(statusUpdate.getError())) {
                glamAccessObjectOtaUpdate.setError(statusUpdate.getError());
            }
            if (statusUpdate.getProgress() != null) {
                // Progress is not stored
            }
            // The reported retry count replaces updateCount.
            if (statusUpdate.getRetry() != null) {
                glamAccessObjectOtaUpdate.setUpdateCount(statusUpdate.getRetry());
            }

            // Determine outcome
            switch (updatedState) {
                // Only FAILED and UPDATED settle the outcome, to CANCELED_SYSTEM and SUCCEEDED
                // respectively. Every other state leaves the outcome unchanged, so a PENDING
                // update stays eligible for downloadScheduledUpdates.
                case FAILED:
                    glamAccessObjectOtaUpdate.setOutcome(OtaScheduleShared.eOutcome.CANCELED_SYSTEM);
                    break;
                case UPDATED:
                    glamAccessObjectOtaUpdate.setOutcome(OtaScheduleShared.eOutcome.SUCCEEDED);
                    break;
            }

            session.update(glamAccessObjectOtaUpdate);
            return updated;
        });
    }

    /**
     * Loads one update by id through the given session, or returns null when none matches.
     */
    private GlamAccessObjectOtaUpdate getGlamDeviceOtaScheduleLink(Integer id, Session session) {
        return (GlamAccessObjectOtaUpdate) session.createCriteria(GlamAccessObjectOtaUpdate.class)
                .add(Expression.eq("id", id))
                .uniqueResult();
    }

    /**
     * Hook that delete runs before the item itself is canceled. It does nothing here, and
     * subclasses override it to cancel related updates on the same session.
     */
    protected void handlePreDelete(Session s, GlamAccessObjectOtaUpdate dboItem) {

    }

    /**
     * Marks the update as canceled by the user and records who did it. The row and its state are
     * kept, and the change goes through the caller's session.
     */
    protected void cancelOtaUpdate(Session session, GlamAccessObjectOtaUpdate glamAccessObjectOtaUpdate) {

        glamAccessObjectOtaUpdate.setLastChangedBy(this.getLastChangedById());
        glamAccessObjectOtaUpdate.setOutcome(OtaScheduleShared.eOutcome.CANCELED_USER);
        session.update(glamAccessObjectOtaUpdate);
    }

    /**
     * Cancels the update with this id rather than removing it, and returns its API form after the
     * change. An unknown id throws with SFC_UNKNOWN_SCHEDULE_LINK. A busy state throws with
     * SFC_UPDATE_BUSY unless force is true, in which case a running update is canceled too.
     */
    public OtaScheduleLink delete(Integer id, boolean force) throws GlamException {
        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        return handler.<OtaScheduleLink>transactOnce((session, tx2) -> {

            GlamAccessObjectOtaUpdate dboItem = getGlamDeviceOtaScheduleLink(id, session);
            if (dboItem == null) {
                throw new GlamException("Unknown schedule link", "SFC_UNKNOWN_SCHEDULE_LINK");
            }

            // Refuse a busy update unless forced
            if (!force && dboItem.getState().isBusy()) {
                logger.warn(String.format("Device %d OTA update already busy, cannot be updated right now", id));
                throw new GlamException("Update in progress, cannot be changed", OtaScheduleLinkResponse.FailedReasonCode.SFC_UPDATE_BUSY.toString());
            }

            // Related updates are canceled first and then the item itself, all on the same
            // session.
            handlePreDelete(session, dboItem);
            cancelOtaUpdate(session, dboItem);
            return dboItem.toApi();
        });
    }

}
