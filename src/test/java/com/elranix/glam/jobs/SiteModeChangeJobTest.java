package com.elranix.glam.jobs;

import static org.junit.Assert.assertEquals;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

import com.elranix.glam.dbo.GlamPoint;
import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.dbo.GlamHisSite;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.criterion.Expression;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

/**
 * SiteModeChangeJob scheduled on Quartz, with the session factory built from the Hibernate
 * settings file on the MariaDB named by the system properties glam.and.test.db.url / .user /
 * .password (default: database site_mode_job_test on 127.0.0.1 as root without password, created
 * when missing). The tables are created for the test and dropped after it.
 */
public class SiteModeChangeJobTest {

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void openDb() {
        AnnotationConfiguration cfg = new AnnotationConfiguration();
        cfg.configure(new File("005_elranix/src/main/resources/hibernate-sog-glam.cfg.xml"));
        cfg.setProperty("hibernate.connection.url", System.getProperty("glam.and.test.db.url",
                "jdbc:mysql://127.0.0.1:3306/site_mode_job_test?createDatabaseIfNotExist=true&useSSL=false"));
        cfg.setProperty("hibernate.connection.username", System.getProperty("glam.and.test.db.user", "root"));
        cfg.setProperty("hibernate.connection.password", System.getProperty("glam.and.test.db.password", ""));
        cfg.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        sessionFactory = cfg.buildSessionFactory();
    }

    @AfterClass
    public static void closeDb() {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
    }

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
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            maintenanceSite(s, "P-DONE");
            maintenanceSite(s, "P-BUSY");
            s.flush();
            GlamSiteTransaction ended = new GlamSiteTransaction("T-ENDED");
            ended.setSitePointId((GlamSite) s.get(GlamSite.class, "P-DONE"));
            ended.setIsDeleted(false);
            ended.setTransactionDateStart(now - 7200);
            ended.setTransactionDateEnd(now - 3600);
            s.save(ended);
            GlamSiteTransaction running = new GlamSiteTransaction("T-RUNNING");
            running.setSitePointId((GlamSite) s.get(GlamSite.class, "P-BUSY"));
            running.setIsDeleted(false);
            running.setTransactionDateStart(now - 600);
            running.setTransactionDateEnd(now + 3600);
            s.save(running);
            s.getTransaction().commit();
        } finally {
            s.close();
        }

        Properties quartz = new Properties();
        quartz.setProperty("org.quartz.scheduler.instanceName", "siteModeChangeTest");
        quartz.setProperty("org.quartz.threadPool.threadCount", "1");
        quartz.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        Scheduler sched = new StdSchedulerFactory(quartz).getScheduler();
        final CountDownLatch done = new CountDownLatch(1);
        sched.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "done";
            }

            @Override
            public void jobWasExecuted(JobExecutionContext jec, org.quartz.JobExecutionException ex) {
                done.countDown();
            }
        });
        try {
            sched.getContext().put("sessionFactory", sessionFactory);
            sched.start();
            sched.scheduleJob(newJob(SiteModeChangeJob.class).withIdentity("siteModeChange")
                    .usingJobData("glamAndUserId", "glam-and").build(), newTrigger().startNow().build());
            done.await(60, TimeUnit.SECONDS);
        } finally {
            sched.shutdown(true);
        }

        s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            assertEquals(ICommonEnums.eSiteorAssetMode.OPERATIONAL, ((GlamSite) s.get(GlamSite.class, "P-DONE")).getSiteMode());
            assertEquals(ICommonEnums.eSiteorAssetMode.MAINTENANCE, ((GlamSite) s.get(GlamSite.class, "P-BUSY")).getSiteMode());
            @SuppressWarnings("unchecked")
            List<GlamHisSite> changes = s.createCriteria(GlamHisSite.class)
                    .add(Expression.eq("hisAction", "MODE_CHANGED"))
                    .list();
            assertEquals(1, changes.size());
            assertEquals("P-DONE", changes.get(0).getSitePointId());
            assertEquals("glam-and", changes.get(0).getLastChangedBy());
        } finally {
            s.getTransaction().rollback();
            s.close();
        }
    }
}
