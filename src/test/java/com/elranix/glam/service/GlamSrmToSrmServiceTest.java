/*
 * Drives the /srmtosrm service as a peer stakeholder system would: each call goes through
 * ClientSrmService on a session for the PEER user, and its effect is checked by reading rows back
 * through TestServer. The stakeholder rows are created by GlamSrmServiceTest helpers, which also
 * make locks and shares and read what was queued for each stakeholder. Only SH is created with
 * peerUserId, so the peer's calls are answered as SH, while a second stakeholder is created with
 * null instead. Every id starts with PREFIX, so remove(), run both before and after each test, can
 * clear leftovers with LIKE patterns.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.api.srm.SrmKey;
import com.elranix.glam.api.srm.SrmLog;
import com.elranix.glam.api.srm.SrmSchedule;
import com.elranix.glam.api.srm.SrmTransaction;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessPoint;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessPointPK;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.dbo.GlamTransactionSchedulePK;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.srm.SrmActionLogEvent;
import com.elranix.sog.srm.SrmActionOwnerLockChange;
import com.elranix.test.TestServer;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /srmtosrm in the running web service, called as another system (a stakeholder) calls it:
 * through the client library (ClientSrmService, as srmd sends its actions) on a session logged
 * in with the account this system keeps for that stakeholder.
 */
public class GlamSrmToSrmServiceTest {

    /**
     * Every row id in this class starts with this value, so the LIKE 'GlamSrmToSrmServiceTest%'
     * deletes in remove() reach all of them.
     */
    private static final String PREFIX = "GlamSrmToSrmServiceTest";
    private static final String PEER = PREFIX + "-peer";
    private static final String SH = PREFIX + "-sh";
    private static final String LOCK = PREFIX + "-lock";

    /**
     * Set once per class and passed to GlamSrmServiceTest.stakeholder, so the stakeholder SH is
     * the one tied to the peer's login.
     */
    private static String peerUserId;

    @BeforeClass
    public static void startServer() throws Exception {
        // no glam role: the program gives stakeholder accounts GLAM_SRM_CLIENT itself, and /srmtosrm checks none
        peerUserId = TestServer.user(PEER);
    }

    /**
     * Runs on both sides of each test, so a test that fails halfway cannot leave rows that break
     * the next one.
     */
    @Before
    @After
    public void remove() throws Exception {
        // The first argument is bound to the ? of each statement in turn. History and schedule
        // rows are deleted before the transactions they refer to.
        TestServer.sql(PREFIX + "%", "delete from glam_his_transaction_schedule where transaction_id like ?",
                "delete from glam_transaction_schedule where transaction_id like ?",
                "delete from glam_his_transaction where transaction_id like ?",
                "delete from glam_transaction where transaction_id like ?",
                "delete from glam_srm_stakeholder_objholder where glam_objholder_user_id like ?",
                "delete from glam_actionable where usr_id like ?");
        // Matches object holder ids ending in -oh, such as PREFIX + "-oh" from the schedule test,
        // in both the object holder table and krf_user.
        TestServer.sql(PREFIX + "%-oh", "delete from glam_objholder where user_id like ?", "delete from krf_user where usr_id like ?");
        GlamSrmServiceTest.removeRows(PREFIX);
    }

    /**
     * A new client on a fresh PEER session for each call, so every request is authenticated as the
     * stakeholder's account.
     */
    private static ClientSrmService asPeer() throws Exception {
        return new ClientSrmService(TestServer.session(PEER));
    }

    /**
     * Builds a new DLock on each call, so a test can change one copy (a state, a replacement
     * serial) and still get the unchanged values from the next call. LOCK becomes the
     * GlamAccessPoint id that the server stores.
     */
    private static DLock theirLock() {
        DLock lock = new DLock();
        lock.setLockId(LOCK);
        lock.setLockDescription("their gate");
        lock.setLockTagId(904181L);
        lock.setLockSerialNo(904181);
        lock.setType(0);
        lock.setLockState(Lock.eLockState.CLOSED);
        lock.setLockCommissionState(Lock.eLockCommissionState.COMMISSIONED);
        return lock;
    }

    @Test
    public void pingTellsTheCallerWhetherItIsAnActiveStakeholder() throws Exception {
        // No stakeholder row is tied to the peer yet, so the ping reports it as not active.
        assertFalse(asPeer().srmActive());

        GlamSrmStakeholder sh = GlamSrmServiceTest.stakeholder(SH, IShareLockEnums.eStatus.ONLINE, peerUserId);
        assertTrue(asPeer().srmActive());

        // The same row made inactive turns the answer back to false, so srmActive depends on the
        // active flag and not only on the row existing.
        sh.setShIsActive(false);
        TestServer.update(sh);
        assertFalse(asPeer().srmActive());
    }

