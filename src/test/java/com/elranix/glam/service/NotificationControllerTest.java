/*
 * Stores two notifications with fixed ids before each test, but only when they are absent. It then
 * checks that GET /notification lists them by name, and that DaoNotification.findNotifications
 * drops the ids named in a comma-separated ignore list. After each test, only the rows this test
 * created are deleted.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.dao.DaoNotification;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.test.TestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * /notification: the stored notifications (events keys and locks report), by id and description.
 */
public class NotificationControllerTest {

    /** Notification ids the test stored (ids no code path uses). */
    private static final int[] IDS = {9901, 9902};

    /**
     * Ids actually inserted by addNotifications. Rows that existed beforehand are left out, so
     * removeNotifications deletes only rows this test created.
     */
    private final List<Integer> added = new ArrayList<>();

    @Before
    public void addNotifications() throws Exception {
        TestServer.write(s -> {
            for (int id : IDS) {
                // A row already present is neither saved again nor recorded, so it also survives
                // the cleanup.
                if (s.get(GlamNotification.class, id) == null) {
                    GlamNotification notification = new GlamNotification(id);
                    notification.setNotificationDesc("NotificationControllerTest " + id);
                    s.save(notification);
                    added.add(id);
                }
            }
        });
    }

    @After
    public void removeNotifications() throws Exception {
        TestServer.delete(GlamNotification.class, added.toArray(new Integer[0]));
    }

    @Test
    public void storedNotificationsAreListedByIdAndName() throws Exception {
        Map<?, ?> answer = TestServer.json("GET", "/notification/", null, null);
        assertEquals(200, answer.get("resultCode"));
        List<Object> names = new ArrayList<>();
        for (Object n : (List<?>) TestServer.result(answer)) {
            Map<?, ?> notification = (Map<?, ?>) n;
            // Other stored notifications are skipped, so the size check of 2 shows that both test
            // ids were listed.
            if (notification.get("id").equals(9901) || notification.get("id").equals(9902)) {
                names.add(notification.get("name"));
            }
        }
        assertEquals(2, names.size());
        assertTrue(names.contains("NotificationControllerTest 9901"));
    }

    /** The ignore list (setting glam.notificationIgnoreList) leaves out the ids it names. */
    @Test
    public void ignoreListLeavesOutTheNamedIds() throws Exception {
        List<Integer> ids = new ArrayList<>();
        // The ignore list "9901,none" names one stored id and one entry that is no id at all; 9902
        // must still come back while 9901 is dropped.
        for (GlamNotification n : new DaoNotification(TestServer.sessionFactory()).findNotifications("9901,none")) {
            ids.add(n.getNotificationId());
        }
        assertTrue(ids.contains(9902));
        assertFalse(ids.contains(9901));
    }
}
