/*
 * Posts action logs as a daemon user and reads, counts and acknowledges them as an admin user
 * through TestServer.json. Every log posted here has the logging time TIME. That lets storedLog
 * find the one stored row, and lets removeRows delete it after each test, together with the
 * transaction and keyholder rows the tests save. The tests save the keyholder or transaction that
 * a log names before posting it. A log without a type, or one naming an unknown lock, is refused
 * with 406 and leaves nothing stored.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.test.TestServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Restrictions;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /actionlog: the daemons post action logs (checked against the key, lock, keyholder and
 * transaction they name), operators list, count and acknowledge them.
 */
public class GlamActionLogServiceTest {

    private static final String DAEMON = "GlamActionLogServiceTest-daemon";
    private static final String ADMIN = "GlamActionLogServiceTest-admin";
    private static final String KEYHOLDER = "GlamActionLogServiceTest-holder";
    private static final String TRANSACTION = "GlamActionLogServiceTest-trans";
    /** A logging time (2033) no other log of the test database has. */
    private static final int TIME = 2000000000;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(DAEMON, "GLAM_DAEMON");
        TestServer.user(ADMIN, "GLAM_ADMIN");
    }

    @After
    public void removeRows() throws Exception {
        TestServer.sql(TIME, "delete from glam_actionable where time_action_logged = ?");
        TestServer.sql(TRANSACTION, "delete from glam_transaction where transaction_id = ?");
        TestServer.delete(GlamObjholder.class, KEYHOLDER);
    }

    /**
     * Builds the JSON body of a log from its type and TIME; a null type is kept as a null entry.
     */
    private static Map<String, Object> log(String type) {
        Map<String, Object> log = new HashMap<>();
        log.put("actionType", type);
        log.put("timeActionLogged", TIME);
        return log;
    }

    /**
     * Loads the log stored with time TIME, or null when there is none; uniqueResult throws if two
     * rows share that time.
     */
    private static GlamActionable storedLog() throws Exception {
        return TestServer.read(s -> (GlamActionable) s.createCriteria(GlamActionable.class)
                .add(Restrictions.eq("timeActionLogged", TIME)).uniqueResult());
    }

    @Test
    public void postedLogIsListedCountedAndAcknowledged() throws Exception {
        GlamObjholder holder = new GlamObjholder(KEYHOLDER);
        holder.setUsrUsername(KEYHOLDER);
        TestServer.save(holder);
        Map<String, Object> posted = log("PENDING_SCHEDULE");
        posted.put("usrId", KEYHOLDER);
        assertEquals(200, TestServer.json("POST", "/actionlog/", DAEMON, posted).get("resultCode"));
        // A newly posted log starts out unacknowledged.
        assertEquals(ActionableLog.eActionLogState.UNACKNOWLEDGED, storedLog().getActionState());

        // start and end both set to TIME, together with type and usrId, narrow the page to this
        // one log.
        Map<?, ?> page = (Map<?, ?>) TestServer.json("GET", "/actionlog/?start=" + TIME + "&end=" + TIME
                + "&type=PENDING_SCHEDULE&usrId=" + KEYHOLDER, ADMIN, null).get("result");
        assertEquals(1, page.get("totRowCount"));
        Map<?, ?> listed = (Map<?, ?>) ((List<?>) page.get("list")).get(0);
        assertEquals("UNACKNOWLEDGED", listed.get("actionState"));
        // Counting from one second before TIME gives 1, which is the log posted here.
        assertEquals(1, TestServer.json("GET", "/actionlog/count?time=" + (TIME - 1), ADMIN, null).get("result"));

        // The body is a list of maps holding only actionId, taken from the listed log.
        Map<?, ?> acknowledged = TestServer.json("PUT", "/actionlog/acknowledge", ADMIN,
                Collections.singletonList(Collections.singletonMap("actionId", listed.get("actionId"))));
        assertEquals(200, acknowledged.get("resultCode"));
        GlamActionable stored = storedLog();
        assertEquals(ActionableLog.eActionLogState.ACKNOWLEDGED, stored.getActionState());
        // changedBy holds the admin's user id, which carries the test- prefix.
        assertEquals("test-" + ADMIN, stored.getChangedBy());
    }

    @Test
    public void logOfAStoredTransactionIsKept() throws Exception {
        // The transaction row exists before the log names it, and the stored log keeps its id.
        TestServer.save(new GlamTransaction(TRANSACTION));
        Map<String, Object> posted = log("PENDING_SRM");
        posted.put("transactionId", TRANSACTION);
        assertEquals(200, TestServer.json("POST", "/actionlog/", DAEMON, posted).get("resultCode"));
        assertEquals(TRANSACTION, storedLog().getTransactionId());
    }

    /** A log without type or naming an unknown lock, and acknowledging an unknown log. */
    @Test
    public void incompleteAndUnknownLogsAreRefused() throws Exception {
        Map<?, ?> untyped = TestServer.json("POST", "/actionlog/", DAEMON, log(null));
        assertEquals(406, untyped.get("resultCode"));
        // The refusal points at the field named type.
        assertEquals("type", ((Map<?, ?>) ((List<?>) untyped.get("serviceResult")).get(0)).get("fieldName"));

        Map<String, Object> noLock = log("LOCK_UNSAFE");
        noLock.put("accessPointId", "GlamActionLogServiceTest-none");
        assertEquals(406, TestServer.json("POST", "/actionlog/", DAEMON, noLock).get("resultCode"));
        // The refused log was not stored, so no row has time TIME.
        assertEquals(null, storedLog());

        // An actionId that no log has is refused.
        assertEquals(406, TestServer.json("PUT", "/actionlog/acknowledge", ADMIN,
                Collections.singletonList(Collections.singletonMap("actionId", "GlamActionLogServiceTest-none"))).get("resultCode"));
    }
}
