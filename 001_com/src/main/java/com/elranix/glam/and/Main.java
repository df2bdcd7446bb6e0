/*
 * Starts the service: parses command-line flags, loads settings into a GlamMonitor, builds a
 * Hibernate SessionFactory with retries, then sets up the Glam client session, a message service
 * and a Quartz scheduler before handing control to the monitor's run loop. The SessionFactory
 * built here is shared by the monitor, the RabbitMQ message service and, through the scheduler
 * context, the scheduled jobs. Steps run in a fixed order: database, monitor initialization,
 * optional test mail, Glam client, message service, connectivity check, scheduler, run. A failure
 * of the run loop ends the process with exit code -100.
 */
package com.elranix.glam.and;

import com.elranix.glam.api.ServerStatus;
import com.elranix.glam.jobs.FeatureLogicJob;
import com.elranix.glam.jobs.JobLoginArchiver;
import com.elranix.glam.jobs.JobSiteInspection;
import com.elranix.glam.message.DevNullMessageService;
import com.elranix.glam.message.GlamMessageService;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.message.MessageServiceSetupException;
import com.elranix.sog.client.config.GlamConfig;
import com.elranix.sog.client.service.SystemService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.mysql.jdbc.exceptions.jdbc4.MySQLNonTransientConnectionException;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.exception.JDBCConnectionException;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.quartz.CronScheduleBuilder.dailyAtHourAndMinute;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.SimpleScheduleBuilder.simpleSchedule;
import static org.quartz.TriggerBuilder.newTrigger;

public class Main {

    private static final Logger logger = LoggerFactory.getLogger(Main.class);
    private static final String APP_NAME = "glam_and";
    private static final String GLAM_SRM_CFG = "hibernate-sog-glam.cfg.xml";
    private static final String CFG_FILE = "config.properties";
    /**
     * Built by initializeDatabase and null until that succeeds; it is then passed to the monitor,
     * the message service and the scheduler context.
     */
    private SessionFactory factorySog = null;
    /**
     * Set in startApp before any other use; checkGlamConnectivity reads its server URL when
     * logging connection failures.
     */
    private GlamMonitor m_Monitor = null;

    public Main() {
    }

    /**
     * Builds factorySog from the Hibernate XML file, overriding its URL, user and password with
     * the given values. A HibernateException from configure or buildSessionFactory propagates to
     * startApp, which retries.
     */
    public void initializeDatabase(String cfgFile,
            String url,
            String username,
            String password) {
        AnnotationConfiguration srmGlam = new AnnotationConfiguration();
        srmGlam.configure(new File(cfgFile));
        System.out.println("url : " + url);
        if (!url.contains("autoReconnect")) {
            if (url.contains("?")) {
                url += "&autoReconnect=true";
            } else {
                url += "?autoReconnect=true";
            }
        }
        srmGlam.setProperty(org.hibernate.cfg.Environment.URL, url);
        srmGlam.setProperty(org.hibernate.cfg.Environment.USER, username);
        srmGlam.setProperty(org.hibernate.cfg.Environment.PASS, password);
        factorySog = srmGlam.buildSessionFactory();
    }

    private void printHelp() {
        System.out.println(APP_NAME + "  Help");
        System.out.println("");
        System.out.println("Version - " + BuildInfo.BUILD_VERSION);
        System.out.println("-c, --config <filename>\t Specify configuration file.");
        System.out.println("-d, --db <filename>\t Specify hibernate configuration file.");
        System.out.println("-t, --terminal [off|no|false]\t Disable terminal.");
        System.out.println("-h, --help\t Print help message.");
    }

    /**
     * Schedules JobSiteInspection to fire every day at hour:minute. The same three values also go
     * into the job data so the job can read its window. The job and trigger identities are fixed,
     * so Quartz would reject a second call on the same scheduler.
     */
    private void addInspectionJob(Scheduler sched, int hour, int minute, int duration) throws SchedulerException {

        JobDetail jobSiteInspection = newJob(JobSiteInspection.class)
                .withIdentity("siteInspectionJob")
                .usingJobData("inspectionHour", hour)
                .usingJobData("inspectionMinute", minute)
                .usingJobData("inspectionDuration", duration)
                .build();

        Trigger triggerInspectionJob = newTrigger()
                .withIdentity("inspection-trigger")
                .startNow()
                .withSchedule(dailyAtHourAndMinute(hour, minute))
                .build();
        sched.scheduleJob(jobSiteInspection, triggerInspectionJob);
    }

    /**
     * Schedules FeatureLogicJob to start at once and repeat every 10 seconds without end, passing
     * maxExpireOn to each run through its job data.
     */
    private void addFeatureLogicJob(Scheduler sched, long maxExpireOn) throws SchedulerException {

        JobDetail featureLogicJob = newJob(FeatureLogicJob.class)
                .withIdentity("featureLogicJob")
                .usingJobData("maxExpireOn", maxExpireOn)
                .build();

        Trigger trigThirtySecond = newTrigger()
                .withIdentity("feature-logic")
                .startNow()
                .withSchedule(simpleSchedule().withIntervalInSeconds(10).repeatForever())
                .build();

        sched.scheduleJob(featureLogicJob, trigThirtySecond);
    }

