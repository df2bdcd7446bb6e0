/*
 * Turns a stored access-point log record into the API event object for a static lock, and builds a
 * minimal record in the other direction. Both short toAPIInstance overloads pass all four flags as
 * false to the six-argument version, so only direct callers of that version get tags or the asset.
 * That version fills lock, key, keyholder, asset, time, location and event fields in turn, using
 * placeholder text when related records are absent. One ConverterTag instance converts every tag.
 * toDBOInstance makes a new record with a random id and copies only the lock RF id.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.EventLogStaticLock;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamTag;
import com.vividsolutions.jts.geom.Point;

import java.util.UUID;

public class ConverterELStaticLock extends ConverterBase<GlamAccessPointLog, EventLogStaticLock> {

    /**
     * Shared by all three tag loops below; it holds no per-call data here.
     */
    private final ConverterTag conv = new ConverterTag();

    @Override
    public EventLogStaticLock toAPIInstance(GlamAccessPointLog evtLog, EventLogStaticLock base) {
        if (base == null) {
            base = new EventLogStaticLock();
        }

        return toAPIInstance(evtLog, base, false, false, false, false);
    }

    @Override
    public EventLogStaticLock toAPIInstance(GlamAccessPointLog evtLog) {
        EventLogStaticLock log = new EventLogStaticLock();
        toAPIInstance(evtLog, log, false, false, false, false);
        return log;
    }

    /**
     * The flags choose which tag collections (access point, keyholder, access object) and whether
     * the asset are copied. Tags are appended to the log's lists, so reusing a filled log adds
     * more entries.
     */
    public EventLogStaticLock toAPIInstance(GlamAccessPointLog evtLog, EventLogStaticLock log,
            boolean tagAp, boolean tagOh, boolean tagAo, boolean includeAsset) {

        if (log == null) {
            log = new EventLogStaticLock();
        }
        Lock lock = null;

        log.setLogId(evtLog.getAccessPointLogId());

        if (evtLog.getAccessPointId() != null) {
            GlamAccessPoint glamLock = evtLog.getGlamAccessPoint();
            if (glamLock != null) {
                log.setLockId(glamLock.getAccessPointId());
                // Description priority: the log's alternative description, then a non-empty access
                // point description, then the RF id as a decimal string. Example: description ""
                // and RF id 42 gives "42".
                if (evtLog.getAltApDescription() == null) {
                    if (glamLock.getAccessPointDescription() != null && !glamLock.getAccessPointDescription().isEmpty()) {
                        log.setLockDesc(glamLock.getAccessPointDescription());
                    }
                    else {
                        log.setLockDesc(Long.toString(glamLock.getAccessPointRfId()));
                    }
                }
                else {
                    log.setLockDesc(evtLog.getAltApDescription());
                }

                // A null deleted flag counts as not deleted.
                log.setIsApDeleted(glamLock.getIsDeleted() == null ? false : glamLock.getIsDeleted());
                if (tagAp && evtLog.getGlamAccessPoint().getGlamTagCollection() != null) {
                    for (GlamTag glamTag : evtLog.getGlamAccessPoint().getGlamTagCollection()) {
                        log.getApTags().add(conv.toAPIInstance(glamTag));
                    }
                }
            }
        }
        else
            // Check for unknown locks
            if (evtLog.getLogNotificationId() != null
                    && ((evtLog.getLogNotificationId().getNotificationId().intValue() == 9) ||
                    (evtLog.getLogNotificationId().getNotificationId().intValue() == 10))) {
                // Reached only when the log has no access point id; the placeholder is set only
                // for notification ids 9 or 10, otherwise the lock description is left unset.
                log.setLockDesc("Unknown lock");
            }

        // Taken from the log itself, so it is filled even when no access point was resolved.
        log.setLockRfId(evtLog.getLockRfId());

        Key key = null;
        // Key fields are set only when both the id and the loaded key entity are present.
        if (evtLog.getAccessObjectId() != null) {
            GlamAccessObjectKey glamKey = evtLog.getGlamAccessObjectKey();
            if (glamKey != null) {
                log.setKeyBoxNo(glamKey.getKeyBoxNo());
                log.setKeyId(glamKey.getAccessObjectId());

                if (tagAo && glamKey.getGlamTagCollection() != null) {
                    for (GlamTag glamTag : glamKey.getGlamTagCollection()) {
                        log.getAoTags().add(conv.toAPIInstance(glamTag));
                    }
                }
            }
        }

        if (evtLog.getKeyholderId() != null) {
            GlamObjholder objHolder = evtLog.getGlamObjHolder();
            if (objHolder != null) {
                // Formatted first name, comma, last name, e.g. "Ann" and "Lee" give "Ann, Lee"; a
                // null part is concatenated as the text "null".
                String fullName = objHolder.getUsrFirstname() + ", " + objHolder.getUsrLastname();
                log.setKeyholderFullName(fullName);
                log.setKeyholderId(objHolder.getUsrId());
                // A null active flag counts as active.
                log.setIsActive(objHolder.getObjholderActive() == null ? true : objHolder.getObjholderActive());

                if (tagOh &&
                        evtLog.getGlamObjHolder().getGlamTagCollection() != null) {

                    for (GlamTag glamTag : evtLog.getGlamObjHolder().getGlamTagCollection()) {
                        log.getObjHolderTags().add(conv.toAPIInstance(glamTag));
                    }
                }

                // A null owner flag counts as not owner.
                if (objHolder.getObjholderIsOwner() != null && objHolder.getObjholderIsOwner()) {
                    log.setOhIsOwner(true);
                }
                else {
                    log.setOhIsOwner(false);
                }
            }
            else {
                // A keyholder id with no loaded entity gets the same placeholder values as a
                // missing id.
                log.setKeyholderFullName("Unknown Keyholder");
                log.setKeyholderId(null);
                log.setIsActive(true);
            }
        }
        else {
            log.setKeyholderFullName("Unknown Keyholder");
            log.setKeyholderId(null);
            log.setIsActive(true);
        }

        if (includeAsset && evtLog.getAssetLog() != null) {
            // A new asset converter is made for each call that includes the asset.
            ConverterAsset convAsset = new ConverterAsset();
            log.setAsset(convAsset.toAPIInstance(evtLog.getAssetLog().getGlamAsset()));
        }

        log.setEvtTime(evtLog.getKeyLogTime());

        Point p = evtLog.getApLogLocation();
        if (p != null) {
            // X is used as longitude and Y as latitude; with no point both stay unset.
            log.setEvtLongitude(p.getX());
            log.setEvtLatitude(p.getY());
        }

        // With no notification the type becomes -1; the message also falls back to "Unknown event"
        // when the notification has no description.
        log.setEvtType(evtLog.getLogNotificationId() == null
                ? -1
                : evtLog.getLogNotificationId().getNotificationId());
        log.setEvtMessage(evtLog.getLogNotificationId() == null
                || evtLog.getLogNotificationId().getNotificationDesc() == null ? "Unknown event"
                : evtLog.getLogNotificationId().getNotificationDesc());

        return log;
    }

    @Override
    public GlamAccessPointLog toDBOInstance(EventLogStaticLock api) {
        GlamAccessPointLog dbEvtLog = new GlamAccessPointLog();
        // Each call gets a fresh random UUID string, so two conversions of the same API object
        // never share an id.
        dbEvtLog.setAccessPointLogId(UUID.randomUUID().toString());
        dbEvtLog.setLockRfId(api.getLockRfId());

        return dbEvtLog;
    }

    @Override
    public void updateDBOIntance(EventLogStaticLock api, GlamAccessPointLog dbo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
