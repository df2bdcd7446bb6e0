/*
 * Tests the SRM resource against the running test server in two roles: an administrator calling
 * /srm over HTTP through json, and srmd calling back through ClientSrmService with an admin
 * session. Helpers save stakeholders, locks and shares directly. queued reads the notification log
 * and deserializes each stored action so a test can see what would be sent, and field reads
 * private fields of those actions by reflection. Every row uses PREFIX, and removeRows runs before
 * and after each test. Most tests follow the same sequence: set up rows, call /srm, check the
 * queued action and the rows, then make the srmd callback and check the rows again.
 */
package com.elranix.glam.service;

import static com.elranix.test.TestServer.json;
import static com.elranix.test.TestServer.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.SrmLockOperation;
import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.api.srm.SrmKey;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamSrmSharedAccessPoint;
import com.elranix.glam.dbo.GlamSrmSharedAccessPointPK;
import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.utils.SrmUtils;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.srm.SrmAction;
import com.elranix.sog.srm.SrmActionAddLock;
import com.elranix.sog.srm.SrmActionAutoDiscover;
import com.elranix.sog.srm.SrmActionConfirm;
import com.elranix.sog.srm.SrmActionDeleteStakeholder;
import com.elranix.sog.srm.SrmActionOwnerLockChange;
import com.elranix.sog.srm.SrmActionTransferKey;
import com.elranix.test.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /srm in the running web service: an administrator adds, lists and deletes SRM stakeholders
 * (other systems that locks are shared with) and shares a lock with one; the calls srmd makes on
 * its own server through the client library (ClientSrmService) confirm or undo what was sent.
 */
public class GlamSrmServiceTest {

    static final String ADMIN = "GlamSrmServiceTest";
    /**
     * Start of every stakeholder name and lock, key and object id the tests create; removeRows
     * matches PREFIX + "%" against them.
     */
    static final String PREFIX = "GlamSrmServiceTest";

    @BeforeClass
    public static void startServer() throws Exception {
        // a stakeholder can only be added once this system knows its own service URL: glam-users.sql gives it
        TestServer.user(ADMIN, "GLAM_ADMIN");
    }

    /** Removes the stakeholders, their users, logs and the locks whose ids or names start with the prefix. */
    static void removeRows(String prefix) throws Exception {
        // Subquery for the ids of stakeholders whose names match. It is reused in most deletes,
        // which therefore have to run before the stakeholder rows themselves are deleted, or it
        // would select nothing.
        String shIds = "(select sh_id from glam_srm_stakeholder where sh_name like ?)";
        // Subquery for the stakeholders' login accounts, skipping ids that start with test-; like
        // shIds it only works while the stakeholder rows still exist.
        String users = "(select sh_user_id from glam_srm_stakeholder where sh_name like ? and sh_user_id not like 'test-%')";
        // Every ? in every statement, including those inside the subqueries and both in the
        // glam_actionable delete, is bound to prefix + "%". Listed order is kept: deletes that use
        // shIds or users come before the stakeholder delete, and transfer history is found through
        // the access point and key history rows before those rows are deleted.
        TestServer.sql(prefix + "%", "delete from glam_srm_sh_notification_log where shnl_sh_id in " + shIds,
                "delete from glam_actionable where stakeholder_id in " + shIds + " or access_point_id like ?",
                "delete from glam_access_point_log where access_point_id like ?",
                "delete from glam_srm_shared_access_point_history where glam_srm_sh_id in " + shIds,
                "delete from glam_srm_shared_access_point where glam_srm_sh_id in " + shIds,
                "delete from glam_his_srm_stakeholder_access_point where glam_srm_sh_id in " + shIds,
                "delete from glam_srm_stakeholder_access_point where glam_srm_sh_id in " + shIds,
                "delete from krf_user_application where usr_id in " + users,
                "delete from krf_user_role where usr_id in " + users,
                "delete from glam_his_systemuser where usr_username like ? and usr_id not like 'test-%'",
                "delete from krf_user where usr_username like ? and usr_id not like 'test-%'",
                "delete from glam_srm_stakeholder where sh_name like ?",
                "delete from glam_srm_transfer_history where entity_his_id in "
                        + "(select his_id from glam_his_access_point where access_point_id like ?)",
                "delete from glam_his_access_point where access_point_id like ?",
                "delete from glam_srm_transfer_history where entity_his_id in "
                        + "(select his_id from glam_his_access_object_key where access_object_id like ?)",
                "delete from glam_his_access_object_key where access_object_id like ?",
                "delete from glam_access_object_key where access_object_id like ?",
                "delete from glam_access_object where access_object_id like ?",
                "delete from glam_access_point where access_point_id like ?");
    }