    /**
     * Creates and starts the default Quartz scheduler and puts the shared session factory, message
     * service and alert email address into its context so jobs can fetch them. It then registers
     * the jobs. A SchedulerException is only logged, so the returned scheduler may be null or have
     * only some jobs registered; startApp ignores the return value.
     */
    private Scheduler setupQuartz(GlamMonitor glamMonitor, IMessageService messageService) {

        SchedulerFactory schedFactory = new StdSchedulerFactory();
        Scheduler sched = null;

        try {
            // Set up the sessionFactory to be used in all Jobs.
            sched = schedFactory.getScheduler();
            sched.getContext().put("sessionFactory", factorySog);
            sched.getContext().put("messageService", messageService);
            sched.getContext().put("email", glamMonitor.getEmail());
            // Quartz allows jobs to be added after start; each job begins firing as soon as it is
            // scheduled.
            sched.start();

            JobDetail autoTimetable = newJob(JobLoginArchiver.class)
                    .withIdentity("loginArchiver")
                    .usingJobData("daysToKeep", glamMonitor.getArchiveLoginDays())
                    .usingJobData("bulkFlush", glamMonitor.getArchiveBulkFlush())
                    .build();

            Trigger triggerNightEleven = newTrigger()
                    .withIdentity("nightlyEleven")
                    .withSchedule(dailyAtHourAndMinute(23, 00))
                    .build();

            Trigger triggerMorningSix = newTrigger()
                    .withIdentity("morningSix")
                    .withSchedule(dailyAtHourAndMinute(06, 00))
                    .build();

            // Only the 23:00 trigger is put in the set, so the login archiver runs once a day at
            // 23:00.
            Set<Trigger> triggers = new HashSet<>();
            triggers.add(triggerNightEleven);

            if (glamMonitor.getArchiveLoginEvents()) {
                // With replace set to true, Quartz overwrites a stored job or trigger with the
                // same identity instead of throwing.
                sched.scheduleJob(autoTimetable, triggers, true);
            }

            // Feature Logic Job
            addFeatureLogicJob(sched, glamMonitor.getMaxExpireOn());

            // The inspection job is optional, while the feature logic job above is always
            // scheduled.
            if (glamMonitor.isInspectionEnabled()) {
                addInspectionJob(sched,
                        glamMonitor.getInspectionHour(),
                        glamMonitor.getInspectionMinute(),
                        glamMonitor.getInspectionDuration());
            }
        } catch (SchedulerException ex) {
            logger.error("ScheduleException: " + ex);
        }
        return sched;
    }

