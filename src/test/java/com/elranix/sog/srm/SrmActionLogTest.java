/*
 * Builds SRM actions, wraps each one in a stakeholder notification log with SrmUtils.create, and
 * reads the action bytes back with readBack. The tests check that the deserialized object keeps
 * its class and that the retry count is set on both the log and the action. Sharing a lock expects
 * 3, while the transaction-for-owner and auto-discover actions expect RETRY_FOREVER.
 */
package com.elranix.sog.srm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.api.srm.SrmSchedule;
import com.elranix.glam.api.srm.SrmTransaction;
import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.utils.SrmUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Collections;

import org.junit.Test;

/**
 * SRM actions travel from the server to srmd as Java-serialized bytes in a stakeholder
 * notification log (SrmUtils.create); srmd reads them back with an ObjectInputStream.
 */
public class SrmActionLogTest {

    /**
     * Reads one object from the log's action bytes and closes the stream in finally, even when
     * reading fails.
     */
    private static Object readBack(GlamSrmShNotificationLog log) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(log.getShnlAction()));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    @Test
    public void lockShareIsLoggedForTheStakeholderWithItsRetryCount() throws Exception {
        // The stakeholder id matches the action's shId.
        GlamSrmStakeholder stakeholder = new GlamSrmStakeholder("sh-1");
        DLock lock = new DLock();
        lock.setLockId("lock-1");
        SrmActionAddLock action = new SrmActionAddLock();
        action.setLock(lock);
        action.setShId("sh-1");

        GlamSrmShNotificationLog log = SrmUtils.create(action, stakeholder);

        // assertSame: the log holds the very stakeholder object that was passed in.
        assertSame(stakeholder, log.getShnlShId());
        // Sharing a lock is rolled back after 3 failed attempts.
        assertEquals(Integer.valueOf(3), log.getShnlRetryCount());
        Object read = readBack(log);
        assertTrue(read instanceof SrmActionAddLock);
        // The same count is inside the serialized action, so a reader of the bytes sees it without
        // the log.
        assertEquals(3, ((SrmAction) read).getRetryCount());
    }

    @Test
    public void notificationsAreRetriedUntilDelivered() throws Exception {
        SrmTransaction trans = new SrmTransaction();
        SrmSchedule sched = new SrmSchedule();
        sched.setLockId("lock-1");
        trans.setSchedules(Collections.singletonList(sched));
        SrmActionTransForLockOwner toOwner = new SrmActionTransForLockOwner();
        toOwner.setTrans(trans);
        Stakeholder us = new Stakeholder();
        us.setShId("sh-1");
        SrmActionAutoDiscover discover = new SrmActionAutoDiscover();
        discover.setStakeholder(us);

        // Both actions go through identical checks, each with a fresh stakeholder object.
        for (SrmAction action : new SrmAction[] { toOwner, discover }) {
            GlamSrmShNotificationLog log = SrmUtils.create(action, new GlamSrmStakeholder("sh-1"));
            // -1: srmd never rolls these back.
            assertEquals(Integer.valueOf(SrmAction.RETRY_FOREVER), log.getShnlRetryCount());
            assertSame(action.getClass(), readBack(log).getClass());
        }
    }
}