    /** A stakeholder row as addStakeholder leaves it, with the given status, reached by the given user. */
    static GlamSrmStakeholder stakeholder(String id, IShareLockEnums.eStatus status, String userId) throws Exception {
        // Name and id are the same string and the service URL is fixed. The saved row is
        // confirmed, active, not deleted and needs no authorisation, so tests can share or
        // transfer with it without going through the add flow.
        GlamSrmStakeholder sh = new GlamSrmStakeholder(id, id, "http://127.0.0.1:1/glamservice", Calendar.getInstance().getTime());
        sh.setShShareConfirmStatus(IShareLockEnums.eConfirmation.CONFIRMED);
        sh.setShShareSystemStatus(status);
        sh.setShSharePolicy(IShareLockEnums.eSharePolicy.NO_AUTH_REQ);
        sh.setShIsActive(true);
        sh.setIsDeleted(false);
        // Every test here passes null, so these stakeholders have no login account.
        sh.setShUserId(userId);
        TestServer.save(sh);
        return sh;
    }

    static GlamAccessPoint lock(String id, long rfId, IShareLockEnums.eLockShareStatus shareStatus) throws Exception {
        // The rf id serves as the fixture number and, narrowed to int, as the serial number; the
        // values used here (904171 to 904174) fit in an int.
        GlamAccessPoint lock = ScheduleFixtures.lock(id, id, rfId);
        lock.setAccessPointSerialNo((int) rfId);
        lock.setAccessPointShareStatus(shareStatus);
        TestServer.save(lock);
        return lock;
    }

    /** The lock shared with the stakeholders, confirmed by them. */
    static void shared(String lockId, String... shIds) throws Exception {
        // One CONFIRMED share row per stakeholder id, keyed by stakeholder and lock; nothing is
        // queued for srmd.
        for (String shId : shIds) {
            GlamSrmSharedAccessPoint shared = new GlamSrmSharedAccessPoint(new GlamSrmSharedAccessPointPK(shId, lockId));
            shared.setGlamSrmShareStatus(IShareLockEnums.eShareStatus.CONFIRMED);
            shared.setGlamSrmShareCreatedOn(new java.util.Date());
            TestServer.save(shared);
        }
    }

