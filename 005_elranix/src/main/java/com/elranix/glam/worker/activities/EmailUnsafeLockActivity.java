package com.elranix.glam.worker.activities;

import com.elranix.glam.and.Email;
import com.elranix.glam.and.MessageItem;
import com.elranix.glam.and.UnsafeEntry;
import com.elranix.glam.and.dao.DaoSiteUnsafeLock;
import com.elranix.glam.and.dao.GlamMonitorDao;
import com.elranix.glam.and.formatter.HtmlUnsafeFormatter;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamObjholderUnsafePointHistory;
import com.elranix.glam.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Mails the unsafe locks of the day. Enabled while at least one user has the unsafe lock mails
 * switched on (subscribed to notification 58, see SystemUserDao.emailUnsafe). Sending records the
 * current unsafe points and undocked keys in today's unsafe history (GlamMonitorDao), then mails
 * every history entry of the day to those users and each keyholder concerned only their own.
 */
public class EmailUnsafeLockActivity implements IEmailUnsafeLockActivity {

    private static final long MS_PER_DAY = 24L * 60 * 60 * 1000;

    private static final GlamObjholderUnsafePointHistory.eUnsafeRunType RUN = GlamObjholderUnsafePointHistory.eUnsafeRunType.MAIN;

    private GlamMonitorDao monitorDao;

    private DaoSiteUnsafeLock daoSiteUnsafeLock;

    private Email email;

    @Override
    public boolean enabled() {
        List<String> subscribers = monitorDao.getUnsafeEmailAddress();
        return subscribers != null && !subscribers.isEmpty();
    }

    @Override
    public void send() {
        monitorDao.createUnsafeHistory(daoSiteUnsafeLock, false);

        Date start = TimeUtils.beginOfDay();
        Date end = new Date(start.getTime() + MS_PER_DAY);
        HtmlUnsafeFormatter formatter = new HtmlUnsafeFormatter();
        List<MessageItem> messages = new ArrayList<MessageItem>();

        List<String> subscribers = monitorDao.getUnsafeEmailAddress();
        List<UnsafeEntry> all = entries(monitorDao.findUnsafeHistory(start, end, RUN, null));
        if (subscribers != null && !subscribers.isEmpty() && !all.isEmpty()) {
            MessageItem item = message(all);
            for (String address : subscribers) {
                item.addEmailAddress(address);
            }
            item.setSubscribed(true);
            item.setMsg(formatter.buildBody(item, true));
            messages.add(item);
        }

        for (GlamObjholder keyholder : monitorDao.findKeyholdersUnsafeHistory(start, end, RUN)) {
            List<UnsafeEntry> own = entries(monitorDao.findUnsafeHistory(start, end, RUN, keyholder.getUsrId()));
            if (own.isEmpty()) {
                continue;
            }
            MessageItem item = message(own);
            item.addEmailAddress(keyholder.getUsrContactEmail());
            item.setSubscriber(keyholder.getUsrFirstname(), keyholder.getUsrLastname());
            item.setMsg(formatter.buildBody(item, false));
            messages.add(item);
        }

        if (!messages.isEmpty()) {
            email.send(messages);
        }
    }

    private static MessageItem message(List<UnsafeEntry> entries) {
        MessageItem item = new MessageItem();
        item.setPrecheck(false);
        item.addUnsafeEntries(entries);
        item.setMsgHeader("Unsafe locks");
        return item;
    }

    private static List<UnsafeEntry> entries(List<GlamObjholderUnsafePointHistory> history) {
        List<UnsafeEntry> entries = new ArrayList<UnsafeEntry>();
        for (GlamObjholderUnsafePointHistory h : history) {
            UnsafeEntry.UnsafeReason reason = h.getReason() == GlamObjholderUnsafePointHistory.eUnsafeReason.KEY_NOT_DOCKED
                    ? UnsafeEntry.UnsafeReason.NO_DOCK : UnsafeEntry.UnsafeReason.LEFT_OPEN;
            entries.add(new UnsafeEntry(h.getSiteName(), h.getLockName(), h.getFirstName(), h.getLastName(),
                    h.getHupDateFlagged(), reason));
        }
        return entries;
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
