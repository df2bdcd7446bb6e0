/*
 * Drives the keyholder endpoints as one administrator session, partly through the client library's
 * KeyholderService and partly through raw JSON calls to TestServer, then checks stored rows
 * directly. Every keyholder that create() makes is recorded, and after each test removeKeyholders
 * deletes the shared key and each recorded keyholder's dependent rows before the keyholder itself.
 * All user names share PREFIX, so wildcard searches like PREFIX + "*" count only this test's
 * keyholders. JUnit makes a new instance per test, so the created list starts empty each time
 * while the admin session is shared.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.Keyholder;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.service.KeyholderService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.test.TestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /keyholder through the client library's KeyholderService: keyholders created by an
 * administrator get the keyholder role and are found by id, user name and contact number; the
 * refusals of a taken user name and missing names; keys assigned to and taken from a keyholder,
 * and freed when the keyholder is deleted.
 */
public class GlamKeyholderServiceTest {

    /**
     * Also passed as the acting user name to the raw TestServer.json calls, which do not go
     * through the session.
     */
    private static final String ADMIN = "GlamKeyholderServiceTest-admin";
    private static final String PREFIX = "GlamKeyholderServiceTest-";

    /**
     * Opened once for the whole class; every KeyholderService built in the tests reuses it.
     */
    private static GlamSession admin;