    @Test
    public void stakeholderSharesALockChangesItAndTakesItBack() throws Exception {
        GlamSrmServiceTest.stakeholder(SH, IShareLockEnums.eStatus.ONLINE, peerUserId);

        // Sharing stores a local copy of the peer's lock marked SHARED_BY, plus a link row keyed
        // by (SH, LOCK).
        assertTrue(asPeer().addShareLock(theirLock()));
        GlamAccessPoint copy = TestServer.get(GlamAccessPoint.class, LOCK);
        assertEquals("their gate", copy.getAccessPointDescription());
        assertEquals(IShareLockEnums.eLockShareStatus.SHARED_BY, copy.getAccessPointShareStatus());
        // The link key is (stakeholder id, lock id), in that order.
        GlamSrmStakeholderAccessPointPK pk = new GlamSrmStakeholderAccessPointPK(SH, LOCK);
        assertNotNull(TestServer.get(GlamSrmStakeholderAccessPoint.class, pk));
        // the administrators are told about the new lock
        assertEquals("SHARED_LOCK", TestServer.value("select action_type from glam_actionable where stakeholder_id = ?", SH));

        // the owner renamed it
        DLock renamed = theirLock();
        renamed.setLockDescription("their north gate");
        assertTrue(asPeer().lockDetailsUpdated(renamed));
        assertEquals("their north gate", TestServer.get(GlamAccessPoint.class, LOCK).getAccessPointDescription());

        // the owner replaced the lock (new serial), then its latch (new RF id)
        DLock replaced = theirLock();
        // replaceLock takes the replacement serial 904182 as the lock's new serial number.
        replaced.setReplacementSerialNo(904182);
        assertTrue(asPeer().replaceLock(replaced));
        assertEquals(904182, TestServer.get(GlamAccessPoint.class, LOCK).getAccessPointSerialNo());
        // The same DLock, still carrying the new serial, now also carries a replacement RF id;
        // replaceLatch stores 904183 as the RF id.
        replaced.setReplacementRfId(904183L);
        assertTrue(asPeer().replaceLatch(replaced));
        assertEquals(904183L, TestServer.get(GlamAccessPoint.class, LOCK).getAccessPointRfId());

        // Removal keeps the access point row and sets isDeleted to TRUE, but it deletes the link
        // row.
        assertTrue(asPeer().deleteShareLock(LOCK));
        assertEquals(Boolean.TRUE, TestServer.get(GlamAccessPoint.class, LOCK).getIsDeleted());
        assertNull(TestServer.get(GlamSrmStakeholderAccessPoint.class, pk));
    }

    @Test
    public void lockSharedByAStakeholderIsTransferredToUs() throws Exception {
        GlamSrmServiceTest.stakeholder(SH, IShareLockEnums.eStatus.ONLINE, peerUserId);
        assertTrue(asPeer().addShareLock(theirLock()));

        // After the transfer the lock counts as ours: share status NONE and no link to the
        // stakeholder.
        assertTrue(asPeer().transferLock(theirLock()));
        GlamAccessPoint ours = TestServer.get(GlamAccessPoint.class, LOCK);
        assertEquals(IShareLockEnums.eLockShareStatus.NONE, ours.getAccessPointShareStatus());
        assertNull(TestServer.get(GlamSrmStakeholderAccessPoint.class, new GlamSrmStakeholderAccessPointPK(SH, LOCK)));
    }

    @Test
    public void eventOnOurSharedLockIsPassedOnToTheOtherStakeholders() throws Exception {
        GlamSrmServiceTest.stakeholder(SH, IShareLockEnums.eStatus.ONLINE, peerUserId);
        // A second stakeholder with no user account, which can receive relayed actions but cannot
        // be the caller.
        GlamSrmServiceTest.stakeholder(SH + "2", IShareLockEnums.eStatus.ONLINE, null);
        // A lock we own, shared out (SHARED_TO) to both SH and SH + "2".
        GlamSrmServiceTest.lock(LOCK, 904184L, IShareLockEnums.eLockShareStatus.SHARED_TO);
        GlamSrmServiceTest.shared(LOCK, SH, SH + "2");
        SrmLog event = new SrmLog();
        event.setLockId(LOCK);
        event.setLockRfId(904184L);
        event.setEvtType(1);
        event.setEvtTime(1700000000);

        // The sender SH gets nothing queued back; SH + "2" gets exactly one SrmActionLogEvent
        // whose log field carries this event.
        assertTrue(asPeer().logEvent(event));
        assertTrue(GlamSrmServiceTest.queued(SH).isEmpty());
        List<Object> relayed = GlamSrmServiceTest.queued(SH + "2");
        assertEquals(1, relayed.size());
        assertTrue(relayed.get(0) instanceof SrmActionLogEvent);
        assertEquals(LOCK, ((SrmLog) GlamSrmServiceTest.field(relayed.get(0), "log")).getLockId());
    }

