/*
 * Writes one access point log for a lock event, first resolving the event type to its
 * notification, then publishes the log through the message service when one is set.
 */
package com.elranix.glam.and.dao;

import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.message.IMessageService;
import com.elranix.krest.dao.Dao;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Dao class logs events against static locks.
 *
 */
public class EventLogStaticLockDao extends Dao<GlamAccessPointLog> {

    private static final Logger logger = LoggerFactory.getLogger(EventLogStaticLockDao.class);
    /**
     * May be null; when it is, events are saved but nothing is published.
     */
    final IMessageService messageService;

    public EventLogStaticLockDao(IMessageService messageService) {
        this.messageService = messageService;
    }

    public IMessageService getMessageService() {
        return messageService;
    }

    /**
     * @param s Hibernate session object.
     */
    public void logEvent(final Session s, int eventType, long time, String keyId, String keyholderId, String lockId, String siteId, String transactionId, Float longitude, Float latitude) {
        NotificationDao daoNotify = new NotificationDao();
        GlamNotification glamNotification = daoNotify.findNotificationById(eventType, s);

        // An unknown event type is logged and the method returns before anything is saved or
        // published.
        if (glamNotification == null) {
            logger.error("Could not find notification for " + eventType);
            return;
        }
        GlamAccessPointLog glamLog = new GlamAccessPointLog();
        glamLog.setId(generateGUID());
        glamLog.setAccessObjectId(keyId);
        glamLog.setKeyholderId(keyholderId);
        glamLog.setAccessPointId(lockId);
        glamLog.setPointId(siteId);
        glamLog.setLogNotificationId(glamNotification);
        // Converts milliseconds to whole seconds, so 12345678 becomes 12345.
        glamLog.setKeyLogTime((int) (time / 1000));
        glamLog.setTransactionId(transactionId);
        // A location is stored only when both values are given; longitude becomes the x and
        // latitude the y of the JTS point.
        if (longitude != null && latitude != null) {
            Coordinate coor = new Coordinate(longitude, latitude);
            glamLog.setApLogLocation(new GeometryFactory().createPoint(coor));
        }
        // Saved in the caller's session and transaction, and the message is published right after
        // the save, before any commit.
        s.save(glamLog);

        if (messageService != null) {
            messageService.publish(new IMessageService.GlamEventMessage(glamLog));
        }
    }

}
