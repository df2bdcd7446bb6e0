/*
 * Serves GET /notification as JSON by reading notification records through DaoNotification,
 * filtered by the injected notificationIgnoreList, and copying each record's id and description
 * into a small Notification bean. Spring injects the SessionFactory and the ignore list. A new DAO
 * is built for every request, so no DAO state carries over between calls.
 */
package com.elranix.glam.service;

import com.elranix.glam.dao.DaoNotification;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.Result;
import com.elranix.sog.logic.exception.GlamException;
import com.sun.jersey.api.core.InjectParam;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/notification")
public class NotificationController {

    private static final Logger logger = LogManager.getFormatterLogger(NotificationController.class);

    @InjectParam
    SessionFactory sessionFactory;

    /**
     * Passed unchanged to findNotifications, and the DAO decides how this string selects the
     * notifications to skip.
     */
    @InjectParam("notificationIgnoreList")
    String notificationIgnoreList;


    /**
     * Shape of the JSON sent to clients: an id, and a name that carries the record's description
     * text.
     */
    public static final class Notification {
        Integer id;
        String name;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Result<List<Notification>> getNotifications() {

        Result<List<Notification>> result = new Result<>();

        List<Notification> notifications = new ArrayList<>();
        // The list is attached before it is filled, so entries added in the loop appear in the
        // result. A GlamException partway through leaves whatever was added so far, often an empty
        // list.
        result.setResult(notifications);

        DaoNotification daoNotification = new DaoNotification(sessionFactory);
        try {
            List<GlamNotification> glamNotifications = daoNotification.findNotifications(notificationIgnoreList);
            for (GlamNotification glamNotification : glamNotifications) {
                Notification notification = new Notification();
                notification.setId(glamNotification.getNotificationId());
                notification.setName(glamNotification.getNotificationDesc());
                notifications.add(notification);
            }

        } catch (GlamException ex) {
            logger.error("Failed ot retreive notifications. " + ex.getMessage());
        }
        // Runs after both success and GlamException, so the caller gets an ok status even when the
        // lookup failed, and the error shows up only in the log.
        ResultUtils.ok(result);
        return result;
    }
}