    @Test
    public void lockStatusFromTheOwnerIsKeptWhenNewer() throws Exception {
        GlamSrmServiceTest.stakeholder(SH, IShareLockEnums.eStatus.ONLINE, peerUserId);
        assertTrue(asPeer().addShareLock(theirLock()));

        DLock opened = theirLock();
        opened.setLockState(Lock.eLockState.OPEN);
        // The change time is compared with the stored one. Here 1700000100 is the first time
        // stored, so OPEN is kept.
        opened.setLastStatusChange(1700000100);
        assertTrue(asPeer().ownerLockChanged(opened));
        assertEquals(Lock.eLockState.OPEN, TestServer.get(GlamAccessPoint.class, LOCK).getAccessPointStatus());

        // an older change does not undo a newer one
        DLock older = theirLock();
        older.setLockState(Lock.eLockState.CLOSED);
        // 1700000050 is earlier than the stored 1700000100, so the CLOSED state is ignored and
        // both the status and the time stay as they were.
        older.setLastStatusChange(1700000050);
        assertTrue(asPeer().ownerLockChanged(older));
        GlamAccessPoint copy = TestServer.get(GlamAccessPoint.class, LOCK);
        assertEquals(Lock.eLockState.OPEN, copy.getAccessPointStatus());
        assertEquals(Integer.valueOf(1700000100), copy.getAccessPointLastStatusChange());
    }

    @Test
    public void statusOfOurLockFromAStakeholderIsPassedOnToAllItIsSharedWith() throws Exception {
        GlamSrmServiceTest.stakeholder(SH, IShareLockEnums.eStatus.ONLINE, peerUserId);
        GlamSrmServiceTest.stakeholder(SH + "2", IShareLockEnums.eStatus.ONLINE, null);
        GlamSrmServiceTest.lock(LOCK, 904185L, IShareLockEnums.eLockShareStatus.SHARED_TO);
        GlamSrmServiceTest.shared(LOCK, SH, SH + "2");
        DLock opened = theirLock();
        opened.setLockState(Lock.eLockState.OPEN);
        opened.setLastStatusChange(1700000100);

        // A status report on our own lock updates the stored state. Then, unlike logEvent, an
        // SrmActionOwnerLockChange is queued first for every stakeholder the lock is shared with,
        // including the caller SH.
        assertTrue(asPeer().nonOwnerLockChanged(opened));
        assertEquals(Lock.eLockState.OPEN, TestServer.get(GlamAccessPoint.class, LOCK).getAccessPointStatus());
        for (String shId : new String[] { SH, SH + "2" }) {
            assertTrue(GlamSrmServiceTest.queued(shId).get(0) instanceof SrmActionOwnerLockChange);
        }
    }

    @Test
    public void keyTransferredByAStakeholderBecomesOurs() throws Exception {
        GlamSrmServiceTest.stakeholder(SH, IShareLockEnums.eStatus.ONLINE, peerUserId);
        SrmKey key = new SrmKey();
        key.setKeyId(PREFIX + "-key");
        key.setKeySerialNo(904186);
        key.setKeyBoxNo("B-417");

        // The key is stored under its keyId, with its serial and box number.
        assertTrue(asPeer().transferKey(key));
        GlamAccessObjectKey ours = TestServer.get(GlamAccessObjectKey.class, PREFIX + "-key");
        assertEquals(Integer.valueOf(904186), ours.getAccessObjSerialNo());
        assertEquals("B-417", ours.getKeyBoxNo());
    }

