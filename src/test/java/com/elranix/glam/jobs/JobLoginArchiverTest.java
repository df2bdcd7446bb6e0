package com.elranix.glam.jobs;

import static org.junit.Assert.assertEquals;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamAccessPointLogArchive;
import com.elranix.glam.dbo.GlamNotification;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.criterion.Projections;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

/**
 * The glam_and login archiver, scheduled on Quartz as the daemon's Main schedules it, with the
 * session factory built from the daemon's Hibernate settings file on the MariaDB named by the
 * system properties glam.and.test.db.url / .user / .password (default: database glam_and_test on
 * 127.0.0.1 as root without password, created when missing). The tables are created for the test
 * and dropped after it.
 */
public class JobLoginArchiverTest {

    private static final int KEY_LOGIN = 24;
    private static final int LOCK_OPENED = 2;
    private static final int DAY = 24 * 60 * 60;

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void openDb() {
        AnnotationConfiguration cfg = new AnnotationConfiguration();
        cfg.configure(new File("005_elranix/src/main/resources/hibernate-sog-glam.cfg.xml"));
        cfg.setProperty("hibernate.connection.url", System.getProperty("glam.and.test.db.url",
                "jdbc:mysql://127.0.0.1:3306/glam_and_test?createDatabaseIfNotExist=true&useSSL=false"));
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

    private static void log(Session s, String id, int notification, int time) {
        GlamAccessPointLog log = new GlamAccessPointLog(id, time);
        log.setLogNotificationId((GlamNotification) s.get(GlamNotification.class, notification));
        s.save(log);
    }

    private static long count(Session s, Class<?> entity) {
        return ((Number) s.createCriteria(entity).setProjection(Projections.rowCount()).uniqueResult()).longValue();
    }

    @Test
    public void keyLoginsOlderThanTheDaysToKeepMoveToTheArchive() throws Exception {
        int now = (int) (System.currentTimeMillis() / 1000);
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            s.save(new GlamNotification(KEY_LOGIN));
            s.save(new GlamNotification(LOCK_OPENED));
            s.flush();
            log(s, "old-login-1", KEY_LOGIN, now - 40 * DAY);
            log(s, "old-login-2", KEY_LOGIN, now - 31 * DAY);
            log(s, "recent-login", KEY_LOGIN, now - DAY);
            log(s, "old-open", LOCK_OPENED, now - 40 * DAY);
            s.getTransaction().commit();
        } finally {
            s.close();
        }

        Properties quartz = new Properties();
        quartz.setProperty("org.quartz.scheduler.instanceName", "glamAndTest");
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
            public void jobWasExecuted(JobExecutionContext context, org.quartz.JobExecutionException ex) {
                done.countDown();
            }
        });
        try {
            sched.getContext().put("sessionFactory", sessionFactory);
            sched.start();
            JobDetail archiver = newJob(JobLoginArchiver.class)
                    .withIdentity("loginArchiver")
                    .usingJobData(JobLoginArchiver.DAYS_TO_KEEP, 30)
                    .usingJobData(JobLoginArchiver.BULK_FLUSH, 5000)
                    .build();
            sched.scheduleJob(archiver, newTrigger().startNow().build());
            done.await(60, TimeUnit.SECONDS);
        } finally {
            sched.shutdown(true);
        }

        s = sessionFactory.openSession();
        try {
            assertEquals(2, count(s, GlamAccessPointLogArchive.class));
            assertEquals(2, count(s, GlamAccessPointLog.class));
            assertEquals(null, s.get(GlamAccessPointLog.class, "old-login-1"));
            assertEquals("recent-login", ((GlamAccessPointLog) s.get(GlamAccessPointLog.class, "recent-login")).getAccessPointLogId());
        } finally {
            s.close();
        }
    }
}
