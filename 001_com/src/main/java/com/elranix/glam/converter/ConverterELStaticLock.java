/*
 * Maps a stored lock event log row to the API event object. It copies the lock, key, keyholder,
 * route point, time, location and event type, and fills readable placeholders where related rows
 * are missing. The two-argument and one-argument overrides call the full form with all four flags
 * false. The full form can also copy tags from the lock and the keyholder. The reverse direction
 * only creates a new row with a fresh random id and the lock RF id.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.EventLogStaticLock;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.mobile.api.RoutePoint;
import com.vividsolutions.jts.geom.Point;

import java.util.UUID;

public class ConverterELStaticLock extends ConverterBase<GlamAccessPointLog, EventLogStaticLock> {

    private final ConverterTag conv = new ConverterTag();
    /**
     * Notification ids for key open and close attempts; an event with one of these ids but no lock
     * id gets the description "Unknown lock".
     */
    public static final byte EVENT_KEY_OPEN_ATTEMPT = 9;
    public static final byte EVENT_KEY_CLOSE_ATTEMPT = 10;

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
        return toAPIInstance(evtLog, log, false, false, false, false);
    }

    public EventLogStaticLock toAPIInstance(GlamAccessPointLog evtLog, EventLogStaticLock log, boolean tagAp, boolean tagOh, boolean tagAo, boolean includeAsset) {
        if (log == null) {
            log = new EventLogStaticLock();
        }

        Lock lock = null;

        log.setLogId(evtLog.getAccessPointLogId());
        // Both the lock id and the loaded lock row must be present. The description falls back to
        // the RF id as text; for example, an empty description with RF id 4711 gives "4711".
        if (evtLog.getAccessPointId() != null) {
            GlamAccessPoint glamLock = evtLog.getGlamAccessPoint();

            if (glamLock != null) {
                log.setLockId(glamLock.getAccessPointId());
                if (glamLock.getAccessPointDescription() != null && !glamLock.getAccessPointDescription().isEmpty()) {
                    log.setLockDesc(glamLock.getAccessPointDescription());
                } else {
                    log.setLockDesc(Long.toString(glamLock.getAccessPointRfId()));
                }

                // A null deleted flag counts as not deleted.
                log.setIsApDeleted(glamLock.getIsDeleted() == null ? false : glamLock.getIsDeleted());

                // Tags are appended to whatever the target's list already holds; the list is not
                // cleared first.
                if (tagAp && evtLog.getGlamAccessPoint().getGlamTagCollection() != null) {
                    for (GlamTag glamTag : evtLog.getGlamAccessPoint().getGlamTagCollection()) {
                        log.getApTags().add(conv.toAPIInstance(glamTag));
                    }
                }

            }
        } else if (evtLog.getLogNotificationId() != null && (evtLog.getLogNotificationId().getNotificationId() == EVENT_KEY_OPEN_ATTEMPT || evtLog.getLogNotificationId().getNotificationId() == EVENT_KEY_CLOSE_ATTEMPT)) {
            log.setLockDesc("Unknown lock");
        }

        // The RF id is copied even when no lock row is linked, so unknown locks still carry it.
        log.setLockRfId(evtLog.getLockRfId());

        Key key = null;

        if (evtLog.getAccessObjectId() != null) {
            GlamAccessObjectKey glamKey = evtLog.getGlamAccessObjectKey();
            if (glamKey != null) {
                log.setKeyBoxNo(glamKey.getKeyBoxNo());
                log.setKeyId(glamKey.getAccessObjectId());
            }
        }

        // With no keyholder id, or no loaded holder, the name becomes "Unknown Keyholder", the id
        // null and the holder active.
        if (evtLog.getKeyholderId() != null) {
            GlamObjholder objHolder = evtLog.getGlamObjHolder();
            if (objHolder != null) {
                // The name is built as "First, Last"; a null part prints as "null".
                String fullName = objHolder.getUsrFirstname() + ", " + objHolder.getUsrLastname();
                log.setKeyholderFullName(fullName);
                log.setKeyholderId(objHolder.getUsrId());
                // A null active flag counts as active.
                log.setIsActive(objHolder.getObjholderActive() == null ? true : objHolder.getObjholderActive());

                if (tagOh && evtLog.getGlamObjHolder().getGlamTagCollection() != null) {
                    for (GlamTag glamTag : evtLog.getGlamObjHolder().getGlamTagCollection()) {
                        log.getObjHolderTags().add(conv.toAPIInstance(glamTag));
                    }
                }

                // Only a non-null true marks the holder as owner; null and false both give false.
                if (objHolder.getObjholderIsOwner() != null && objHolder.getObjholderIsOwner()) {
                    log.setOhIsOwner(true);
                } else {
                    log.setOhIsOwner(false);
                }
            } else {
                log.setKeyholderFullName("Unknown Keyholder");
                log.setKeyholderId(null);
                log.setIsActive(true);
            }
        } else {
            log.setKeyholderFullName("Unknown Keyholder");
            log.setKeyholderId(null);
            log.setIsActive(true);
        }

        if (evtLog.getPointId() != null) {
            GlamPoint glamPoint = evtLog.getGlamPoint();
            if (glamPoint != null) {
                RoutePoint rp = new RoutePoint();
                rp.setPointId(glamPoint.getPointId());
                rp.setPointDescription(glamPoint.getPointDesc());
                log.setPoint(rp);
            }
        }

        log.setEvtTime(evtLog.getKeyLogTime());

        // X is stored as longitude and Y as latitude; with no location, both stay unset.
        Point p = evtLog.getApLogLocation();
        if (p != null) {
            log.setEvtLongitude(p.getX());
            log.setEvtLatitude(p.getY());
        }

        // A missing notification gives type -1 and the message "Unknown event"; a notification
        // without a description also gives "Unknown event".
        log.setEvtType(evtLog.getLogNotificationId() == null ? -1 : evtLog.getLogNotificationId().getNotificationId());
        log.setEvtMessage(evtLog.getLogNotificationId() == null || evtLog.getLogNotificationId().getNotificationDesc() == null ? "Unknown event" : evtLog.getLogNotificationId().getNotificationDesc());

        return log;
    }

    @Override
    public GlamAccessPointLog toDBOInstance(EventLogStaticLock api) {
        GlamAccessPointLog dbEvtLog = new GlamAccessPointLog();
        // Each call makes a new row with a random UUID id, so converting the same API object twice
        // yields two distinct rows.
        dbEvtLog.setAccessPointLogId(UUID.randomUUID().toString());

        dbEvtLog.setLockRfId(api.getLockRfId());

        return dbEvtLog;
    }

    @Override
    public void updateDBOIntance(EventLogStaticLock api, GlamAccessPointLog dbo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
