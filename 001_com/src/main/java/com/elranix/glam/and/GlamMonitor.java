package com.elranix.glam.and;

import com.elranix.glam.and.dao.DaoGlamSite;
import com.elranix.glam.and.dao.DaoSiteUnsafeLock;
import com.elranix.glam.and.dao.GlamMonitorDao;
import com.elranix.glam.and.formatter.HtmlUnsafeFormatter;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamObjholderUnsafePointHistory;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.TimeUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The glam_and monitor. configure reads the properties file, initialize builds the DAOs once the
 * session factory is set, and run loops on the calling thread until the thread is interrupted or a
 * database error escapes:
 * <ul>
 * <li>every checkInterval seconds it checks the database is reachable, drops unsafe points and
 * supervisor schedules that no longer apply, flags sites held past their allowed time and clears
 * sites whose locks are closed;</li>
 * <li>once a day at preCheckHour:preCheckMinute (when preCheckEnabled) it runs the unsafe lock
 * sweep as a pre-check, judged against the sweep time, and mails the warnings;</li>
 * <li>once a day at emailHour:emailMinute it runs the unsafe lock sweep, records the unsafe history
 * of the day, mails the subscribers of the unsafe notification and each keyholder concerned, and
 * purges ended schedule requests and old cash logs.</li>
 * </ul>
 * The Glam server, database and message service settings are read into statics that Main uses.
 */
public class GlamMonitor {

    private static final Logger logger = LoggerFactory.getLogger(GlamMonitor.class);
    /**
     * One day in milliseconds, 86,400,000. It sets the end of the history window to one day after
     * the start of today.
     */
    private static final long MS_PER_DAY = 24L * 60 * 60 * 1000;

    // Glam server and message service settings, read by Main.
    public static String glamURL;
    public static String glamUsername;
    public static String glamPassword;
    /**
     * The value is trimmed when read. The default is non-null, so the trim cannot fail when the
     * key is absent.
     */
    public static String messageServiceType = "none";
    public static int messageQueueSize = 1000;
    public static String rabbitMQUrl;

    private String glamDbUrl;
    private String glamDbUsername;
    private String glamDbPassword;

    private Email email;

    // Seconds between two passes of the periodic checks.
    private int checkInterval = 60;
    /**
     * Local time of the daily sweep. It is also handed to monitorDao in initialize, so changing it
     * after initialize has no effect there.
     */
    private int emailHour = 17;
    private int emailMinute = 0;
    /**
     * The pre-check time is still computed when this is false; only the run itself is skipped.
     */
    private boolean preCheckEnabled = false;
    private int preCheckHour = 16;
    private int preCheckMinute = 0;
    // Seconds a lock opened under a dynamic schedule may stay open.
    private long maxDynamicUnsafeTime = GeneralUtils.parseDynamicUnsafeOpen("1w");
    private boolean manageIsActive = true;
    /**
     * In seconds: 7 * 24 * 60 * 60 = 604,800, one week.
     */
    private int supervisorScheduleValidPeriod = 7 * 24 * 60 * 60;
    private int keyEventLookupId = 24;
    /**
     * Zero or a negative value turns off the cash log purge in dailyPurge.
     */
    private int purgeCashDays = 90;

    /**
     * The archive and inspection settings are not used by the monitor itself; they are only
     * exposed through the getters.
     */
    private boolean archiveLoginEvents = false;
    private int archiveLoginDays = 30;
    private int archiveBulkFlush = 5000;
    // Milliseconds a lock logic feature may stay past its expiry before it is deleted.
    private long maxExpireOn = 60L * 60 * 1000;

    private boolean inspectionEnabled = false;
    private int inspectionHour = 9;
    private int inspectionMinute = 0;
    private int inspectionDuration = 24;

    private SessionFactory sessionFactory;
    private IMessageService messageService;
    private GlamMonitorDao monitorDao;
    private DaoSiteUnsafeLock daoSiteUnsafeLock;
    private DaoGlamSite daoGlamSite;