    /** The actions queued for srmd to send to the stakeholder. */
    static List<Object> queued(String shId) throws Exception {
        // Runs inside a session given by TestServer.read. Each log row's shnlAction bytes are one
        // serialized action, rebuilt with Java serialization. The query has no order by, so tests
        // that take get(0) depend on the stakeholder having a single queued action.
        return TestServer.read(s -> {
            List<Object> actions = new java.util.ArrayList<Object>();
            for (Object log : s.createQuery("from GlamSrmShNotificationLog where glamStakeholder.shId = :id").setString("id", shId).list()) {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(((GlamSrmShNotificationLog) log).getShnlAction()));
                actions.add(in.readObject());
            }
            return actions;
        });
    }

    /** A private field of a queued action (the actions carry no getters: srmd only executes them). */
    static Object field(Object action, String name) throws Exception {
        // getDeclaredField searches only the action's own class, not its superclasses, so the
        // field must be declared on the concrete action type.
        java.lang.reflect.Field f = action.getClass().getDeclaredField(name);
        // Lifts the private access check so f.get can return this action's value.
        f.setAccessible(true);
        return f.get(action);
    }

    /**
     * Runs before as well as after each test, so rows left by an aborted run are gone before the
     * test starts.
     */
    @Before
    @After
    public void remove() throws Exception {
        removeRows(PREFIX);
    }

    /**
     * Request body for adding a stakeholder. shUrl is host and port only. The incoming username is
     * the name lowercased plus -in, e.g. "GlamSrmServiceTest A" becomes "glamsrmservicetest a-in",
     * which the first test logs in with.
     */
    private static Map<String, Object> newStakeholder(String name) {
        Map<String, Object> sh = new HashMap<String, Object>();
        sh.put("shName", name);
        sh.put("shUrl", "127.0.0.1:1");
        sh.put("shThemToUsUsername", name.toLowerCase() + "-in");
        sh.put("shThemToUsPassword", "in-secret");
        sh.put("shUsToThemUsername", "us");
        sh.put("shUsToThemPassword", "out-secret");
        sh.put("shPolicy", "NO_AUTH_REQ");
        return sh;
    }

    /** Our lock GlamSrmServiceTest-lock given to the stakeholder GlamSrmServiceTest-sh. */
    private static SrmLockOperation lockOperation() {
        // No share policy is set; callers add one where they need it.
        SrmLockOperation op = new SrmLockOperation();
        op.setLockId(PREFIX + "-lock");
        op.setStakeholderId(PREFIX + "-sh");
        return op;
    }

    @Test
    public void stakeholderIsAddedWithItsAccountListedAndDeleted() throws Exception {
        // The id is generated by the service and returned as shId in the result.
        Map<?, ?> added = json("POST", "/srm/", ADMIN, newStakeholder(PREFIX + " A"));
        assertEquals(200, added.get("resultCode"));
        String shId = (String) ((Map<?, ?>) result(added)).get("shId");

        GlamSrmStakeholder sh = TestServer.get(GlamSrmStakeholder.class, shId);
        assertEquals("http://127.0.0.1:1/glamservice", sh.getShServiceUrl());
        assertEquals(IShareLockEnums.eConfirmation.UNCONFIRMED, sh.getShShareConfirmStatus());
        // The outgoing password is stored as sent, while the stakeholder stays UNCONFIRMED until
        // it answers.
        assertEquals("out-secret", sh.getShSysToShPwd());
        // srmd is to introduce us to the new stakeholder
        List<Object> actions = queued(shId);
        assertEquals(1, actions.size());
        assertTrue(actions.get(0) instanceof SrmActionAutoDiscover);
        // The queued discovery carries our own description, read by reflection: our service URL
        // and the username the stakeholder is to use towards us, the shThemToUsUsername just sent.
        Stakeholder us = (Stakeholder) field(actions.get(0), "stakeholder");
        assertEquals("http://127.0.0.1:8080/glamservice", us.getShUrl());
        assertEquals("glamsrmservicetest a-in", us.getShUsToThemUsername());
        // the stakeholder logs in to /srmtosrm with the account made for it
        assertEquals(200, TestServer.call("GET", "/srmtosrm/ping", null, null,
                GlamSystemUserServiceTest.basic("glamsrmservicetest a-in", "in-secret")).status);

        // The name filter is a LIKE pattern: the first ten characters of PREFIX, "GlamSrmSer",
        // then %25, the URL-encoded %.
        Map<?, ?> listed = result(json("GET", "/srm/?name=" + PREFIX.substring(0, 10) + "%25", ADMIN, null));
        Map<?, ?> first = (Map<?, ?>) ((List<?>) listed.get("list")).get(0);
        assertEquals(shId, first.get("shId"));
        assertEquals("glamsrmservicetest a-in", first.get("shThemToUsUsername"));

        // not yet online: deleted at once, with its account
        Map<?, ?> deleted = json("DELETE", "/srm/" + shId, ADMIN, null);
        assertEquals(200, deleted.get("resultCode"));
        assertNull(TestServer.get(GlamSrmStakeholder.class, shId));
        // The account id comes from the row read before the delete.
        assertNull(TestServer.get(com.elranix.krest.manager.dbo.KrfUser.class, sh.getShUserId()));
    }

    @Test
    public void duplicateNamesAndNonAdministratorsAreRefused() throws Exception {
        // The first add is not checked; only the second, with the same name but a different
        // incoming username, must fail.
        json("POST", "/srm/", ADMIN, newStakeholder(PREFIX + " B"));
        Map<String, Object> again = newStakeholder(PREFIX + " B");
        again.put("shThemToUsUsername", "glamsrmservicetest other");
        Map<?, ?> duplicate = json("POST", "/srm/", ADMIN, again);
        assertEquals(406, duplicate.get("resultCode"));
        // For this refusal serviceResult is itself a list of field errors, and the first names
        // shName.
        assertEquals("shName", ((Map<?, ?>) ((List<?>) duplicate.get("serviceResult")).get(0)).get("fieldName"));

        TestServer.user(PREFIX + "-supervisor", "GLAM_SUPERVISOR");
        // A supervisor gets HTTP 403 rather than a validation resultCode.
        assertEquals(403, TestServer.call("POST", "/srm/", PREFIX + "-supervisor", newStakeholder(PREFIX + " C")).status);
    }

    @Test
    public void sharedLockIsQueuedThenConfirmedOrDroppedBySrmd() throws Exception {
        // Saved ONLINE and confirmed, so a share can be queued at once.
        stakeholder(PREFIX + "-sh", IShareLockEnums.eStatus.ONLINE, null);
        lock(PREFIX + "-lock", 904171L, IShareLockEnums.eLockShareStatus.NONE);
        SrmLockOperation op = lockOperation();
        op.setSharePolicy(IShareLockEnums.eSharePolicy.NO_AUTH_REQ);

        // The share takes a list of operations; only the top-level resultCode is checked.
        assertEquals(200, json("POST", "/srm/share", ADMIN, Collections.singletonList(op)).get("resultCode"));
        GlamSrmSharedAccessPointPK pk = new GlamSrmSharedAccessPointPK(PREFIX + "-sh", PREFIX + "-lock");
        // Until srmd confirms, the share row is PENDING_ADDITION while the lock itself is already
        // SHARED_TO.
        assertEquals(IShareLockEnums.eShareStatus.PENDING_ADDITION, TestServer.get(GlamSrmSharedAccessPoint.class, pk).getGlamSrmShareStatus());
        assertEquals(IShareLockEnums.eLockShareStatus.SHARED_TO, TestServer.get(GlamAccessPoint.class, PREFIX + "-lock").getAccessPointShareStatus());
        SrmActionAddLock action = (SrmActionAddLock) queued(PREFIX + "-sh").get(0);
        assertEquals(PREFIX + "-lock", ((com.elranix.glam.api.daemon.DLock) field(action, "lock")).getLockId());
        // The add-lock action is queued with three retries; owner changes use RETRY_FOREVER, as
        // queuedActionsArePagedByStakeholder shows.
        assertEquals(3, action.getRetryCount());

        // srmd, once the stakeholder took the lock
        ClientSrmService srmd = new ClientSrmService(TestServer.session(ADMIN, "GLAM_ADMIN"));
        assertTrue(srmd.confirmLockShare(op));
        assertEquals(IShareLockEnums.eShareStatus.CONFIRMED, TestServer.get(GlamSrmSharedAccessPoint.class, pk).getGlamSrmShareStatus());

        // srmd, when the retries ran out
        assertTrue(srmd.failedLockShare(op));
        assertNull(TestServer.get(GlamSrmSharedAccessPoint.class, pk));
        assertEquals(IShareLockEnums.eLockShareStatus.NONE, TestServer.get(GlamAccessPoint.class, PREFIX + "-lock").getAccessPointShareStatus());
    }

    @Test
    public void sharedLockIsWithdrawnOnceTheStakeholderRemovedIt() throws Exception {
        stakeholder(PREFIX + "-sh", IShareLockEnums.eStatus.ONLINE, null);
        lock(PREFIX + "-lock", 904172L, IShareLockEnums.eLockShareStatus.NONE);
        SrmLockOperation op = lockOperation();
        json("POST", "/srm/share", ADMIN, Collections.singletonList(op));
        // Drops the add-lock action queued by the share, so queued(...).get(0) below is the delete
        // action.
        TestServer.sql(PREFIX + "-sh", "delete from glam_srm_sh_notification_log where shnl_sh_id = ?");

        // Withdrawal keeps the share row, as PENDING_REMOVAL, until srmd confirms.
        assertEquals(200, json("DELETE", "/srm/share", ADMIN, Collections.singletonList(op)).get("resultCode"));
        GlamSrmSharedAccessPointPK pk = new GlamSrmSharedAccessPointPK(PREFIX + "-sh", PREFIX + "-lock");
        assertEquals(IShareLockEnums.eShareStatus.PENDING_REMOVAL, TestServer.get(GlamSrmSharedAccessPoint.class, pk).getGlamSrmShareStatus());
        assertTrue(queued(PREFIX + "-sh").get(0) instanceof com.elranix.sog.srm.SrmActionDeleteLock);

        // srmd, once the stakeholder removed the lock
        assertTrue(new ClientSrmService(TestServer.session(ADMIN, "GLAM_ADMIN")).confirmDeleteShareLock(op));
        assertNull(TestServer.get(GlamSrmSharedAccessPoint.class, pk));
        assertEquals(IShareLockEnums.eLockShareStatus.NONE, TestServer.get(GlamAccessPoint.class, PREFIX + "-lock").getAccessPointShareStatus());
    }

    @Test
    public void lockTransferIsQueuedAndRolledBackBySrmd() throws Exception {
        stakeholder(PREFIX + "-sh", IShareLockEnums.eStatus.ONLINE, null);
        lock(PREFIX + "-lock", 904173L, IShareLockEnums.eLockShareStatus.NONE);
        // A lock another system shares with us, kept for the refused transfer at the end.
        lock(PREFIX + "-theirs", 904174L, IShareLockEnums.eLockShareStatus.SHARED_BY);
        SrmLockOperation op = lockOperation();

        assertEquals(200, json("POST", "/srm/transfer", ADMIN, Collections.singletonList(op)).get("resultCode"));
        // A transfer flags our lock deleted at once; the rollback below clears the flag.
        assertEquals(Boolean.TRUE, TestServer.get(GlamAccessPoint.class, PREFIX + "-lock").getIsDeleted());
        assertTrue(queued(PREFIX + "-sh").get(0) instanceof com.elranix.sog.srm.SrmActionTransferLock);

        // srmd, when the stakeholder could not take it
        assertTrue(new ClientSrmService(TestServer.session(ADMIN, "GLAM_ADMIN")).transferLockRollback(PREFIX + "-lock"));
        assertEquals(Boolean.FALSE, TestServer.get(GlamAccessPoint.class, PREFIX + "-lock").getIsDeleted());

        // only our own locks can be given away
        op.setLockId(PREFIX + "-theirs");
        Map<?, ?> refused = json("POST", "/srm/transfer", ADMIN, Collections.singletonList(op));
        assertEquals(406, refused.get("resultCode"));
    }

    @Test
    public void keyTransferIsRolledBackOrCompletedBySrmd() throws Exception {
        stakeholder(PREFIX + "-sh", IShareLockEnums.eStatus.ONLINE, null);
        // The key is saved without a keyholder.
        TestServer.save(ScheduleFixtures.key(PREFIX + "-key", 904175, null));
        // The key transfer body is a plain map with keyId and stakeholderId, not an
        // SrmLockOperation.
        Map<String, Object> transfer = new HashMap<String, Object>();
        transfer.put("keyId", PREFIX + "-key");
        transfer.put("stakeholderId", PREFIX + "-sh");
        ClientSrmService srmd = new ClientSrmService(TestServer.session(ADMIN, "GLAM_ADMIN"));

        assertEquals(200, json("POST", "/srm/transfer/key", ADMIN, transfer).get("resultCode"));
        assertEquals(Boolean.TRUE, TestServer.get(GlamAccessObjectKey.class, PREFIX + "-key").getIsDeleted());
        assertTrue(queued(PREFIX + "-sh").get(0) instanceof com.elranix.sog.srm.SrmActionTransferKey);

        // the stakeholder could not take it: the key is ours again
        assertTrue(srmd.transferKeyRollback(PREFIX + "-key"));
        assertEquals(Boolean.FALSE, TestServer.get(GlamAccessObjectKey.class, PREFIX + "-key").getIsDeleted());

        // the stakeholder took it: the key is gone from here
        json("POST", "/srm/transfer/key", ADMIN, transfer);
        assertTrue(srmd.transferKeySuccess(PREFIX + "-key"));
        assertNull(TestServer.get(GlamAccessObjectKey.class, PREFIX + "-key"));

        transfer.put("keyId", PREFIX + "-nokey");
        // An unknown key gives 400, unlike the 406 of the refused lock transfer.
        assertEquals(400, json("POST", "/srm/transfer/key", ADMIN, transfer).get("resultCode"));
    }

    @Test
    public void onlineStakeholderIsDeletedOnceSrmdConfirms() throws Exception {
        stakeholder(PREFIX + "-online", IShareLockEnums.eStatus.ONLINE, null);

        // An ONLINE stakeholder is not deleted at once: its row is kept as PENDING_DELETION and a
        // delete action is queued for srmd.
        assertEquals(200, json("DELETE", "/srm/" + PREFIX + "-online", ADMIN, null).get("resultCode"));
        assertEquals(IShareLockEnums.eConfirmation.PENDING_DELETION,
                TestServer.get(GlamSrmStakeholder.class, PREFIX + "-online").getShShareConfirmStatus());
        assertTrue(queued(PREFIX + "-online").get(0) instanceof SrmActionDeleteStakeholder);

        // The queued action is dropped before srmd's confirmation, so only the stakeholder row is
        // left for it to delete.
        TestServer.sql(PREFIX + "-online", "delete from glam_srm_sh_notification_log where shnl_sh_id = ?");
        assertTrue(new ClientSrmService(TestServer.session(ADMIN, "GLAM_ADMIN")).confirmDeleteStakeholder(PREFIX + "-online"));
        assertNull(TestServer.get(GlamSrmStakeholder.class, PREFIX + "-online"));
    }

    @Test
    public void queuedActionsArePagedByStakeholder() throws Exception {
        // Two stakeholders show that the listing filters by stakeholder: three actions go to sh,
        // one to other.
        GlamSrmStakeholder sh = stakeholder(PREFIX + "-sh", IShareLockEnums.eStatus.ONLINE, null);
        GlamSrmStakeholder other = stakeholder(PREFIX + "-other", IShareLockEnums.eStatus.ONLINE, null);
        SrmKey key = new SrmKey();
        key.setKeyId(PREFIX + "-key");
        SrmActionTransferKey transfer = new SrmActionTransferKey();
        transfer.setKey(key);
        DLock lock = new DLock();
        lock.setLockId(PREFIX + "-lock");
        SrmActionOwnerLockChange change = new SrmActionOwnerLockChange();
        change.setLock(lock);
        List<SrmAction> actions = Arrays.<SrmAction>asList(transfer, change, new SrmActionAddLock(), new SrmActionAddLock());
        for (int i = 0; i < actions.size(); i++) {
            // i < 3 gives the first three actions (transfer, owner change, first add) to sh and
            // the last to other.
            GlamSrmShNotificationLog log = SrmUtils.create(actions.get(i), i < 3 ? sh : other);
            log.setShnlId(UUID.randomUUID().toString());
            // Creation times are one second apart, 1500000000000 ms plus i * 1000; the test
            // expects the earliest first, so the transfer leads and the owner change follows.
            log.setShnlDateCreated(new java.util.Date(1500000000000L + i * 1000L));
            TestServer.save(log);
        }

        // limit=2 returns two rows while totRowCount still counts all three of sh's actions.
        Map<?, ?> page = result(json("GET", "/srm/logs/" + PREFIX + "-sh?limit=2", ADMIN, null));
        assertEquals(3, page.get("totRowCount"));
        List<?> list = (List<?>) page.get("list");
        assertEquals(2, list.size());
        Map<?, ?> first = (Map<?, ?>) list.get(0), second = (Map<?, ?>) list.get(1);
        // Each entry names its action class in type and carries its payload under key or lock.
        assertEquals("SrmActionTransferKey", first.get("type"));
        assertEquals(PREFIX + "-key", ((Map<?, ?>) first.get("key")).get("keyId"));
        assertEquals(3, first.get("retryCount"));
        assertEquals("SrmActionOwnerLockChange", second.get("type"));
        assertEquals(PREFIX + "-lock", ((Map<?, ?>) second.get("lock")).get("lockId"));
        // Owner changes are queued with RETRY_FOREVER, key transfers with three retries.
        assertEquals(SrmAction.RETRY_FOREVER, second.get("retryCount"));
    }

    @Test
    public void queuedBytesOfAnotherClassAreNotRead() throws Exception {
        GlamSrmStakeholder sh = stakeholder(PREFIX + "-sh", IShareLockEnums.eStatus.ONLINE, null);
        // This row holds a real add-lock action.
        GlamSrmShNotificationLog action = SrmUtils.create(new SrmActionAddLock(), sh);
        action.setShnlId(UUID.randomUUID().toString());
        // a Serializable class that no queued action holds
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Serializes a share key; these bytes replace the second row's action, so that row holds a
        // class that is not an action.
        new java.io.ObjectOutputStream(bytes).writeObject(new GlamSrmSharedAccessPointPK(PREFIX + "-sh", PREFIX + "-lock"));
        GlamSrmShNotificationLog other = SrmUtils.create(new SrmActionAddLock(), sh);
        other.setShnlId(UUID.randomUUID().toString());
        other.setShnlAction(bytes.toByteArray());
        TestServer.save(action, other);

        // The listing returns only the row holding an action; the other row is left out rather
        // than failing the request.
        List<?> list = (List<?>) ((Map<?, ?>) result(json("GET", "/srm/logs/" + PREFIX + "-sh", ADMIN, null))).get("list");
        assertEquals(1, list.size());
        assertEquals("SrmActionAddLock", ((Map<?, ?>) list.get(0)).get("type"));
    }

    @Test
    public void autoConfirmStoresTheCredentialsAndQueuesOurConfirmation() throws Exception {
        // OFFLINE, as a stakeholder that has not yet answered our discovery.
        stakeholder(PREFIX + "-new", IShareLockEnums.eStatus.OFFLINE, null);
        Stakeholder them = new Stakeholder();
        them.setShId(PREFIX + "-new");
        them.setShThemToUsUsername("their-login");
        them.setShThemToUsPassword("their-secret");

        // srmd passes the credentials the stakeholder sent for us; they are stored as our outgoing
        // username and password.
        assertTrue(new ClientSrmService(TestServer.session(ADMIN, "GLAM_ADMIN")).autoConfirmStakeholder(them));
        GlamSrmStakeholder sh = TestServer.get(GlamSrmStakeholder.class, PREFIX + "-new");
        assertEquals("their-login", sh.getShSysToShUsername());
        assertEquals("their-secret", sh.getShSysToShPwd());
        Object confirm = queued(PREFIX + "-new").get(0);
        assertTrue(confirm instanceof SrmActionConfirm);
        Stakeholder confirmation = (Stakeholder) field(confirm, "stakeholder");
        // The queued confirmation names our system by its unique name from
        // ScheduleFixtures.systemDetails; the not-null check keeps the test from passing when both
        // are null.
        assertEquals(ScheduleFixtures.systemDetails().getSystemUniqueName(), confirmation.getShUniqueId());
        assertNotNull(confirmation.getShUniqueId());
    }
}