    /**
     * Blocks until the Glam server answers a ping with a non-null status, retrying once a second.
     * Client, HTTP response and I/O failures are logged and retried, while other runtime
     * exceptions escape to startApp. GlamSessionFactory must already be initialized, since the
     * session is created here.
     */
    private void checkGlamConnectivity() {
        // Connect to Glam to check.   
        GlamSession s = GlamSessionFactory.createSession();
        SystemService sysService = new SystemService(s);
        boolean connectivity = false;

        while (!connectivity) {
            try {

                ServerStatus status = sysService.ping();
                if (status != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Server VM: " + status.getFreeMemory() + "/" + status.getTotalMemory());
                    }
                    connectivity = true;
                }
            } catch (ClientHandlerException ex) {
                logger.error("Could not connect to server URL: " + m_Monitor.glamURL + ".\n" + ex);
            } catch (UniformInterfaceException ex) {
                logger.error("{}", ex);
            } catch (IOException ex) {
                logger.error("{}", ex);
            }
            // Sleeps only between failed attempts; an interrupt is logged and the loop carries on.
            if (!connectivity) {
                try {
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException ex) {
                    logger.error("We were interrupted.");
                }
            }
        }
    }

    /**
     * Runs the whole startup sequence on the calling thread. It returns only after a test email, a
     * missing -e value, or when the monitor's run method returns normally; -h, a message service
     * failure and a run failure exit the process instead.
     */
    public void startApp(String args[]) {

        logger.info("\n\n");
        logger.info("===========================================================");
        logger.info(" \t\t\t" + APP_NAME + " ");
        logger.info(" Version: " + BuildInfo.BUILD_VERSION + " ");
        logger.info(" Starting @: " + Calendar.getInstance().getTime() + " ");
        logger.info("===========================================================\n\n");
        String configFile = CFG_FILE;
        String hibernateCfg = GLAM_SRM_CFG;
        boolean checkPropForConfig = true;
        boolean terminal = true;
        String testAddress = null;
        // Read cmd parameters
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("-c".equals(arg) || "--config".equals(arg)) {
                if (i + 1 >= args.length) {
                    logger.error("Config file argument not specified.");
                } else {
                    i++;
                    configFile = args[i];
                    logger.error("Config file argument " + args[i]);
                    checkPropForConfig = false;
                }
            }

            if ("-d".equals(arg) || "--db".equals(arg)) {
                if (i + 1 >= args.length) {
                    logger.error("Config file argument not specified.");
                } else {
                    i++;
                    hibernateCfg = args[i];
                }
            }
            if ("-t".equals(arg) || "--terminal".equals(arg)) {
                if (i + 1 >= args.length) {
                    logger.error("No valid argument found, terminal still enabled.");
                } else {
                    i++;
                    String termEnabled = args[i];
                    if ("off".equals(termEnabled) || "no".equals(termEnabled) || "false".equals(termEnabled)) {
                        terminal = false;
                    }
                }
            }

            if ("-e".equals(arg) || "--email".equals(arg)) {
                if (i + 1 >= args.length) {
                    System.out.println("Require email address");
                    return;
                } else {
                    i++;
                    testAddress = args[i];
                }
            }

            // Help exits at once, so flags after it are never read.
            if ("-h".equals(arg) || "--help".equals(arg)) {
                printHelp();
                System.exit(0);
            }
        }

        // Create GlamMonitor.
        m_Monitor = new GlamMonitor();

        System.out.println("load " + configFile);
        //configure with file.
        m_Monitor.configure(configFile);

        // Retries every 5 seconds until the SessionFactory builds. An interrupt while waiting also
        // ends the loop, and in that case factorySog can still be null when it is handed to the
        // monitor.
        boolean initDatabase = false;

        while (!initDatabase) {
            try {
                initializeDatabase(hibernateCfg,
                        m_Monitor.getGlamDbUrl(),
                        m_Monitor.getGlamDbUsername(),
                        m_Monitor.getGlamDbPassword());
                initDatabase = true;
            } catch (HibernateException ex) {
                ex.printStackTrace();
                // Could not init database.
                logger.error("Could not initialized database." + ex);
                try {
                    Thread.currentThread().sleep(5000);
                } catch (InterruptedException thEx) {
                    // Stop retrying.
                    logger.error("Got interrupted from waiting for database.");
                    initDatabase = true;
                }
            }
        }

        // The monitor receives the session factory before initialize is called.
        m_Monitor.setSessionFactory(factorySog);
        m_Monitor.initialize();

        // This is only if someone wants to send a test email.
        if (testAddress != null) {
            System.out.println("Sending test mail");
            m_Monitor.testSendEmail(testAddress);
            return;
        }


        // The Glam client is configured from static GlamMonitor settings read after configure.
        // This must come before checkGlamConnectivity, which creates a session from this factory.
        GlamConfig cfg = new GlamConfig(GlamMonitor.glamURL, GlamMonitor.glamUsername, GlamMonitor.glamPassword);
        GlamSessionFactory.initialize(cfg);


        IMessageService messageService = null;

        // Only the exact value "rabbitmq" selects the queue-backed service sized by
        // messageQueueSize; any other value gives the DevNull service. Either one is initialized
        // with the same URL, and a setup failure exits with code -1.
        if (GlamMonitor.messageServiceType.equals("rabbitmq")) {
            messageService = new GlamMessageService(GlamMonitor.messageQueueSize, factorySog);
        } else {
            messageService = new DevNullMessageService();
        }
        
        try {
            messageService.init(GlamMonitor.rabbitMQUrl);
        } catch (MessageServiceSetupException ex) {
            logger.error("Could not initialize message service. " + ex.getMessage());
            ex.printStackTrace();
            System.exit(-1);
        }


        m_Monitor.setMessageService(messageService);

        // Startup waits here until the server responds, so the scheduler does not start while Glam
        // is unreachable.
        checkGlamConnectivity();

        // Start Quartz at the end.
        setupQuartz(m_Monitor, messageService);

        // The monitor's run keeps this thread until it returns or throws.
        try {
            // Run G&A until it crashes.
            m_Monitor.run();
        } catch (Exception ex) {
            logger.error("GlamMonitor run caused exception: " + ex.getMessage());
            ex.printStackTrace();
            // The branches only choose the log text, checked by the exception's direct cause. For
            // example, a JDBCConnectionException wrapped one level deep prints
            // "JDBCConnectionException exit glam_and". Every branch ends in exit code -100.
            if (ex.getCause() instanceof MySQLNonTransientConnectionException) {
                logger.error("CommunicationsException exit " + APP_NAME);
                System.out.println("CommunicationsException exit " + APP_NAME);
            } else if (ex.getCause() instanceof EOFException) {
                logger.error("EOFException exit " + APP_NAME);
                System.out.println("EOFException exit " + APP_NAME);
            } else if (ex instanceof JDBCConnectionException || ex.getCause() instanceof JDBCConnectionException) {
                logger.error("JDBCConnectionException exit " + APP_NAME);
                System.out.println("JDBCConnectionException exit " + APP_NAME);
            } else {
                logger.error(ex.getMessage() + " exit " + APP_NAME);
                System.out.println(ex.getMessage() + " exit " + APP_NAME);
            }
            // Exit the application with error code.
            System.exit(-100);
        }


    }

    /**
     * Entry point; all work happens in startApp on the main thread.
     */
    public static void main(String[] args) {
        Main glamAnd = new Main();
        glamAnd.startApp(args);
    }
}
