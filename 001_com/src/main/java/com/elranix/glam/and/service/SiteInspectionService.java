/*
 * Finds sites that recorded no inspection within a time window and emails the result. Each check
 * variant only chooses the window and then calls check(start, end). That method asks the DAO for a
 * message item and stops with an info log if there is no item or no recipient address. Otherwise
 * it renders the HTML body onto the item and passes it, as a one-element list, to the mail sender.
 */
package com.elranix.glam.and.service;

import com.elranix.glam.and.Email;
import com.elranix.glam.and.SiteInspectionMessageItem;
import com.elranix.glam.and.dao.DaoSiteInspection;
import com.elranix.glam.and.formatter.HtmlSiteInspectionFormatter;
import com.elranix.glam.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteInspectionService {
    private static final Logger logger = LoggerFactory.getLogger(SiteInspectionService.class);
    private final DaoSiteInspection daoSiteInspection;
    private final Email email;
    private final InspectionConfig inspectionConfig;
    
    /**
     * Daily schedule: the hour and minute at which the window ends, and how many hours it reaches
     * back. check() unboxes durationHours, so it must not be null.
     */
    public static final class InspectionConfig {
        private final Integer hour;
        private final Integer minute;
        private final Integer durationHours;
        
        public InspectionConfig(Integer hour, Integer minute, Integer durationHours) {
            this.hour = hour;
            this.minute = minute;
            this.durationHours = durationHours;
        }
    }
    
    public SiteInspectionService(SessionFactory sessionFactory, Email email, InspectionConfig config) {
        this.daoSiteInspection = new DaoSiteInspection(sessionFactory);
        this.email = email;
        inspectionConfig = config;
    }
    
    public void checkToday() {
        check(TimeUtils.beginOfDay(), TimeUtils.endOfDay());
    }

    /**
     * The window ends today at the configured hour:minute:00 and starts durationHours earlier; for
     * example, 08:00 with 24 gives yesterday 08:00 to today 08:00.
     */
    public void check() {
        Date end = TimeUtils.generateToday(inspectionConfig.hour, inspectionConfig.minute, 0);
        Calendar tmp = Calendar.getInstance();
        tmp.setTime(end);
        tmp.add(Calendar.HOUR_OF_DAY, - inspectionConfig.durationHours);
        Date start = tmp.getTime();

        check(start, end);
    }
    
    public void check(Date start, Date end) {
        SiteInspectionMessageItem emailMessageItem = null;
        
        emailMessageItem = daoSiteInspection.generateSiteInspectionEntries(start, end);
        // A null item, or a null or empty address, ends the run without sending; both cases are
        // only logged at info level.
        if (emailMessageItem == null) {
            if (logger.isInfoEnabled()) {
                logger.info("Something went wrong, site inspection message was null");
            }
            return;
        }
        else if (emailMessageItem.getEmailAddress() == null || emailMessageItem.getEmailAddress().isEmpty()) {
            if (logger.isInfoEnabled()) {
                logger.info("No users subscribed to receive site inspection emails");
            }
            return;
        }
            
        HtmlSiteInspectionFormatter htmlSiteInspectionFormatter = new HtmlSiteInspectionFormatter();
        String subject = "Smartlock - Sites did not perform inspection";
        String body = htmlSiteInspectionFormatter.buildBody(emailMessageItem);
        // The body is stored on the item because the sender receives items, not a separate body
        // string.
        emailMessageItem.setMsg(body);

        List<SiteInspectionMessageItem> messages = new ArrayList<>();
        messages.add(emailMessageItem);
        
        email.sendSiteInspection("Smartlock - Sites did not perform inspection", messages);
    }
}
