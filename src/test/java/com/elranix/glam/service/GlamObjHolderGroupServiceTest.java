/*
 * Exercises keyholder groups over raw JSON calls. Each test creates groups with add, which records
 * their ids in created, and works on one keyholder saved fresh by addKeyholder. removeRows clears
 * the keyholder's supervisor, role and history rows before deleting the keyholder, then each
 * created group's history before the group. supervisorRoles counts the keyholder's GLAM_SUPERVISOR
 * role rows, and one test calls the controller class directly with its DAO set by reflection.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elranix.glam.api.GroupOperation;
import com.elranix.glam.dbo.GlamKeyholderGroup;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.test.TestServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /group: keyholder groups an administrator creates and deletes, keyholders put into and taken
 * out of a group, and group supervisors, who hold the GLAM_SUPERVISOR role while they supervise.
 */
public class GlamObjHolderGroupServiceTest {

    private static final String ADMIN = "GlamObjHolderGroupServiceTest-admin";
    private static final String HOLDER_ID = "GlamObjHolderGroupServiceTest-holder";

    /** Ids of the groups the test created. */
    private final List<Integer> created = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Only the admin user is made; calls pass its name as the caller.
        TestServer.user(ADMIN, "GLAM_ADMIN");
    }

    @Before
    public void addKeyholder() throws Exception {
        GlamObjholder holder = new GlamObjholder(HOLDER_ID);
        holder.setUsrUsername(HOLDER_ID);
        holder.setUsrFirstname("Group");
        holder.setUsrLastname("Member");
        holder.setObjholderActive(true);
        TestServer.save(holder);
    }

    @After
    public void removeRows() throws Exception {
        // Each statement is given HOLDER_ID as its one parameter; history role rows are deleted
        // before the history rows their subquery selects through.
        TestServer.sql(HOLDER_ID, "delete from glam_keyholder_supervisor where user_id = ?",
                "delete from glam_keyholder_supervisor_history where user_id = ?",
                "delete from krf_user_application where usr_id = ?",
                "delete from krf_his_user_application where usr_id = ?",
                "delete from glam_his_objholder_role where his_id in (select his_id from glam_his_objholder where usr_id = ?)",
                "delete from glam_his_objholder where usr_id = ?");
        TestServer.delete(GlamObjholder.class, HOLDER_ID);
        for (Integer id : created) {
            // A group's history rows go before the group itself.
            TestServer.sql(id, "delete from glam_keyholder_group_history where group_id = ?");
            TestServer.delete(GlamKeyholderGroup.class, id);
        }
    }

    /**
     * POSTs a group and reads groupId from the result; the 201 check runs before the id is
     * recorded.
     */
    private int add(String name) throws Exception {
        Map<String, Object> group = new HashMap<>();
        group.put("groupName", name);
        Map<?, ?> answer = TestServer.json("POST", "/group/", ADMIN, group);
        assertEquals(201, answer.get("resultCode"));
        Integer id = (Integer) ((Map<?, ?>) TestServer.result(answer)).get("groupId");
        created.add(id);
        return id;
    }

    /**
     * Builds the groupId and usrId body that add, remove, assign and deassign take in lists.
     */
    private static Map<String, Object> op(int groupId, String usrId) {
        Map<String, Object> op = new HashMap<>();
        op.put("groupId", groupId);
        op.put("usrId", usrId);
        return op;
    }

    private static GlamObjholder holder() throws Exception {
        return TestServer.get(GlamObjholder.class, HOLDER_ID);
    }

    /**
     * Joins the keyholder's application rows to their roles and counts only GLAM_SUPERVISOR.
     */
    private static int supervisorRoles() throws Exception {
        return TestServer.count("select count(*) from krf_user_application ua join krf_application_role r"
                + " on r.app_role_id = ua.app_role_id where ua.usr_id = ? and r.app_role_name = 'GLAM_SUPERVISOR'", HOLDER_ID);
    }

    @Test
    public void keyholderJoinsAndLeavesAListedGroup() throws Exception {
        // The name is padded with spaces and listed trimmed; the filter GOHGST% (the % sent as
        // %25) matches by prefix, and the listing is requested with no user.
        int group = add(" GOHGST members ");
        Map<?, ?> page = TestServer.result(TestServer.json("GET", "/group/?name=GOHGST%25", null, null));
        assertEquals(1, page.get("totRowCount"));
        assertEquals("GOHGST members", ((Map<?, ?>) ((List<?>) page.get("list")).get(0)).get("groupName"));

        // One valid op and one for group -1: the reply is 202 with one entry in multiErrors, and
        // the valid op still takes effect.
        Map<?, ?> joined = TestServer.json("PUT", "/group/add", ADMIN, Arrays.asList(op(group, HOLDER_ID), op(-1, HOLDER_ID)));
        assertEquals(202, joined.get("resultCode"));
        assertEquals(1, ((List<?>) ((Map<?, ?>) joined.get("serviceResult")).get("multiErrors")).size());
        assertEquals(Integer.valueOf(group), holder().getObjHolderGroup().getGroupId());

        assertEquals(200, TestServer.json("PUT", "/group/remove", ADMIN, Arrays.asList(op(group, HOLDER_ID))).get("resultCode"));
        assertNull(holder().getObjHolderGroup());
        // Removing an unknown keyholder from the group gives 406.
        assertEquals(406, TestServer.json("PUT", "/group/remove", ADMIN, Arrays.asList(op(group, "GlamObjHolderGroupServiceTest-none")))
                .get("resultCode"));
    }

    @Test
    public void removalHistoryOfTheOlderCopyNamesTheGroupLeft() throws Exception {
        int group = add("GOHGST left");
        TestServer.json("PUT", "/group/add", ADMIN, Arrays.asList(op(group, HOLDER_ID)));
        // The controller is built outside the server and its private daoObjHolderGroup field is
        // set to the server's bean, so delObjHolderFromGroup can run without injection.
        com.elranix.glam.controller.GlamObjHolderGroupService older = new com.elranix.glam.controller.GlamObjHolderGroupService();
        Field dao = older.getClass().getDeclaredField("daoObjHolderGroup");
        dao.setAccessible(true);
        dao.set(older, TestServer.bean("daoObjHolderGroup"));
        GroupOperation leave = new GroupOperation();
        leave.setGroupId(group);
        leave.setUsrId(HOLDER_ID);
        assertEquals(200, older.delObjHolderFromGroup(Arrays.asList(leave)).getResultCode());
        // The DEASSIGN_GROUP history row records the group that was left.
        assertEquals(Integer.valueOf(group), TestServer.value(
                "select group_id from glam_his_objholder where usr_id = ? and his_action = 'DEASSIGN_GROUP'", HOLDER_ID));
    }

    @Test
    public void supervisorRoleLastsWhileTheKeyholderSupervisesAGroup() throws Exception {
        int first = add("GOHGST first");
        int second = add("GOHGST second");

        // Supervising two groups still yields a single GLAM_SUPERVISOR role row.
        assertEquals(200, TestServer.json("PUT", "/group/assign", ADMIN, Arrays.asList(op(first, HOLDER_ID), op(second, HOLDER_ID)))
                .get("resultCode"));
        assertEquals(1, supervisorRoles());

        assertEquals(200, TestServer.json("PUT", "/group/deassign", ADMIN, Arrays.asList(op(first, HOLDER_ID))).get("resultCode"));
        // still supervising the second group
        assertEquals(1, supervisorRoles());
        assertEquals(200, TestServer.json("PUT", "/group/deassign", ADMIN, Arrays.asList(op(second, HOLDER_ID))).get("resultCode"));
        // The role goes only with the last deassign.
        assertEquals(0, supervisorRoles());
    }

    @Test
    public void groupsNeedANameAndAreDeletedOnce() throws Exception {
        Map<String, Object> unnamed = new HashMap<>();
        unnamed.put("groupName", " ");
        // A name of only a space is refused.
        assertEquals(406, TestServer.json("POST", "/group/", ADMIN, unnamed).get("resultCode"));

        int group = add("GOHGST deleted");
        // a member and a supervisor point at the group: the keyholder stays, in no group
        TestServer.json("PUT", "/group/add", ADMIN, Arrays.asList(op(group, HOLDER_ID)));
        TestServer.json("PUT", "/group/assign", ADMIN, Arrays.asList(op(group, HOLDER_ID)));
        Map<?, ?> deleted = TestServer.json("DELETE", "/group/" + group, ADMIN, null);
        assertEquals(200, deleted.get("resultCode"));
        assertNotNull(TestServer.result(deleted));
        // Deleting the group clears the member's group, and the reply carries a result.
        assertNull(holder().getObjHolderGroup());
        // A second delete of the same id gives 418, and a non-numeric id gives 400.
        assertEquals(418, TestServer.json("DELETE", "/group/" + group, ADMIN, null).get("resultCode"));
        assertEquals(400, TestServer.json("DELETE", "/group/first", ADMIN, null).get("resultCode"));
    }
}
