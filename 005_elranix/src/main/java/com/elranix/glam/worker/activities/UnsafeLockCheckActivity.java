package com.elranix.glam.worker.activities;

import com.elranix.glam.and.dao.GlamUnsafeSecureLocks;

/**
 * Flags the unsafe secure locks: commissioned non-RF locks left open (or in an unknown state)
 * outside an active schedule of their site become UNSAFE, with a log entry, an actionable alert and
 * the keyholder held responsible (GlamUnsafeSecureLocks.checkUnsafeLock).
 */
public class UnsafeLockCheckActivity implements IUnsafeLockCheckActivity {

    private GlamUnsafeSecureLocks daoUnsafeSecureLocks;

    @Override
    public void check() {
        daoUnsafeSecureLocks.checkUnsafeLock();
    }

    public void setDaoUnsafeSecureLocks(GlamUnsafeSecureLocks daoUnsafeSecureLocks) {
        this.daoUnsafeSecureLocks = daoUnsafeSecureLocks;
    }
}
