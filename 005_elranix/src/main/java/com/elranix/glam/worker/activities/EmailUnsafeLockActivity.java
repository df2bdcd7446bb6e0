package com.elranix.glam.worker.activities;

import com.elranix.glam.and.Email;
import com.elranix.glam.and.GlamMonitor;
import com.elranix.glam.and.MessageItem;
import com.elranix.glam.and.dao.DaoSiteUnsafeLock;
import com.elranix.glam.and.dao.GlamMonitorDao;

import java.util.List;

/**
 * Mails the unsafe locks of the day. Enabled while at least one user has the unsafe lock mails
 * switched on (subscribed to notification 58, see SystemUserDao.emailUnsafe). Sending records the
 * current unsafe points and undocked keys in today's unsafe history (GlamMonitorDao), then mails
 * every history entry of the day to those users and each keyholder concerned only their own, as
 * the glam_and sweep does (GlamMonitor.unsafeMessages).
 */
public class EmailUnsafeLockActivity implements IEmailUnsafeLockActivity {

    private GlamMonitorDao monitorDao;

    private DaoSiteUnsafeLock daoSiteUnsafeLock;

    private Email email;

    @Override
    public boolean enabled() {
        // A null or empty subscriber list disables the mail.
        List<String> subscribers = monitorDao.getUnsafeEmailAddress();
        return subscribers != null && !subscribers.isEmpty();
    }

    @Override
    public void send() {
        // Today's unsafe history is written first, so the messages built next include the current
        // unsafe points and undocked keys.
        monitorDao.createUnsafeHistory(daoSiteUnsafeLock, false);
        List<MessageItem> messages = GlamMonitor.unsafeMessages(monitorDao, false);
        // No mail is sent when the day has no entries.
        if (!messages.isEmpty()) {
            email.send(messages);
        }
    }

    public void setMonitorDao(GlamMonitorDao monitorDao) {
        this.monitorDao = monitorDao;
    }

    public void setDaoSiteUnsafeLock(DaoSiteUnsafeLock daoSiteUnsafeLock) {
        this.daoSiteUnsafeLock = daoSiteUnsafeLock;
    }

    public void setEmail(Email email) {
        this.email = email;
    }
}