    @Test
    public void scheduleOnOurLockAwaitsApprovalThenIsConfirmedChangedAndDeleted() throws Exception {
        GlamSrmStakeholder sh = GlamSrmServiceTest.stakeholder(SH, IShareLockEnums.eStatus.ONLINE, peerUserId);
        // AUTH_REQ makes an incoming schedule wait for approval. The system unique id must match
        // the one the transaction names below.
        sh.setShSharePolicy(IShareLockEnums.eSharePolicy.AUTH_REQ);
        sh.setShSystemUniqueId(PREFIX + "-system");
        TestServer.update(sh);
        GlamSrmServiceTest.lock(LOCK, 904187L, IShareLockEnums.eLockShareStatus.SHARED_TO);
        GlamSrmServiceTest.shared(LOCK, SH);

        SrmSchedule sched = new SrmSchedule();
        sched.setTransId(PREFIX + "-t1");
        sched.setLockId(LOCK);
        sched.setObjHolderId(PREFIX + "-oh");
        sched.setObjHolderFirstName("Their");
        sched.setObjHolderLastName("Technician");
        sched.setScheduleOperation(IShareLockEnums.eScheduleOperation.ACCESS);
        SrmTransaction trans = new SrmTransaction();
        trans.setTransId(PREFIX + "-t1");
        // the sending system names itself by its unique id
        trans.setShUniqueId(PREFIX + "-system");
        trans.setTranStart(new java.util.Date(1700000000000L));
        trans.setTransEnd(new java.util.Date(1700003600000L));
        trans.setSchedules(Collections.singletonList(sched));

        // their technician is to open our lock: the share asks for our approval
        assertTrue(asPeer().ownerShareTransaction(trans));
        // Schedule key order: lock id, object holder id, transaction id.
        GlamTransactionSchedulePK pk = new GlamTransactionSchedulePK(LOCK, PREFIX + "-oh", PREFIX + "-t1");
        GlamTransactionSchedule stored = TestServer.get(GlamTransactionSchedule.class, pk);
        assertEquals(IShareLockEnums.eScheduleConfirmation.PENDING, stored.getSrmScheduleConfirmationStatus());
        assertEquals(SH, stored.getSrmShId());
        // A transaction received from a stakeholder is stored as not owned by us.
        assertEquals(Boolean.FALSE, TestServer.get(GlamTransaction.class, PREFIX + "-t1").getTransactionIsOwner());

        // sched is the object inside trans, so changing it here changes what is sent with trans on
        // the next call.
        sched.setScheduleConfirmation(IShareLockEnums.eScheduleConfirmation.APPROVED);
        assertTrue(asPeer().confirmSchedule(trans));
        assertEquals(IShareLockEnums.eScheduleConfirmation.APPROVED,
                TestServer.get(GlamTransactionSchedule.class, pk).getSrmScheduleConfirmationStatus());

        sched.setScheduleOperation(IShareLockEnums.eScheduleOperation.ACCESS_COMMISSION);
        assertTrue(asPeer().updateSchedule(trans));
        assertEquals(IShareLockEnums.eScheduleOperation.ACCESS_COMMISSION,
                TestServer.get(GlamTransactionSchedule.class, pk).getTransactionOperation());

        assertTrue(asPeer().deleteSchedule(trans));
        assertNull(TestServer.get(GlamTransactionSchedule.class, pk));
    }

    @Test
    public void relayedTransactionIsTakenOnlyAsTheCallingStakeholder() throws Exception {
        // The two stakeholders get different system unique ids, so the caller can name either one.
        GlamSrmStakeholder sh = GlamSrmServiceTest.stakeholder(SH, IShareLockEnums.eStatus.ONLINE, peerUserId);
        sh.setShSystemUniqueId(PREFIX + "-system");
        TestServer.update(sh);
        GlamSrmStakeholder other = GlamSrmServiceTest.stakeholder(SH + "2", IShareLockEnums.eStatus.ONLINE, null);
        other.setShSystemUniqueId(PREFIX + "-other");
        TestServer.update(other);
        SrmTransaction trans = new SrmTransaction();
        trans.setTransId(PREFIX + "-t2");

        // the peer names another stakeholder
        trans.setShUniqueId(PREFIX + "-other");
        // Calls the endpoint directly to read its result code. Naming another stakeholder's id
        // gives 406 and stores no transaction.
        assertEquals(406, TestServer.call("POST", "/srmtosrm/share/relay/transaction/", PEER, trans).resultCode());
        assertNull(TestServer.get(GlamTransaction.class, PREFIX + "-t2"));

        trans.setShUniqueId(PREFIX + "-system");
        // With the caller's own unique id, the transaction is stored with SH as its owner.
        TestServer.call("POST", "/srmtosrm/share/relay/transaction/", PEER, trans);
        assertEquals(SH, TestServer.get(GlamTransaction.class, PREFIX + "-t2").getTransactionIdOwner());
    }

    @Test
    public void stakeholderLeavingDropsItsSharesAndGoesOffline() throws Exception {
        GlamSrmServiceTest.stakeholder(SH, IShareLockEnums.eStatus.ONLINE, peerUserId);
        assertTrue(asPeer().addShareLock(theirLock()));

        // Leaving resets the stakeholder to UNCONFIRMED and OFFLINE, soft-deletes the lock it
        // shared, and removes the link row.
        assertTrue(asPeer().deleteStakeholder());
        GlamSrmStakeholder sh = TestServer.get(GlamSrmStakeholder.class, SH);
        assertEquals(IShareLockEnums.eConfirmation.UNCONFIRMED, sh.getShShareConfirmStatus());
        assertEquals(IShareLockEnums.eStatus.OFFLINE, sh.getShShareSystemStatus());
        assertEquals(Boolean.TRUE, TestServer.get(GlamAccessPoint.class, LOCK).getIsDeleted());
        assertNull(TestServer.get(GlamSrmStakeholderAccessPoint.class, new GlamSrmStakeholderAccessPointPK(SH, LOCK)));
    }
}
