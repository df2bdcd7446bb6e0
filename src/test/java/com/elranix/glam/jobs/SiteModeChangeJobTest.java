/*
 * Runs SiteModeChangeJob once through Quartz against two sites in maintenance mode. The first
 * site's only transaction ended an hour ago; the second site's transaction runs until an hour from
 * now. The job gets the server's session factory through its context map and the user glam-and
 * through its job data. Afterwards only the first site is operational, and there is exactly one
 * MODE_CHANGED history row for the two sites, belonging to that site and credited to glam-and.
 */
package com.elranix.glam.jobs;

import static org.junit.Assert.assertEquals;
import static org.quartz.JobBuilder.newJob;

import com.elranix.glam.dbo.GlamPoint;
import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.dbo.GlamHisSite;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;
import com.elranix.test.TestServer;

import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.junit.After;
import org.junit.Test;

/**
 * SiteModeChangeJob scheduled on Quartz, with the server's session factory ({@link TestServer}).
 */
public class SiteModeChangeJobTest {

    /**
     * Site whose only transaction has already ended.
     */
    private static final String DONE = "SiteModeChangeJobTest-DONE";
    /**
     * Site whose transaction is still running.
     */
    private static final String BUSY = "SiteModeChangeJobTest-BUSY";

    @After
    public void removeRows() throws Exception {
        // Removes history and transactions before the sites and points they refer to.
        TestServer.remove("from GlamHisSite where sitePointId in (?, ?)", DONE, BUSY);
        TestServer.remove("from GlamSiteTransaction where sitePointId.sitePointId in (?, ?)", DONE, BUSY);
        TestServer.remove("from GlamSite where sitePointId in (?, ?)", DONE, BUSY);
        TestServer.remove("from GlamPoint where pointId in (?, ?)", DONE, BUSY);
    }

    /**
     * Saves a point and a valid, undeleted site on it, in maintenance mode.
     */
    private static void maintenanceSite(Session s, String pointId) {
        GlamPoint point = new GlamPoint(pointId);
        point.setPointDesc(pointId);
        s.save(point);
        GlamSite site = new GlamSite();
        site.setSitePointId(pointId);
        site.setIsDeleted(false);
        site.setSiteValid(true);
        site.setSiteMode(ICommonEnums.eSiteorAssetMode.MAINTENANCE);
        s.save(site);
    }

    @Test
    public void maintenanceEndsOnceNoTransactionForTheSiteIsLeft() throws Exception {
        int now = (int) (System.currentTimeMillis() / 1000);
        TestServer.write(s -> {
            maintenanceSite(s, DONE);
            maintenanceSite(s, BUSY);
            // Writes both sites out before the transactions that refer to them are saved.
            s.flush();
            GlamSiteTransaction ended = new GlamSiteTransaction(DONE + "-ENDED");
            ended.setSitePointId((GlamSite) s.get(GlamSite.class, DONE));
            ended.setIsDeleted(false);
            // Ran from two hours ago until an hour ago, so nothing is left for the DONE site.
            ended.setTransactionDateStart(now - 7200);
            ended.setTransactionDateEnd(now - 3600);
            s.save(ended);
            GlamSiteTransaction running = new GlamSiteTransaction(BUSY + "-RUNNING");
            running.setSitePointId((GlamSite) s.get(GlamSite.class, BUSY));
            running.setIsDeleted(false);
            // Started ten minutes ago and runs for another hour, so the BUSY site still has one.
            running.setTransactionDateStart(now - 600);
            running.setTransactionDateEnd(now + 3600);
            s.save(running);
        });

        // The map's sessionFactory entry goes to the job, and the glamAndUserId value comes back
        // below as lastChangedBy.
        GlamAndJobsTest.runOnce(newJob(SiteModeChangeJob.class).withIdentity("siteModeChange")
                .usingJobData("glamAndUserId", "glam-and").build(),
                Collections.<String, Object>singletonMap("sessionFactory", TestServer.sessionFactory()));

        TestServer.write(s -> {
            assertEquals(ICommonEnums.eSiteorAssetMode.OPERATIONAL, ((GlamSite) s.get(GlamSite.class, DONE)).getSiteMode());
            // A site that still has a running transaction stays in maintenance.
            assertEquals(ICommonEnums.eSiteorAssetMode.MAINTENANCE, ((GlamSite) s.get(GlamSite.class, BUSY)).getSiteMode());
            @SuppressWarnings("unchecked")
            List<GlamHisSite> changes = s.createCriteria(GlamHisSite.class)
                    .add(Expression.eq("hisAction", "MODE_CHANGED"))
                    .add(Expression.in("sitePointId", new String[] { DONE, BUSY }))
                    .list();
            // Only the site that changed mode gets a MODE_CHANGED history row.
            assertEquals(1, changes.size());
            assertEquals(DONE, changes.get(0).getSitePointId());
            assertEquals("glam-and", changes.get(0).getLastChangedBy());
        });
    }
}
