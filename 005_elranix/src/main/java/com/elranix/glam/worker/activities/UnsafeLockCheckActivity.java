package com.elranix.glam.worker.activities;

import com.elranix.glam.and.dao.DaoSiteUnsafeLock;
import com.elranix.glam.and.dao.GlamMonitorDao;
import com.elranix.glam.and.dao.GlamUnsafeSecureLocks;

/**
 * Flags the unsafe locks, as the unsafe lock sweep of glam_and does before it mails them:
 * commissioned RF locks left open outside their schedules (GlamMonitorDao.checkUnsafeLock), the
 * same for the non-RF secure locks of a site (GlamUnsafeSecureLocks.checkUnsafeLock), then the site
 * check of keys not docked and of locks closed again (DaoSiteUnsafeLock.performCheck). Each step
 * logs its own database errors and the next one still runs.
 */
public class UnsafeLockCheckActivity implements IUnsafeLockCheckActivity {

    private GlamMonitorDao monitorDao;

    private GlamUnsafeSecureLocks daoUnsafeSecureLocks;

    private DaoSiteUnsafeLock daoSiteUnsafeLock;

    /**
     * Seconds a lock opened under a dynamic schedule may stay open.
     */
    private long maxDynamicUnsafeTime;

    /**
     * The three checks run inside one activity call, so they share the workflow's ten minute
     * limit.
     */
    @Override
    public void check() {
        // maxDynamicUnsafeTime is 0 until its setter is called, since a long field starts at 0.
        monitorDao.checkUnsafeLock(maxDynamicUnsafeTime, false);
        daoUnsafeSecureLocks.checkUnsafeLock();
        daoSiteUnsafeLock.performCheck(false);
    }

    public void setMonitorDao(GlamMonitorDao monitorDao) {
        this.monitorDao = monitorDao;
    }

    public void setDaoUnsafeSecureLocks(GlamUnsafeSecureLocks daoUnsafeSecureLocks) {
        this.daoUnsafeSecureLocks = daoUnsafeSecureLocks;
    }

    public void setDaoSiteUnsafeLock(DaoSiteUnsafeLock daoSiteUnsafeLock) {
        this.daoSiteUnsafeLock = daoSiteUnsafeLock;
    }

    /**
     * Seconds, not milliseconds: 600 lets a lock opened under a dynamic schedule stay open ten
     * minutes.
     */
    public void setMaxDynamicUnsafeTime(long maxDynamicUnsafeTime) {
        this.maxDynamicUnsafeTime = maxDynamicUnsafeTime;
    }
}
