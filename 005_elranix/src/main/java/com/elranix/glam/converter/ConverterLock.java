/*
 * Converts between the GlamAccessPoint row and the Lock API object, including the lock's location
 * as a JTS point with longitude on X and latitude on Y. Reading returns null for a null row and
 * otherwise fills a passed-in or new Lock. Writing builds a new row that always carries a point.
 * Updating merges description, comment and location into a stored row and leaves the other fields
 * as they are.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

public class ConverterLock extends ConverterBase<GlamAccessPoint, Lock> {

    @Override
    public Lock toAPIInstance(GlamAccessPoint dbo, Lock base) {
        // A null row returns null before base is touched, so a passed-in base stays unchanged.
        if (dbo == null) {
            return null;
        }
        Lock lock = null;
        if (base == null) {
            lock = new Lock();
        } else {
            lock = base;
        }

        lock.setLockId(dbo.getAccessPointId());
        lock.setLockTagId(dbo.getAccessPointRfId());
        lock.setLockDescription(dbo.getAccessPointDescription());
        lock.setLockComment(dbo.getAccessPointComment());
        // A null last-status-change on the row reads as 0.
        lock.setLastStatusChange((dbo.getAccessPointLastStatusChange() == null) ? 0 : dbo.getAccessPointLastStatusChange());
        lock.setLockCommissionState(dbo.getAccessPointComStatus());
        lock.setLockState(dbo.getAccessPointStatus());
        lock.setLockSafeState(dbo.getAccessPointSafeStatus());
        // Replacement RF id and serial number are copied only when present, so a reused base
        // otherwise keeps its earlier values.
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
        // A null deleted flag reads as deleted (true), the opposite of the active-flag default in
        // the user converters.
        if (dbo.getIsDeleted() == null) {
            lock.setIsDeleted(true);
        } else {
            lock.setIsDeleted(dbo.getIsDeleted());
        }
        lock.setShareStatus(dbo.getAccessPointShareStatus());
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
        // A point is always created, so a Lock whose coordinates are both 0 is stored at point (0,
        // 0).
        Coordinate coor = new Coordinate(api.getLockLongitude(), api.getLockLatitude());
        glamLock.setAccessPointLocation(new GeometryFactory().createPoint(coor));
        return glamLock;
    }

    @Override
    public void updateDBOIntance(Lock api, GlamAccessPoint dbo) {
        // Description and comment end up equal to the request's values, null included; the equals
        // checks only skip the setter when nothing changed.
        if (dbo.getAccessPointDescription() == null) {
            dbo.setAccessPointDescription(api.getLockDescription());
        } else if (!dbo.getAccessPointDescription().equals(api.getLockDescription())) {
            dbo.setAccessPointDescription(api.getLockDescription());
        }
        if (dbo.getAccessPointComment() == null) {
            dbo.setAccessPointComment(api.getLockComment());
        } else if (!dbo.getAccessPointComment().equals(api.getLockComment())) {
            dbo.setAccessPointComment(api.getLockComment());
        }
        Point lockLocation = dbo.getAccessPointLocation();
        // With no stored point, the request coordinates are stored as given, so a request of (0,
        // 0) creates a point at (0, 0).
        if (lockLocation == null) {
            Coordinate coor = new Coordinate(api.getLockLongitude(), api.getLockLatitude());
            dbo.setAccessPointLocation(new GeometryFactory().createPoint(coor));
        } else {
            double longitude = lockLocation.getX();
            double latitude = lockLocation.getY();
            // Each axis is replaced only by a non-zero value that differs; e.g. stored (28.0,
            // -26.2) with request (28.1, 0) becomes (28.1, -26.2), so an update cannot move a lock
            // onto longitude or latitude 0.
            if (api.getLockLongitude() != 0 && lockLocation.getX() != api.getLockLongitude()) {
                longitude = api.getLockLongitude();
            }
            if (api.getLockLatitude() != 0 && lockLocation.getY() != api.getLockLatitude()) {
                latitude = api.getLockLatitude();
            }
            Coordinate coor = new Coordinate(longitude, latitude);
            dbo.setAccessPointLocation(new GeometryFactory().createPoint(coor));
        }
    }

}