    /** Ids of the keyholders the test created, removed afterwards. */
    private final List<String> created = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        admin = TestServer.session(ADMIN, "GLAM_ADMIN");
    }

    /**
     * Runs after every test, including failed ones, so a failing assertion still leaves no
     * keyholder or key behind for the next test.
     */
    @After
    public void removeKeyholders() throws Exception {
        // The key is deleted by its fixed id whether or not the test made it.
        TestServer.delete(GlamAccessObjectKey.class, PREFIX + "key");
        for (String id : created) {
            // Each statement binds the id to its single placeholder; the history-role delete goes
            // through glam_his_objholder, so it must run before that table's rows are deleted by
            // the last statement.
            TestServer.sql(id, "delete from glam_his_objholder_role where his_id in (select his_id from glam_his_objholder where usr_id = ?)",
                    "delete from krf_user_application where usr_id = ?", "delete from krf_his_user_application where usr_id = ?",
                    "delete from krf_user_role where usr_id = ?", "delete from glam_his_objholder where usr_id = ?");
            // The keyholder row goes last, after every row that refers to its user id.
            TestServer.delete(GlamObjholder.class, id);
        }
    }

    /**
     * Only names, user name and cell number are set; a null cell is allowed and used by the later
     * tests.
     */
    private static Keyholder keyholder(String userName, String firstName, String lastName, String cell) {
        Keyholder keyholder = new Keyholder();
        keyholder.setUserName(userName);
        keyholder.setFirstName(firstName);
        keyholder.setLastName(lastName);
        keyholder.setCellNo(cell);
        return keyholder;
    }

    /**
     * Only a 201 answer records the new id, so refused creations leave nothing for cleanup to
     * remove.
     */
    private ServiceResult<Keyholder, ServiceErrorList> create(Keyholder keyholder) throws Exception {
        ServiceResult<Keyholder, ServiceErrorList> answer = new KeyholderService(admin).createKeyholder(keyholder);
        if (answer.getResultCode() == 201) {
            created.add(answer.getResult().getUserId());
        }
        return answer;
    }

    @Test
    public void createdKeyholderIsFoundByIdUserNameAndContact() throws Exception {
        // The first name is padded with spaces; the lookup below expects it back trimmed as
        // "Jane".
        Keyholder jane = keyholder(PREFIX + "jane", " Jane ", "Doe", "0820000001");
        jane.setPassword("Kh-Passw0rd!");
        ServiceResult<Keyholder, ServiceErrorList> answer = create(jane);
        assertEquals(201, answer.getResultCode());
        String userId = answer.getResult().getUserId();
        assertNotNull(userId);
        // A second keyholder under the prefix, so the wildcard search below returns two and the
        // contact search has one to exclude.
        create(keyholder(PREFIX + "john", "John", "Roe", "0820000002"));
        KeyholderService keyholders = new KeyholderService(admin);

        Keyholder found = keyholders.findKeyholderById(userId, true);
        assertEquals("Jane", found.getFirstName());
        assertEquals(PREFIX + "jane", found.getUserName());
        // An unknown id gives null rather than an error.
        assertNull(keyholders.findKeyholderById(PREFIX + "none", false));

        // The trailing "*" matches both prefixed user names.
        assertEquals(2, keyholders.findKeyholderByUsername(PREFIX + "*").size());
        List<Keyholder> byContact = keyholders.findKeyholderByContact(PREFIX + "*", "0820000001");
        assertEquals(1, byContact.size());
        assertEquals(userId, byContact.get(0).getUserId());
        // Both criteria must match: the second keyholder's number paired with the first's user
        // name finds nobody.
        assertTrue(keyholders.findKeyholderByContact(PREFIX + "jane", "0820000002").isEmpty());

        // a new keyholder may log in to the glam application as a keyholder
        assertEquals(1, TestServer.count("select count(*) from krf_user_application ua join krf_application_role r"
                + " on r.app_role_id = ua.app_role_id where ua.usr_id = ? and r.app_role_name = 'GLAM_KEYHOLDER'", userId));
        assertTrue(TestServer.get(GlamObjholder.class, userId).getObjholderActive());
        // and logs in with the MD5 of its password (as the clients send it), over HTTP Basic and /login
        String md5 = GeneralUtils.MD5Hash("Kh-Passw0rd!");
        // The Basic header carries the MD5 hash, not the plain password.
        assertEquals(200, TestServer.call("GET", "/system/ping", null, null, GlamSystemUserServiceTest.basic(PREFIX + "jane", md5)).status);
        // The same hash is accepted as a form post to /login; the body's result code is checked,
        // not the HTTP status.
        assertEquals(200, TestServer.call("POST", "/login/", null, "username=" + PREFIX + "jane&password=" + md5,
                "Content-Type: application/x-www-form-urlencoded").resultCode());
    }

    @Test
    public void createRefusesATakenUserNameAndMissingNames() throws Exception {
        assertEquals(201, create(keyholder(PREFIX + "taken", "Ann", "Lee", null)).getResultCode());

        // A second create with the same user name is refused with 406, and the single error names
        // the usrUsername field.
        ServiceResult<Keyholder, ServiceErrorList> taken = create(keyholder(PREFIX + "taken", "Ann", "Lee", null));
        assertEquals(406, taken.getResultCode());
        assertEquals("usrUsername", taken.getServiceResult().get(0).getFieldName());

        // A blank first name and a null last name give two errors, so a name of only spaces counts
        // as missing.
        ServiceResult<Keyholder, ServiceErrorList> unnamed = create(keyholder(PREFIX + "unnamed", " ", null, null));
        assertEquals(406, unnamed.getResultCode());
        assertEquals(2, unnamed.getServiceResult().size());
        // Only the first "taken" keyholder exists: neither refused create stored anything.
        assertEquals(1, new KeyholderService(admin).findKeyholderByUsername(PREFIX + "*").size());
    }

    @Test
    public void keyIsAssignedTakenBackAndFreedWhenItsKeyholderIsDeleted() throws Exception {
        String userId = create(keyholder(PREFIX + "holder", "Kim", "Moss", null)).getResult().getUserId();
        // The key uses the fixed id that removeKeyholders deletes.
        GlamAccessObjectKey key = new GlamAccessObjectKey(PREFIX + "key");
        key.setAccessObjSerialNo(730001);
        key.setKeyBoxNo("GKHST-1");
        TestServer.save(key);

        // Assigning to an unknown user answers 418 in the body, not a success code.
        assertEquals(418, TestServer.json("PUT", "/keyholder/assign?usrId=" + PREFIX + "none&keyId=" + PREFIX + "key", ADMIN, null)
                .get("resultCode"));
        assertEquals(202, TestServer.json("PUT", "/keyholder/assign?usrId=" + userId + "&keyId=" + PREFIX + "key", ADMIN, null)
                .get("resultCode"));
        Keyholder keyed = new KeyholderService(admin).findKeyholderById(userId, true);
        assertEquals(1, keyed.getAccessObjects().size());
        // The key box number identifies the assigned key in the keyholder's access objects.
        assertEquals("GKHST-1", keyed.getAccessObjects().get(0).getKeyBoxNo());

        // Deassign takes only the user id and leaves the keyholder with no keys.
        assertEquals(202, TestServer.json("PUT", "/keyholder/deassign?usrId=" + userId, ADMIN, null).get("resultCode"));
        assertTrue(new KeyholderService(admin).findKeyholderById(userId, true).getAccessObjects().isEmpty());

        // a deleted keyholder's key is free again
        TestServer.json("PUT", "/keyholder/assign?usrId=" + userId + "&keyId=" + PREFIX + "key", ADMIN, null);
        Map<?, ?> deleted = TestServer.json("DELETE", "/keyholder/" + userId, ADMIN, null);
        assertEquals(200, deleted.get("resultCode"));
        // The delete answer echoes the removed keyholder's user id.
        assertEquals(userId, ((Map<?, ?>) TestServer.result(deleted)).get("userId"));
        assertNull(new KeyholderService(admin).findKeyholderById(userId, false));
        // The key row survives the delete; only its user id is cleared.
        assertNull(TestServer.get(GlamAccessObjectKey.class, PREFIX + "key").getUserId());
        // A second delete of the same keyholder answers 418.
        assertEquals(418, TestServer.json("DELETE", "/keyholder/" + userId, ADMIN, null).get("resultCode"));
    }
}
