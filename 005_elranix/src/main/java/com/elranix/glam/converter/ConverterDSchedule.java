/*
 * Turns a GlamTransactionSchedule row into a DSchedule, taking the lock details from the row's
 * access point through ConverterLock, and builds a bare row from a DSchedule's composite key.
 * Reading fills a passed-in DSchedule or a new one. Only the composite key travels back to the
 * database.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.dbo.GlamTransactionSchedulePK;
import com.vividsolutions.jts.geom.Point;

public class ConverterDSchedule extends ConverterBase<GlamTransactionSchedule, DSchedule>{

    @Override
    public DSchedule toAPIInstance(GlamTransactionSchedule dbo, DSchedule base) {
         DSchedule sched = null;
        if (base == null) {
            sched = new DSchedule();
        } else {
            sched = base;
        }
        
        // A fresh ConverterLock is created on each call; the lock fields below come from its
        // result, not from the row directly.
        ConverterKey convKey = new ConverterKey();
        ConverterLock convLock = new ConverterLock();
        Key key = null;
        Lock lock = null;
        // The instanceof test also serves as the null check: a null access point fails it, so lock
        // stays null and the lock fields are skipped.
        if (dbo.getGlamAccessPoint() instanceof GlamAccessPoint) {
            System.out.println("adding access point");
            lock = convLock.toAPIInstance(dbo.getGlamAccessPoint(), null);
        }
        if (key != null) {
            sched.setKeyId(key.getKeyId());
            sched.setKeyBoxNo(key.getKeyBoxNo());
            sched.setKeySerialNo(key.getKeySerialNo());
        }
        if (lock != null) {
            sched.setLockId(lock.getLockId());
            sched.setLockDescription(lock.getLockDescription());
            sched.setLockRfId(lock.getLockTagId());
            // Longitude is the point's X and latitude its Y, the same axis order that
            // ConverterLock uses.
            if (dbo.getGlamAccessPoint().getAccessPointLocation() != null) {
                Point p = dbo.getGlamAccessPoint().getAccessPointLocation();
                sched.setLockLongitude(p.getX());
                sched.setLockLatitude(p.getY());
            }
        }
        sched.setScheduleOperation(dbo.getTransactionOperation());
        sched.setScheduleConfirmation(dbo.getSrmScheduleConfirmationStatus());
        // The lock serial number is copied whenever an access point exists, independent of the
        // lock branch above.
        if (dbo.getGlamAccessPoint() != null) {
            sched.setLockSerialNo(dbo.getGlamAccessPoint().getAccessPointSerialNo());
        }
        return sched;
    }

    @Override
    public GlamTransactionSchedule toDBOInstance(DSchedule api) {
        // The key is built from lock id, object-holder id and transaction id in that order; no
        // other DSchedule field is stored on the new row.
        GlamTransactionSchedulePK pk = new GlamTransactionSchedulePK(api.getLockId(), api.getObjHolderId(), api.getTransId());
        return new GlamTransactionSchedule(pk);
    }

    @Override
    public void updateDBOIntance(DSchedule api, GlamTransactionSchedule dbo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
