package com.elranix.glam.converter;

import com.elranix.glam.api.UnsafeLock;
import com.elranix.glam.dbo.GlamObjholderUnsafePoint;

import java.util.Date;

/**
 * Turns a keyholder's unsafe point into the unsafe lock it names: the lock's details and when it
 * was flagged (seconds since the epoch). Unsafe points are only created by the unsafe lock checks,
 * so toDBOInstance builds nothing and returns null.
 */
public class ConvertUnsafeLock extends ConverterBase<GlamObjholderUnsafePoint, UnsafeLock> {

    @Override
    public GlamObjholderUnsafePoint toDBOInstance(UnsafeLock api) {
        return null;
    }

    @Override
    public UnsafeLock toAPIInstance(GlamObjholderUnsafePoint dbo, UnsafeLock base) {
        UnsafeLock api = base == null ? new UnsafeLock() : base;
        if (dbo.getGlamAccessPoint() != null) {
            new ConverterLock().toAPIInstance(dbo.getGlamAccessPoint(), api);
        } else {
            // Without the lock loaded only its id is known.
            api.setLockId(dbo.getAccessPointId());
        }
        if (dbo.getHupDateFlagged() != null) {
            api.setFlaggedOn((int) (dbo.getHupDateFlagged().getTime() / 1000L));
        }
        return api;
    }

    @Override
    public void updateDBOIntance(UnsafeLock api, GlamObjholderUnsafePoint dbo) {
        if (api.getFlaggedOn() != null) {
            dbo.setHupDateFlagged(new Date(api.getFlaggedOn() * 1000L));
        }
    }
}
