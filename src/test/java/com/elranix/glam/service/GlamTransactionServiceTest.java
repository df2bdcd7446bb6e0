/*
 * Drives the transaction endpoints of the running web service as an administrator and checks the
 * replies and, in some tests, the rows left in the database. Each test saves its locks, keyholders
 * and keys first, posts transactions built by the helpers, then reads them back through the
 * listing, the per-key query or direct row counts. Every description and id carries the prefix P,
 * so the cleanup after each test can find the rows the tests made. Times are whole seconds since
 * the epoch taken from now() at call time, so each window is relative to the moment the test runs.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Schedule;
import com.elranix.glam.api.Transaction;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.test.TestServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /transaction (GlamTransactionService): transactions (a time window with schedules of
 * keyholders on locks) kept by the web front end, and the schedules a key is sent when it
 * connects, by its serial number.
 */
public class GlamTransactionServiceTest {

    /**
     * Prefix on every id and description the tests create; the cleanup matches rows against it
     * with a LIKE pattern.
     */
    private static final String P = "GlamTransactionServiceTest-";
    private static final String ADMIN = P + "admin";

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before all tests; every call below acts as this user holding GLAM_ADMIN.
        TestServer.user(ADMIN, "GLAM_ADMIN");
    }

    @After
    public void cleanUp() throws Exception {
        // Runs after each test, passed or failed, in this order: schedules first, then
        // transactions whose description starts with P, then the locks, keyholders and keys.
        ScheduleFixtures.deleteSchedules(P);
        // The bind value comes first in this call: P followed by % matches every description
        // transaction() builds.
        TestServer.sql(P + "%", "delete from glam_transaction where transaction_description like ?");
        ScheduleFixtures.deleteRows(P);
    }

    /**
     * Builds an approved ACCESS schedule for one keyholder on one lock with no transaction id;
     * only the schedule-adding test sets one afterwards.
     */
    private static Schedule schedule(String lockId, String keyholderId) {
        Schedule s = new Schedule();
        s.setLockId(lockId);
        s.setObjHolderId(keyholderId);
        s.setScheduleOperation(IShareLockEnums.eScheduleOperation.ACCESS);
        s.setScheduleConfirmation(IShareLockEnums.eScheduleConfirmation.APPROVED);
        return s;
    }

    /**
     * The description gets the prefix P and start and end are epoch seconds; the schedules are
     * copied into an ArrayList because Arrays.asList alone gives a fixed-size list, and passing
     * none gives an empty list.
     */
    private static Transaction transaction(String name, int start, int end, Schedule... schedules) {
        Transaction t = new Transaction();
        t.setTransDesc(P + name);
        t.setTranStart(start);
        t.setTransEnd(end);
        t.setSchedules(new ArrayList<>(Arrays.asList(schedules)));
        return t;
    }

    /**
     * Seconds since the epoch, with the milliseconds dropped by the integer division.
     */
    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** A transaction with a schedule is listed with it, and the keyholder's key is sent the schedule while it is in force. */
    @Test
    public void transactionIsListedAndSentToTheKey() throws Exception {
        TestServer.save(
                ScheduleFixtures.lock(P + "L1", "Control room", 7501L),
                ScheduleFixtures.keyholder(P + "U1", "Hal", "Key"),
                ScheduleFixtures.key(P + "K1", 7501, P + "U1"));

        // The window runs from ten minutes ago to an hour from now, so the schedule is in force
        // when the key asks for it below.
        TestServer.Reply added = TestServer.call("POST", "/transaction/", ADMIN,
                transaction("now", now() - 600, now() + 3600, schedule(P + "L1", P + "U1")));

        assertEquals(201, added.resultCode());
        String transId = (String) ((Map<?, ?>) added.result()).get("transId");
        assertNotNull(transId);
        // Filtering on the full description finds only this test's transaction, and
        // returnSchedules=true makes each listed entry carry its schedules.
        List<?> listed = (List<?>) ((Map<?, ?>) TestServer.call("GET",
                "/transaction/?returnSchedules=true&transDesc=" + P + "now", ADMIN, null).result()).get("list");
        assertEquals(1, listed.size());
        Map<?, ?> trans = (Map<?, ?>) listed.get(0);
        assertEquals(transId, trans.get("transId"));
        assertEquals("APPROVED", trans.get("transactionConfirmation"));
        assertEquals(P + "L1", ((Map<?, ?>) ((List<?>) trans.get("schedules")).get(0)).get("lockId"));

        // 7501 is the serial given to key K1, which belongs to U1, the keyholder the schedule
        // names.
        Map<?, ?> forKey = (Map<?, ?>) TestServer.call("GET", "/transaction/for/key/serial/7501", ADMIN, null).result();

        List<?> keyTransactions = (List<?>) forKey.get("list");
        assertEquals(1, keyTransactions.size());
        Map<?, ?> keyTrans = (Map<?, ?>) keyTransactions.get(0);
        assertEquals(transId, keyTrans.get("transId"));
        assertEquals(P + "L1", ((Map<?, ?>) ((List<?>) keyTrans.get("schedules")).get(0)).get("lockId"));
    }

    /** A transaction that is over, or not yet begun, is not sent to the key. */
    @Test
    public void keyIsNotSentTransactionsOutsideTheirWindow() throws Exception {
        TestServer.save(
                ScheduleFixtures.lock(P + "L2", "Archive", 7502L),
                ScheduleFixtures.keyholder(P + "U2", "Ivy", "Key"),
                ScheduleFixtures.key(P + "K2", 7502, P + "U2"));
        // One window closed an hour ago (now - 7200 to now - 3600) and the other opens an hour
        // from now, so neither holds the present moment; these replies are not checked.
        TestServer.call("POST", "/transaction/", ADMIN,
                transaction("over", now() - 7200, now() - 3600, schedule(P + "L2", P + "U2")));
        TestServer.call("POST", "/transaction/", ADMIN,
                transaction("later", now() + 3600, now() + 7200, schedule(P + "L2", P + "U2")));

        Map<?, ?> forKey = (Map<?, ?>) TestServer.call("GET", "/transaction/for/key/serial/7502", ADMIN, null).result();

        // No transaction in force for the key gives an empty list, not a failure.
        assertTrue(((List<?>) forKey.get("list")).isEmpty());
    }

    /** Schedules added to a transaction need a known transaction, lock and keyholder; each refusal names what is missing. */
    @Test
    public void scheduleForUnknownTransactionOrLockIsRefused() throws Exception {
        TestServer.save(
                ScheduleFixtures.lock(P + "L3", "Store", 7503L),
                ScheduleFixtures.keyholder(P + "U3", "Jon", "Key"));
        // A transaction with no schedules of its own, to which the schedules below are added by
        // its id.
        String transId = (String) ((Map<?, ?>) TestServer.call("POST", "/transaction/", ADMIN,
                transaction("empty", now(), now() + 600)).result()).get("transId");
        Schedule unknownTrans = schedule(P + "L3", P + "U3");
        unknownTrans.setTransId(P + "none");
        Schedule unknownLock = schedule(P + "none", P + "U3");
        unknownLock.setTransId(transId);
        Schedule good = schedule(P + "L3", P + "U3");
        good.setTransId(transId);

        // The three schedules go in one request in this order: unknown transaction, unknown lock,
        // valid.
        TestServer.Reply reply = TestServer.call("POST", "/transaction/schedule/", ADMIN,
                Arrays.asList(unknownTrans, unknownLock, good));

        // A partly refused batch still answers 200: the result holds the one stored schedule and
        // serviceResult.multiErrors holds one entry per refused schedule in input order, so the
        // first names transId and the second lockId.
        assertEquals(200, reply.resultCode());
        assertEquals(1, ((List<?>) reply.result()).size());
        List<?> errors = (List<?>) ((Map<?, ?>) reply.body.get("serviceResult")).get("multiErrors");
        assertEquals(2, errors.size());
        assertEquals("transId", error(errors.get(0)).get("fieldName"));
        assertEquals("lockId", error(errors.get(1)).get("fieldName"));
        // Only the valid schedule reached the table for this transaction.
        assertEquals(1, TestServer.count("select count(*) from glam_transaction_schedule where transaction_id = ?", transId));
    }

    /** A deleted transaction takes its schedules with it; an unknown one cannot be deleted. */
    @Test
    public void transactionIsDeletedWithItsSchedules() throws Exception {
        TestServer.save(
                ScheduleFixtures.lock(P + "L4", "Vault", 7504L),
                ScheduleFixtures.keyholder(P + "U4", "Kim", "Key"));
        String transId = (String) ((Map<?, ?>) TestServer.call("POST", "/transaction/", ADMIN,
                transaction("gone", now(), now() + 600, schedule(P + "L4", P + "U4"))).result()).get("transId");

        // Deleting by id removes the transaction row and its schedule rows, as the two counts
        // below show.
        TestServer.Reply deleted = TestServer.call("DELETE", "/transaction/" + transId, ADMIN, null);

        assertEquals(200, deleted.resultCode());
        assertEquals(0, TestServer.count("select count(*) from glam_transaction where transaction_id = ?", transId));
        assertEquals(0, TestServer.count("select count(*) from glam_transaction_schedule where transaction_id = ?", transId));
        // A second delete of the same id has nothing to remove and answers 418.
        assertEquals(418, TestServer.call("DELETE", "/transaction/" + transId, ADMIN, null).resultCode());
    }

    /**
     * Takes the first error out of one multiErrors entry in the reply's map form.
     */
    private static Map<?, ?> error(Object multiError) {
        return (Map<?, ?>) ((List<?>) ((Map<?, ?>) multiError).get("errors")).get(0);
    }

    /** A transaction without an end that began before a window is listed for that window. */
    @Test
    public void openEndedTransactionIsListedForALaterWindow() throws Exception {
        // Saved directly as a row rather than through the endpoint, so it can be left without an
        // end date; the description still starts with P for the cleanup.
        GlamTransaction open = new GlamTransaction(P + "T6");
        open.setTransactionDescription(P + "open");
        open.setTransactionDateStart(now() - 3600);
        open.setTransactionIsOwner(true);
        TestServer.save(open);

        // The queried window runs from one to two hours ahead, after the transaction began at now
        // - 3600; with no end set, it still counts as overlapping that window.
        List<?> listed = (List<?>) ((Map<?, ?>) TestServer.call("GET", "/transaction/?transStart=" + (now() + 3600)
                + "&transEnd=" + (now() + 7200) + "&transDesc=" + P + "open", ADMIN, null).result()).get("list");

        assertEquals(1, listed.size());
    }
}