    public GlamMonitor() {
    }

    /**
     * Loads the settings from the properties file. A missing or unreadable file is logged and the
     * defaults are kept; the database URL then stays null.
     */
    public void configure(String configFile) {
        Properties props = new Properties();
        // Declared outside the try so finally can close it. When the file is missing, the
        // FileNotFoundException leaves it null.
        InputStream in = null;
        try {
            in = new FileInputStream(configFile);
            props.load(in);
        } catch (IOException ex) {
            logger.error("Could not read configuration file " + configFile + ": " + ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    logger.error("Could not close configuration file " + configFile);
                }
            }
        }
        // This runs even after a read failure, so email is still built from the defaults.
        configure(props);
    }

    private void configure(Properties props) {
        // Each key falls back to the current value, so an absent key keeps the earlier setting or
        // the default.
        glamURL = props.getProperty("glamURL", glamURL);
        glamUsername = props.getProperty("glamUsername", glamUsername);
        glamPassword = props.getProperty("glamPassword", glamPassword);
        messageServiceType = props.getProperty("messageServiceType", messageServiceType).trim();
        messageQueueSize = intProperty(props, "messageQueueSize", messageQueueSize);
        rabbitMQUrl = props.getProperty("rabbitMQUrl", rabbitMQUrl);

        glamDbUrl = props.getProperty("glamDbUrl", glamDbUrl);
        glamDbUsername = props.getProperty("glamDbUsername", glamDbUsername);
        glamDbPassword = props.getProperty("glamDbPassword", glamDbPassword);

        checkInterval = intProperty(props, "checkInterval", checkInterval);
        emailHour = intProperty(props, "emailHour", emailHour);
        emailMinute = intProperty(props, "emailMinute", emailMinute);
        preCheckEnabled = booleanProperty(props, "preCheckEnabled", preCheckEnabled);
        preCheckHour = intProperty(props, "preCheckHour", preCheckHour);
        preCheckMinute = intProperty(props, "preCheckMinute", preCheckMinute);
        if (props.getProperty("dynamicUnsafeOpen") != null) {
            maxDynamicUnsafeTime = GeneralUtils.parseDynamicUnsafeOpen(props.getProperty("dynamicUnsafeOpen").trim());
        }
        manageIsActive = booleanProperty(props, "manageIsActive", manageIsActive);
        supervisorScheduleValidPeriod = intProperty(props, "supervisorScheduleValidPeriod", supervisorScheduleValidPeriod);
        keyEventLookupId = intProperty(props, "keyEventLookupId", keyEventLookupId);
        purgeCashDays = intProperty(props, "purgeCashDays", purgeCashDays);

        archiveLoginEvents = booleanProperty(props, "archiveLoginEvents", archiveLoginEvents);
        archiveLoginDays = intProperty(props, "archiveLoginDays", archiveLoginDays);
        archiveBulkFlush = intProperty(props, "archiveBulkFlush", archiveBulkFlush);
        maxExpireOn = longProperty(props, "maxExpireOn", maxExpireOn);

        inspectionEnabled = booleanProperty(props, "inspectionEnabled", inspectionEnabled);
        inspectionHour = intProperty(props, "inspectionHour", inspectionHour);
        inspectionMinute = intProperty(props, "inspectionMinute", inspectionMinute);
        inspectionDuration = intProperty(props, "inspectionDuration", inspectionDuration);

        email = new Email(props.getProperty("emailFrom", ""),
                props.getProperty("emailPassword", ""),
                props.getProperty("emailHost", "127.0.0.1"),
                props.getProperty("emailPort", "25"),
                props.getProperty("emailSecurity", ""),
                props.getProperty("emailAuth", "false"),
                props.getProperty("emailPlainText", "false"),
                props.getProperty("emailCC", "none"),
                props.getProperty("emailDebugSSL", "false"));
        email.setProtocols(props.getProperty("emailProtocols"));
        email.setCipherSuites(props.getProperty("emailCipherSuites"));
        email.setTrustHost(props.getProperty("emailTrustHost"));
        // A blank directory is treated like an absent one, and no template is loaded.
        String templateDir = props.getProperty("emailTemplateDir");
        if (templateDir != null && !templateDir.trim().isEmpty()) {
            email.initTemplate(templateDir.trim());
        }
    }

    /**
     * A blank or missing value gives the default. A value that is not a number is logged and also
     * gives the default. For example, " 30 " gives 30.
     */
    private static int intProperty(Properties props, String key, int defaultValue) {
        String value = props.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            logger.error("Invalid number for " + key + ": " + value + ", using " + defaultValue);
            return defaultValue;
        }
    }

    private static long longProperty(Properties props, String key, long defaultValue) {
        String value = props.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            logger.error("Invalid number for " + key + ": " + value + ", using " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Any value other than "true" in any letter case reads as false. For example, "yes" gives
     * false.
     */
    private static boolean booleanProperty(Properties props, String key, boolean defaultValue) {
        String value = props.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }

    /**
     * Builds the DAOs; the session factory must be set first.
     */
    public void initialize() {
        // setSessionFactory must have run; the DAOs are given the factory only here.
        monitorDao = new GlamMonitorDao();
        monitorDao.setSessionFactory(sessionFactory);
        monitorDao.setEmailHour(emailHour);
        monitorDao.setEmailMinute(emailMinute);
        monitorDao.setManageIsActive(manageIsActive);
        monitorDao.setSupervisorScheduleValidPeriod(supervisorScheduleValidPeriod);

        daoSiteUnsafeLock = new DaoSiteUnsafeLock();
        daoSiteUnsafeLock.setSessionFactory(sessionFactory);
        daoSiteUnsafeLock.setManageIsActive(manageIsActive);
        daoSiteUnsafeLock.setKeyEventLookupId(keyEventLookupId);

        daoGlamSite = new DaoGlamSite();
        daoGlamSite.setSessionFactory(sessionFactory);
        // This may still be null; setMessageService forwards a later value to this DAO.
        daoGlamSite.setMessageService(messageService);
    }

    /**
     * Runs until the thread is interrupted. A HibernateException from the connectivity check
     * leaves this method, so Main can end the process.
     */
    public void run() {
        logger.info("Monitor started, checking every " + checkInterval + " seconds, unsafe sweep at "
                + emailHour + ":" + emailMinute);
        long now = System.currentTimeMillis();
        // Only times still ahead are run, so a restart after the sweep time does not mail twice.
        long nextSweep = nextOccurrence(now, emailHour, emailMinute);
        long nextPreCheck = nextOccurrence(now, preCheckHour, preCheckMinute);

        while (!Thread.currentThread().isInterrupted()) {
            // countSites rethrows database errors, so a lost connection ends the run.
            daoGlamSite.countSites();
            periodicChecks();

            now = System.currentTimeMillis();
            // The pre-check runs before the main sweep in the same pass, so when both are due its
            // mails go out first.
            if (preCheckEnabled && now >= nextPreCheck) {
                unsafeSweep(true);
                // The next time is taken from the current clock, not from the missed target. A
                // loop that was late by days runs once and does not catch up.
                nextPreCheck = nextOccurrence(System.currentTimeMillis(), preCheckHour, preCheckMinute);
            }
            // Uses now from before the pre-check, so a sweep that falls due during a long
            // pre-check waits for the next pass.
            if (now >= nextSweep) {
                unsafeSweep(false);
                dailyPurge();
                nextSweep = nextOccurrence(System.currentTimeMillis(), emailHour, emailMinute);
            }

            try {
                // The sleep comes after the work, so the real period is checkInterval plus the
                // time of one pass. A daily run can start up to checkInterval late. The 1000L
                // keeps the product in long: 60 gives 60,000 ms.
                Thread.sleep(checkInterval * 1000L);
            } catch (InterruptedException ex) {
                logger.info("Monitor interrupted, stopping.");
                // Restores the flag cleared by the exception, so the loop condition sees it and
                // stops.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * First time at hour:minute strictly after the given time, in the local time zone.
     */
    private static long nextOccurrence(long after, int hour, int minute) {
        // Uses the default time zone. Calendar is lenient, so out-of-range values roll over; for
        // example, hour 24 becomes 00:00 of the next day.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(after);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The comparison is <=, so a time exactly at the target moves to the next day.
        // 17:00:00.000 with 17:00 gives 17:00 tomorrow.
        if (cal.getTimeInMillis() <= after) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Sites flagged earlier are cleared first when their locks are closed, so a site flagged in
     * this pass stays flagged at least until the next one.
     */
    private void periodicChecks() {
        monitorDao.cleanupObjholderUnsafePt();
        monitorDao.cleanupSupervisorSchedule();
        daoGlamSite.checkClearedSites();
        daoGlamSite.checkUnsafeSites();
    }

    private void dailyPurge() {
        daoGlamSite.purgeSchedules();
        if (purgeCashDays > 0) {
            daoGlamSite.purgeCashSchedules(purgeCashDays);
        }
    }

    /**
     * Flags the unsafe locks and the keys not docked, records them in the unsafe history and mails
     * the day's history of this run type.
     */
    private void unsafeSweep(boolean preCheck) {
        logger.info(preCheck ? "Unsafe lock pre-check" : "Unsafe lock sweep");
        // The steps must stay in this order. The history is built from daoSiteUnsafeLock after its
        // check, and the mails read that history back.
        monitorDao.checkUnsafeLock(maxDynamicUnsafeTime, preCheck);
        daoSiteUnsafeLock.performCheck(preCheck);
        monitorDao.createUnsafeHistory(daoSiteUnsafeLock, preCheck);
        sendUnsafeEmails(preCheck);
    }

    private void sendUnsafeEmails(boolean preCheck) {
        List<MessageItem> messages = unsafeMessages(monitorDao, preCheck);
        // Nothing is sent when no message was built.
        if (!messages.isEmpty()) {
            email.send(messages);
        }
    }

    /**
     * The mails of the day's unsafe history of this run type: one with every entry to the
     * subscribers of the unsafe notification, and one to each keyholder with only that keyholder's
     * entries. The worker's EmailUnsafeLockActivity sends the same mails.
     */
    public static List<MessageItem> unsafeMessages(GlamMonitorDao monitorDao, boolean preCheck) {
        GlamObjholderUnsafePointHistory.eUnsafeRunType runType = preCheck
                ? GlamObjholderUnsafePointHistory.eUnsafeRunType.PRE_CHECK
                : GlamObjholderUnsafePointHistory.eUnsafeRunType.MAIN;
        // The window covers the whole of today. A second run of the same type on one day mails the
        // earlier entries of that day again.
        Date start = TimeUtils.beginOfDay();
        Date end = new Date(start.getTime() + MS_PER_DAY);
        String header = preCheck ? "Locks that will be flagged unsafe" : "Unsafe locks";
        HtmlUnsafeFormatter formatter = new HtmlUnsafeFormatter();
        List<MessageItem> messages = new ArrayList<>();

        List<String> subscribers = monitorDao.getUnsafeEmailAddress();
        // With no subscribers only the subscriber mail is skipped; the keyholder mails are still
        // built.
        if (subscribers != null && !subscribers.isEmpty()) {
            List<UnsafeEntry> entries = toUnsafeEntries(monitorDao.findUnsafeHistory(start, end, runType, null));
            if (!entries.isEmpty()) {
                MessageItem item = new MessageItem();
                // One item carries every subscriber address, so the subscribers share a single
                // mail.
                for (String address : subscribers) {
                    item.addEmailAddress(address);
                }
                item.setSubscribed(true);
                item.setPrecheck(preCheck);
                item.addUnsafeEntries(entries);
                item.setMsgHeader(header);
                item.setMsg(formatter.buildBody(item, true));
                messages.add(item);
            }
        }

        for (GlamObjholder keyholder : monitorDao.findKeyholdersUnsafeHistory(start, end, runType)) {
            List<UnsafeEntry> entries = toUnsafeEntries(monitorDao.findUnsafeHistory(start, end, runType, keyholder.getUsrId()));
            // A keyholder with no entries in the window gets no mail.
            if (entries.isEmpty()) {
                continue;
            }
            MessageItem item = new MessageItem();
            item.addEmailAddress(keyholder.getUsrContactEmail());
            item.setSubscriber(keyholder.getUsrFirstname(), keyholder.getUsrLastname());
            item.setPrecheck(preCheck);
            item.addUnsafeEntries(entries);
            item.setMsgHeader(header);
            item.setMsg(formatter.buildBody(item, false));
            messages.add(item);
        }
        return messages;
    }

    private static List<UnsafeEntry> toUnsafeEntries(List<GlamObjholderUnsafePointHistory> history) {
        List<UnsafeEntry> entries = new ArrayList<>();
        for (GlamObjholderUnsafePointHistory h : history) {
            UnsafeEntry.UnsafeReason reason;
            // Any other reason, including null, is reported as LEFT_OPEN.
            if (h.getReason() == GlamObjholderUnsafePointHistory.eUnsafeReason.KEY_NOT_DOCKED) {
                reason = UnsafeEntry.UnsafeReason.NO_DOCK;
            } else {
                reason = UnsafeEntry.UnsafeReason.LEFT_OPEN;
            }
            entries.add(new UnsafeEntry(h.getSiteName(), h.getLockName(), h.getFirstName(), h.getLastName(),
                    h.getHupDateFlagged(), reason));
        }
        return entries;
    }

    /**
     * Sends one short mail to the given address, to try the mail settings.
     */
    public void testSendEmail(String address) {
        // configure must have run first; before it email is null.
        MessageItem item = new MessageItem();
        item.addEmailAddress(address);
        item.setMsgHeader("glam_and test mail");
        item.setMsg("Sent by glam_and " + BuildInfo.BUILD_VERSION + " on " + new Date());
        List<MessageItem> messages = new ArrayList<>();
        messages.add(item);
        email.send(messages);
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Only daoGlamSite uses the service. Forwarding here means setMessageService may be called
     * before or after initialize.
     */
    public void setMessageService(IMessageService messageService) {
        this.messageService = messageService;
        if (daoGlamSite != null) {
            daoGlamSite.setMessageService(messageService);
        }
    }

    public Email getEmail() {
        return email;
    }

    public String getGlamDbUrl() {
        return glamDbUrl;
    }

    public String getGlamDbUsername() {
        return glamDbUsername;
    }

    public String getGlamDbPassword() {
        return glamDbPassword;
    }

    public boolean getArchiveLoginEvents() {
        return archiveLoginEvents;
    }

    public int getArchiveLoginDays() {
        return archiveLoginDays;
    }

    public int getArchiveBulkFlush() {
        return archiveBulkFlush;
    }

    /**
     * In milliseconds: the default 60 * 60 * 1000 = 3,600,000, one hour.
     */
    public long getMaxExpireOn() {
        return maxExpireOn;
    }

    public boolean isInspectionEnabled() {
        return inspectionEnabled;
    }

    public int getInspectionHour() {
        return inspectionHour;
    }

    public int getInspectionMinute() {
        return inspectionMinute;
    }

    public int getInspectionDuration() {
        return inspectionDuration;
    }
}
