/*
 * Converts access-point entities into lock API objects and back, and copies an access point into
 * its per-user entity. Reading has a full path and a minimal one; both return null for a null
 * entity and reuse a supplied base. Writing either builds a fresh entity with toDBOInstance or
 * merges into an existing one with updateDBOIntance, which has its own rule for each field. Points
 * always hold longitude as X and latitude as Y.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointUser;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

public class ConverterLock extends ConverterBase<GlamAccessPoint, Lock> {

    @Override
    public Lock toAPIInstance(GlamAccessPoint dbo, Lock base) {

        if (dbo == null) {
            return null;
        }

        Lock lock;
        if (base == null) {
            lock = new Lock();
        } else {
            lock = base;
        }

        lock.setLockId(dbo.getAccessPointId());
        lock.setLockTagId(dbo.getAccessPointRfId());

        lock.setLockDescription(dbo.getAccessPointDescription());
        lock.setLockComment(dbo.getAccessPointComment());
        // A missing last-status-change value becomes 0.
        lock.setLastStatusChange(dbo.getAccessPointLastStatusChange() == null ? 0 : dbo.getAccessPointLastStatusChange());
        lock.setLockCommissionState(dbo.getAccessPointComStatus());
        lock.setLockState(dbo.getAccessPointStatus());
        lock.setLockSafeState(dbo.getAccessPointSafeStatus());

        // Replacement RF id and serial number are copied only when present, so a reused base keeps
        // its own values when they are null.
        if (dbo.getAccessPointReplacementRf() != null) {
            lock.setReplacementRfId(dbo.getAccessPointReplacementRf());
        }
        if (dbo.getAccessPointReplacementSerialNo() != null) {
            lock.setReplacementSerialNo(dbo.getAccessPointReplacementSerialNo());
        }

        if (dbo.getAccessPointLocation() != null) {
            lock.setLockLongitude(dbo.getAccessPointLocation().getX());
            lock.setLockLatitude(dbo.getAccessPointLocation().getY());
        }

        lock.setInLockdown(dbo.isInLockdown());
        // A null deleted flag reads as deleted here, the opposite of the event-log converter's
        // default.
        if (dbo.getIsDeleted() == null) {
            lock.setIsDeleted(true);
        } else {
            lock.setIsDeleted(dbo.getIsDeleted());
        }

        lock.setShareStatus(dbo.getAccessPointShareStatus());
        lock.setType(dbo.getAccessPointType());

        // Out-of-zone data is filled only for type 1; the radius falls back to 10.0 when none is
        // stored.
        if (lock.getType() == 1) {
            if (dbo.getApMovementLastPos() != null) {
                lock.setOutZoneLon(dbo.getApMovementLastPos().getX());
                lock.setOutZoneLat(dbo.getApMovementLastPos().getY());
            }

            lock.setOutZoneAlarmEnabled(dbo.isApMovementAlarmEnabled());
            lock.setOutZoneRadius(dbo.getApMovementRadius() == null ? 10.0 : dbo.getApMovementRadius());
        }

        // The stored comms interface is used only when a commissioning status exists; otherwise RF
        // is reported whatever the entity holds.
        if (dbo.getAccessPointComStatus() != null) {
            lock.setCommsInterface(dbo.getCommsInterface());
        } else {
            lock.setCommsInterface(Lock.eLockCommsInterface.RF);
        }
        
        // Access mode is copied only when it is set, leaving the base's value otherwise.
        if (dbo.getAccessMode() != null) {
            lock.setAccessMode(dbo.getAccessMode());
        }
        
        return lock;
    }

    /**
     * Lighter mapping that copies only id, description, the three states, location and the deleted
     * flag. It skips tag id, comment, replacement data, type, out-of-zone data, comms interface
     * and access mode.
     */
    public Lock toMinimalAPIInstance(GlamAccessPoint dbo, Lock base) {

        if (dbo == null) {
            return null;
        }

        Lock lock;
        if (base == null) {
            lock = new Lock();
        } else {
            lock = base;
        }

        lock.setLockId(dbo.getAccessPointId());

        lock.setLockDescription(dbo.getAccessPointDescription());
        lock.setLockCommissionState(dbo.getAccessPointComStatus());
        lock.setLockState(dbo.getAccessPointStatus());
        lock.setLockSafeState(dbo.getAccessPointSafeStatus());

        if (dbo.getAccessPointLocation() != null) {
            lock.setLockLongitude(dbo.getAccessPointLocation().getX());
            lock.setLockLatitude(dbo.getAccessPointLocation().getY());
        }

        if (dbo.getIsDeleted() == null) {
            lock.setIsDeleted(true);
        } else {
            lock.setIsDeleted(dbo.getIsDeleted());
        }

        return lock;
    }

    @Override
    public GlamAccessPoint toDBOInstance(Lock api) {

        GlamAccessPoint glamLock = new GlamAccessPoint();

        glamLock.setAccessPointId(api.getLockId());
        glamLock.setAccessPointRfId(api.getLockTagId());

        glamLock.setAccessPointDescription(api.getLockDescription());
        glamLock.setAccessPointComment(api.getLockComment());
        glamLock.setAccessPointLastStatusChange(api.getLastStatusChange());
        glamLock.setAccessPointComStatus(api.getLockCommissionState());
        glamLock.setAccessPointStatus(api.getLockState());

        // A NaN in either coordinate clears the stored location instead of keeping part of it.
        if (!Double.isNaN(api.getLockLongitude()) && !Double.isNaN(api.getLockLatitude())) {
            Coordinate coor = new Coordinate(api.getLockLongitude(), api.getLockLatitude());
            glamLock.setAccessPointLocation(new GeometryFactory().createPoint(coor));
        } else {
            glamLock.setAccessPointLocation(null);
        }

        // The comms interface is set only when supplied, while access mode is copied even when
        // null.
        if (api.getCommsInterface() != null) {
            glamLock.setCommsInterface(api.getCommsInterface());
        }
        
        glamLock.setAccessMode(api.getAccessMode());

        return glamLock;
    }

    @Override
    public void updateDBOIntance(Lock api, GlamAccessPoint dbo) {

        // A null description is replaced by an empty string on the caller's object, so the trims
        // below cannot fail.
        if (api.getLockDescription() == null) {
            api.setLockDescription("");
        }

        // The description is stored trimmed ("  Gate 3 " becomes "Gate 3"). If the stored text
        // matches after trimming, nothing is written, so a stored "Gate 3 " stays as it is.
        if (dbo.getAccessPointDescription() == null) {
            dbo.setAccessPointDescription(api.getLockDescription().trim());
        } else if (!dbo.getAccessPointDescription().trim().equals(api.getLockDescription().trim())) {
            dbo.setAccessPointDescription(api.getLockDescription().trim());
        }

        // Both branches lead to the same result: the stored comment ends up equal to the API
        // comment, null included.
        if (dbo.getAccessPointComment() == null) {
            dbo.setAccessPointComment(api.getLockComment());
        } else if (!dbo.getAccessPointComment().equals(api.getLockComment())) {
            dbo.setAccessPointComment(api.getLockComment());
        }

        Point lockLocation = dbo.getAccessPointLocation();

        // With no stored location, the point is built from the API coordinates exactly as given.
        if (lockLocation == null) {
            Coordinate coor = new Coordinate(api.getLockLongitude(), api.getLockLatitude());
            dbo.setAccessPointLocation(new GeometryFactory().createPoint(coor));
        } else {

            double longitude = lockLocation.getX();
            double latitude = lockLocation.getY();

            // For an existing location, each axis is replaced only by a non-zero, different API
            // value, so 0.0 means "keep". Stored (5.0, 50.0) with API (0.0, 51.0) gives (5.0,
            // 51.0).
            if ((api.getLockLongitude() != 0.0) && (lockLocation.getX() != api.getLockLongitude())) {
                longitude = api.getLockLongitude();
            }
            if ((api.getLockLatitude() != 0.0) && (lockLocation.getY() != api.getLockLatitude())) {
                latitude = api.getLockLatitude();
            }

            Coordinate coor = new Coordinate(longitude, latitude);
            dbo.setAccessPointLocation(new GeometryFactory().createPoint(coor));
        }

        // Movement settings are written only when the stored type is 1. A null alarm flag becomes
        // false, and a null or NaN radius keeps the stored radius.
        if (dbo.getAccessPointType() == 1) {

            dbo.setApMovementAlarmEnabled(api.getOutZoneAlarmEnabled() == null ? false : api.getOutZoneAlarmEnabled());

            if (api.getOutZoneRadius() != null && !Double.isNaN(api.getOutZoneRadius())) {
                dbo.setApMovementRadius(api.getOutZoneRadius());
            }
        }
        
        if (api.getAccessMode() != null) {
            dbo.setAccessMode(api.getAccessMode());
        }
    }

    /**
     * Builds a new per-user entity from the access point's id, description, comment, location,
     * type, movement settings, lockdown, deleted flag, change audit, version and access mode. RF
     * id, statuses and comms interface are not copied.
     */
    public GlamAccessPointUser updateUserLockFromDBOIntance(GlamAccessPoint dbo) {

        GlamAccessPointUser userLock = new GlamAccessPointUser();

        userLock.setAccessPointId(dbo.getAccessPointId());
        userLock.setAccessPointDescription(dbo.getAccessPointDescription());
        userLock.setAccessPointComment(dbo.getAccessPointComment());
        userLock.setAccessPointLocation(dbo.getAccessPointLocation());
        userLock.setAccessPointType(dbo.getAccessPointType());
        userLock.setApMovementAlarmEnabled(dbo.isApMovementAlarmEnabled());
        userLock.setApMovementRadius(dbo.getApMovementRadius());
        userLock.setInLockdown(dbo.isInLockdown());
        userLock.setIsDeleted(dbo.getIsDeleted());
        userLock.setLastChangedBy(dbo.getLastChangedBy());
        userLock.setLastChangedOn(dbo.getLastChangedOn());
        userLock.setVersion(dbo.getVersion());
        userLock.setAccessMode(dbo.getAccessMode());

        return userLock;
    }

}
