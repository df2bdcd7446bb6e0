/*
 * Runs the SMS service and the web API service directly against a test database emptied before
 * each test. The reply test queues a message in the recording gateway, lets the service fetch and
 * answer it, and checks the stored incoming, sync and outgoing rows and what the gateway sent,
 * first with sending allowed and then switched off. The listing test writes outgoing rows directly
 * and filters them by status and by recipient.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.interlock.api.SystemSettings;
import com.elranix.interlock.dao.DaoBase;
import com.elranix.interlock.dao.DaoSystemSettings;
import com.elranix.interlock.dbo.InterlockSmsIncoming;
import com.elranix.interlock.dbo.InterlockSmsOutgoing;
import com.elranix.interlock.dbo.InterlockSmsSync;
import com.elranix.interlock.dbo.InterlockSystemSettings;
import com.elranix.interlock.dbo.InterlockUser;
import com.elranix.interlock.sms.gateway.RecordingSmsProvider;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.test.TestDb;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.GenericEntity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The SMS resources (/sms/replies, /web/outgoing) on a real database, with the recording
 * stand-in for the SMS gateway.
 */
public class InterlockSmsTest {

    private static final Class<?>[] ENTITIES = { InterlockSmsIncoming.class, InterlockSmsOutgoing.class,
            InterlockSmsSync.class, InterlockSystemSettings.class, InterlockUser.class };

    @ClassRule
    public static final TestDb DB = new TestDb("interlock_sms_test", ENTITIES);

    @Before
    public void clear() {
        DB.clear();
    }

    /**
     * Writes the switch the service reads before sending; the error list passed in is not checked
     * afterwards.
     */
    private void allowSending(boolean allow) {
        DaoSystemSettings dao = new DaoSystemSettings();
        dao.setSessionFactory(DB.sessionFactory());
        SystemSettings settings = new SystemSettings();
        settings.setAllowSendingSms(allow);
        dao.createOrUpdate(settings, new ServiceErrorList());
    }

    @Test
    public void repliesAreFetchedOnceStoredAndAnsweredThroughTheGateway() {
        allowSending(true);
        RecordingSmsProvider gateway = new RecordingSmsProvider();
        // Queues one incoming message for the service's next fetch.
        gateway.receive("+27821234567", "hello");

        SMSService service = new SMSService();
        service.sesionfactory = DB.sessionFactory();
        // Fields are set directly; the error heading and the newline are what the reply text
        // begins with below.
        service.SmsProvider = gateway;
        service.DebugSMS = 0;
        service.SMSErrorHeading = "Interlock error";
        service.SMSNewLine = "\n";
        service.LockHandleRegex = "^H\\d+";
        service.DefaultDuration = 1;
        service.MaxDuration = 24;

        // The second fetch brings nothing new, so the counts below stay at one.
        assertTrue(service.repliesGET().getResult());
        service.repliesGET();

        DaoBase dao = new DaoBase(DB.sessionFactory());
        List<InterlockSmsIncoming> incoming = dao.getList(InterlockSmsIncoming.class, 10, 0, null, null);
        assertEquals(1, incoming.size());
        // The stored message has status 1 and the sync row records 1 as the last fetched id.
        assertEquals(Integer.valueOf(1), incoming.get(0).getStatusId());
        assertEquals(BigInteger.ONE, dao.getList(InterlockSmsSync.class, 10, 0, null, null).get(0).getSyncLastId());

        assertEquals(1, gateway.getSent().size());
        assertEquals("+27821234567", gateway.getSent().get(0).getPhoneNumber());
        // The short message is answered with an error whose text is the heading, the newline and
        // then the reason.
        assertTrue(gateway.getSent().get(0).getMessage().startsWith("Interlock error\nToo little data received."));
        assertEquals(1, dao.getList(InterlockSmsOutgoing.class, 10, 0, null, null).size());

        // with sending switched off the answer is only recorded
        allowSending(false);
        gateway.receive("+27821234567", "again");
        service.repliesGET();
        assertEquals(1, gateway.getSent().size());
        // The second answer is stored as an outgoing row, but the gateway's sent list still holds
        // only the first.
        assertEquals(2, dao.getList(InterlockSmsOutgoing.class, 10, 0, null, null).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void outgoingSmsAreListedByRecipientAndStatus() {
        DaoBase dao = new DaoBase(DB.sessionFactory());
        // One row with status 1 and one with status 5, with recipients ending in 1 and 5.
        for (int status : new int[] { 1, 5 }) {
            InterlockSmsOutgoing sms = new InterlockSmsOutgoing();
            sms.setSoMessageTo("+2782000000" + status);
            sms.setSoMessage("status " + status);
            sms.setSoDateSent(new Date());
            sms.setStatusId(status);
            dao.add(sms);
        }
        WebApiService service = new WebApiService();
        service.sesionfactory = DB.sessionFactory();

        // The last filter argument, 5, selects by status; the JSON source wraps the list in a
        // GenericEntity.
        List<InterlockSmsOutgoing> byStatus = (List<InterlockSmsOutgoing>) ((GenericEntity<?>) service
                .outgoing("cb", 10, 0, "", "", "", "", "5").getJsonSource()).getEntity();
        assertEquals(1, byStatus.size());
        assertEquals("status 5", byStatus.get(0).getSoMessage());

        // The recipient filter is passed with single quotes around the digits and matches the
        // number ending in 1, whose status is 1.
        List<InterlockSmsOutgoing> byRecipient = (List<InterlockSmsOutgoing>) ((GenericEntity<?>) service
                .outgoing("cb", 10, 0, "'820000001'", "", "", "", "").getJsonSource()).getEntity();
        assertEquals(1, byRecipient.size());
        assertEquals(Integer.valueOf(1), byRecipient.get(0).getStatusId());
    }
}
