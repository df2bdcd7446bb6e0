/*
 * Turns lock event-log rows into API event records by pulling lock, key, keyholder, asset and
 * event-type details from the row's related entities. Each related part is guarded by both its id
 * and its loaded entity, and missing links fall back to placeholders such as "Unknown lock",
 * "Unknown Keyholder" or "Unknown event". Four flags on the full toAPIInstance decide whether
 * lock, keyholder and key tags and the linked asset are copied; the two shorter overloads pass
 * false for all of them. The reverse direction only creates a new row with a random id and the RF
 * id.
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
     * Notification ids used to label open and close attempts that have no lock id.
     */
    public static final byte EVENT_KEY_OPEN_ATTEMPT = 9;
    public static final byte EVENT_KEY_CLOSE_ATTEMPT = 10;

    /**
     * ConverterTag keeps no per-call state, so one instance serves every conversion made here.
     */
    private final ConverterTag conv = new ConverterTag();

    @Override
    public EventLogStaticLock toAPIInstance(GlamAccessPointLog evtLog, EventLogStaticLock base) {
        if (base == null) {
            base = new EventLogStaticLock();
        }
        // All optional parts are switched off: no tags and no asset.
        return toAPIInstance(evtLog, base, false, false, false, false);
    }

    @Override
    public EventLogStaticLock toAPIInstance(GlamAccessPointLog evtLog) {
        // Unlike the base version, this overload creates the record itself rather than passing a
        // null base, but the result is the same.
        EventLogStaticLock log = new EventLogStaticLock();
        toAPIInstance(evtLog, log, false, false, false, false);

        return log;
    }

    public EventLogStaticLock toAPIInstance(GlamAccessPointLog evtLog, EventLogStaticLock log, boolean tagAp, boolean tagOh, boolean tagAo, boolean includeAsset) {
        if (log == null) {
            log = new EventLogStaticLock();
        }

        Lock lock = null;
        log.setLogId(evtLog.getAccessPointLogId());

        // Lock fields need both a lock id and a loaded lock entity; an id without an entity leaves
        // them unset.
        if (evtLog.getAccessPointId() != null) {

            GlamAccessPoint glamLock = evtLog.getGlamAccessPoint();

            // DON'T NULLPOINTER on a missing lock
            if (glamLock != null) {
                
                log.setLockId(glamLock.getAccessPointId());
                // The description is chosen in order: the log's alternative description, then the
                // lock's own description, then the lock's RF id as decimal text when that
                // description is null or empty (RF id 4711 gives "4711").
                if (evtLog.getAltApDescription() == null) {
                    if (glamLock.getAccessPointDescription() == null || glamLock.getAccessPointDescription().isEmpty()) {
                        log.setLockDesc(Long.toString(glamLock.getAccessPointRfId()));
                    } else {
                        log.setLockDesc(glamLock.getAccessPointDescription());
                    }
                } else {
                    log.setLockDesc(evtLog.getAltApDescription());
                }

                // A null deleted flag counts as not deleted.
                log.setIsApDeleted(glamLock.getIsDeleted() == null ? false:glamLock.getIsDeleted());
                
                // COLLECT TAG TEXT IF REQUIRED
                if (tagAp && evtLog.getGlamAccessPoint().getGlamTagCollection() != null) {
                    for (GlamTag glamTag : evtLog.getGlamAccessPoint().getGlamTagCollection()) {
                        log.getApTags().add(conv.toAPIInstance(glamTag));
                    }
                }
            }
        } else if (evtLog.getLogNotificationId() != null) {
            // Without a lock id, only open and close attempts get a placeholder description; other
            // events leave it unset.
            if ((evtLog.getLogNotificationId().getNotificationId() == EVENT_KEY_OPEN_ATTEMPT) || (evtLog.getLogNotificationId().getNotificationId() == EVENT_KEY_CLOSE_ATTEMPT)) {
                log.setLockDesc("Unknown lock");
            }
        }

        // The RF id comes from the log row itself, so it is filled even when the lock entity is
        // missing.
        log.setLockRfId(evtLog.getLockRfId());

        Key key = null;
        if (evtLog.getAccessObjectId() != null) {
            GlamAccessObjectKey glamKey = evtLog.getGlamAccessObjectKey();

            if (glamKey != null) {
                log.setKeyBoxNo(glamKey.getKeyBoxNo());
                log.setKeyId(glamKey.getAccessObjectId());

                // COLLECT TAG TEXT IF REQUESTED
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

                // The name is built as first name, comma, last name, e.g. "A" and "B" give "A, B".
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
                
                // Only an explicit true marks the holder as owner; null and false both give false.
                if (objHolder.getObjholderIsOwner() != null && objHolder.getObjholderIsOwner()) {
                    log.setOhIsOwner(true);
                } else {
                    log.setOhIsOwner(false);
                }
            } else {
                // A missing holder entity gives the same placeholder values as a missing holder id
                // below.
                log.setKeyholderFullName("Unknown Keyholder");
                log.setKeyholderId(null);
                log.setIsActive(true);
            }
        } else {
            log.setKeyholderFullName("Unknown Keyholder");
            log.setKeyholderId(null);
            log.setIsActive(true);
        }

        // The asset is added only on request and only when the row has an asset log; each call
        // uses a new ConverterAsset.
        if (includeAsset && evtLog.getAssetLog() != null) {
            ConverterAsset convAsset = new ConverterAsset();
            
            log.setAsset(convAsset.toAPIInstance(evtLog.getAssetLog().getGlamAsset()));
        }
        
        log.setEvtTime(evtLog.getKeyLogTime());

        // Event location is X=longitude, Y=latitude; without a point, both stay unset.
        Point p = evtLog.getApLogLocation();
        if (p != null) {
            log.setEvtLongitude(p.getX());
            log.setEvtLatitude(p.getY());
        }

        // With no notification the type is -1 and the message is "Unknown event"; a notification
        // with a null description also gives "Unknown event".
        log.setEvtType(evtLog.getLogNotificationId() == null ? -1 : evtLog.getLogNotificationId().getNotificationId());
        log.setEvtMessage(evtLog.getLogNotificationId() == null || evtLog.getLogNotificationId().getNotificationDesc() == null ? "Unknown event" : evtLog.getLogNotificationId().getNotificationDesc());

        return log;
    }

    @Override
    public GlamAccessPointLog toDBOInstance(EventLogStaticLock api) {

        GlamAccessPointLog dbEvtLog = new GlamAccessPointLog();
        // The new row gets a random UUID string as its id and the RF id; every other column is
        // left for the caller to fill.
        dbEvtLog.setAccessPointLogId(UUID.randomUUID().toString());
        dbEvtLog.setLockRfId(api.getLockRfId());
        return dbEvtLog;
    }

    @Override
    public void updateDBOIntance(EventLogStaticLock api, GlamAccessPointLog dbo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
