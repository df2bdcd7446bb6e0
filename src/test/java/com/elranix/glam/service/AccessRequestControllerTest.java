/*
 * Sets up, once per class, a keyholder user who belongs to a keyholder group with a supervisor,
 * then posts access requests to /access-request/ and checks both the reply and the rows written to
 * the database. The reply's schedules entry holds the ids of the new schedules, and its failures
 * entry lists what was refused. start builds the group and keyholder rows after removeKeyholder
 * has cleared any rows left behind, and it records schedule field A so that finish can put it
 * back. cleanUp runs after each test and deletes the schedules, options, domains, locks and keys
 * the tests add. group, option and request build the inputs, and failures and failure turn the
 * reply's entries and the expected entries into maps that equals can compare.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.AccessRequest;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamKeyholderGroup;
import com.elranix.glam.dbo.GlamKeyholderGroupSupervisor;
import com.elranix.glam.dbo.GlamKeyholderGroupSupervisorPK;
import com.elranix.glam.dbo.GlamScheduleOption;
import com.elranix.glam.dbo.GlamScheduleOptionGroup;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.test.TestServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /access-request (AccessRequestController): a keyholder asks for access to several locks at
 * once; each known lock becomes a request for a supervisor (through SupervisorScheduleService),
 * and every part that cannot be honoured is listed as a failure.
 */
public class AccessRequestControllerTest {

    /**
     * Prefix of the names and ids the class stores, so the cleanup statements can find its rows
     * with like P + "%".
     */
    private static final String P = "AccessRequestControllerTest-";
    private static final String KEYHOLDER = P + "kh";

    /**
     * The id TestServer.user returns for KEYHOLDER; the objholder and schedule tables are queried
     * by this id.
     */
    private static String keyholderId;
    /**
     * Schedule field A as found before the tests; the first test overwrites it, and finish writes
     * it back.
     */
    private static String fieldA;

    @BeforeClass
    public static void start() throws Exception {
        keyholderId = TestServer.user(KEYHOLDER, "GLAM_KEYHOLDER");
        // Clears rows that may have been left from before, so the inserts below do not meet rows
        // with the same keys.
        removeKeyholder();
        // the logged-in user is also a keyholder of the system, in a group with a supervisor
        GlamKeyholderGroup crew = new GlamKeyholderGroup();
        crew.setGroupName(P + "crew");
        // save stores the group first, which gives it the id that the supervisor row and the
        // keyholder's group_id use below.
        TestServer.save(crew, ScheduleFixtures.keyholder(P + "boss", "Ida", "Boss"));
        TestServer.save(new GlamKeyholderGroupSupervisor(new GlamKeyholderGroupSupervisorPK(P + "boss", crew.getGroupId())));
        // The keyholder row is inserted without a group and then given crew's id by a second
        // statement; both statements bind keyholderId to their placeholder.
        TestServer.sql(keyholderId,
                "insert into glam_objholder (user_id, objholder_active, objholder_is_owner, is_deleted) values (?, 1, 1, 0)",
                "update glam_objholder set group_id = " + crew.getGroupId() + " where user_id = ?");
        fieldA = ScheduleFixtures.systemDetails().getScheduleFieldA();
    }

    @AfterClass
    public static void finish() throws Exception {
        // Puts back the field A value that start read, undoing the change made by the first test.
        GlamSystemDetails details = ScheduleFixtures.systemDetails();
        details.setScheduleFieldA(fieldA);
        TestServer.update(details);
        removeKeyholder();
    }

    /** Removes the keyholder rows of the logged-in user, his group and its supervisor. */
    private static void removeKeyholder() throws Exception {
        TestServer.sql(keyholderId, "delete from glam_objholder where user_id = ?");
        // The actionable and supervisor rows go before the group is deleted on the last line,
        // because the supervisor rows name the group's id.
        TestServer.sql(P + "%",
                "delete from glam_actionable where usr_id like ?",
                "delete from glam_keyholder_supervisor where user_id like ?");
        ScheduleFixtures.deleteRows(P);
        TestServer.sql(P + "%", "delete from glam_keyholder_group where group_name like ?");
    }

    @After
    public void cleanUp() throws Exception {
        // lockWithoutASupervisorIsAFailure keeps the loner's id only in a local, so the id is
        // written out here.
        TestServer.sql("test-" + P + "loner", "delete from glam_objholder where user_id = ?");
        // The option rows are found through the schedules' ids, so they must be deleted before the
        // schedule rows; otherwise the subquery would find nothing and leave them behind.
        TestServer.sql(keyholderId,
                "delete from glam_supervisor_schedule_option where supervisor_schedule_id in (select supervisor_schedule_id from glam_supervisor_schedule where user_id = ?)",
                "delete from glam_supervisor_schedule_history where user_id = ?",
                "delete from glam_supervisor_schedule where user_id = ?");
        // Options go before their groups, and groups with a group_dependent_id go before the rest,
        // so each group is removed after the options and groups that name it.
        TestServer.sql(P + "%",
                "delete from glam_his_access_object_key where access_object_id like ?",
                "delete from glam_domain_access_point where access_point_id like ?",
                "delete from glam_schedule_option where option_value like ?",
                "delete from glam_schedule_option_group where group_dependent_id is not null and group_name like ?",
                "delete from glam_schedule_option_group where group_name like ?",
                "delete from glam_domain where domain_name like ?");
        // Deletes the lock rows (L1 to L4) and the key K1 that the tests store, matched by name
        // prefix.
        ScheduleFixtures.deleteRows(P + "L");
        ScheduleFixtures.deleteRows(P + "K");
    }

    /**
     * Saves an active option group named P + name; dependsOn is the id of the group it depends on,
     * or null for none.
     */
    private static GlamScheduleOptionGroup group(String name, Integer dependsOn) throws Exception {
        GlamScheduleOptionGroup g = new GlamScheduleOptionGroup();
        g.setGroupName(P + name);
        g.setIsActive(true);
        g.setGroupDependentId(dependsOn);
        TestServer.save(g);
        return g;
    }

    /**
     * Saves an active STRING option of the group; parentId names the option of the parent group it
     * sits under, or null.
     */
    private static GlamScheduleOption option(GlamScheduleOptionGroup group, String value, Integer parentId) throws Exception {
        GlamScheduleOption o = new GlamScheduleOption();
        o.setGroupId(group.getGroupId());
        o.setOptionValue(P + value);
        o.setOptionType("STRING");
        o.setIsActive(true);
        o.setOptionParentId(parentId);
        TestServer.save(o);
        return o;
    }

    /**
     * start is in seconds. The first test checks 7200 seconds between the schedule's start and
     * end, so the duration of 2.0 counts hours.
     */
    private static AccessRequest request(int start, List<Integer> options, String... locks) {
        AccessRequest r = new AccessRequest();
        r.setStart(start);
        r.setDuration(2.0f);
        r.setJobCard("JOB-77");
        r.setLocks(Arrays.asList(locks));
        r.setOptions(options);
        return r;
    }

    /** The failures of the answer, each without its empty fields. */
    private static List<Map<?, ?>> failures(TestServer.Reply reply) {
        List<Map<?, ?>> list = new ArrayList<>();
        for (Object f : (List<?>) ((Map<?, ?>) reply.result()).get("failures")) {
            Map<Object, Object> set = new HashMap<>((Map<?, ?>) f);
            set.values().removeIf(v -> v == null);
            list.add(set);
        }
        return list;
    }

    private static Map<String, Object> failure(String type, String key, Object value) {
        Map<String, Object> f = new HashMap<>();
        f.put("failureType", type);
        f.put(key, value);
        return f;
    }

    /**
     * Each known lock gets a request for the two hours asked for, carrying the option that fills
     * schedule field A; the key in the named box goes to the keyholder; unknown locks and options
     * are listed as failures.
     */
    @Test
    public void knownLocksAreRequestedAndTheRestListedAsFailures() throws Exception {
        GlamScheduleOptionGroup region = group("region", null);
        GlamScheduleOption north = option(region, "north", null);
        GlamSystemDetails details = ScheduleFixtures.systemDetails();
        // Field A is set to the region group's id, so the request's option from that group (north)
        // fills transaction_field_a, as checked below.
        details.setScheduleFieldA(String.valueOf(region.getGroupId()));
        TestServer.update(details);
        // Key K1 and lock L1 share the number 7401; K1 is placed in box P + BOX, which is the box
        // the request names.
        GlamAccessObjectKey boxed = ScheduleFixtures.key(P + "K1", 7401, null);
        boxed.setKeyBoxNo(P + "BOX");
        TestServer.save(ScheduleFixtures.lock(P + "L1", "Pump house", 7401L), boxed);
        // Ten minutes (600 seconds) from now, in seconds since the epoch.
        int start = (int) (System.currentTimeMillis() / 1000) + 600;
        // -7 is an option id that no row has, and P + missing is a lock that no row has; each
        // should give one failure.
        AccessRequest r = request(start, Arrays.asList(north.getOptionId(), -7), P + "L1", P + "missing");
        r.setKeyBoxNo(P + "BOX");

        TestServer.Reply reply = TestServer.call("POST", "/access-request/", KEYHOLDER, r);

        assertEquals(200, reply.resultCode());
        List<?> requested = (List<?>) ((Map<?, ?>) reply.result()).get("schedules");
        assertEquals(1, requested.size());
        // The expected order puts the option failure before the lock failure.
        assertEquals(Arrays.asList(failure("UNKNOWN_OPTION", "optionId", -7), failure("UNKNOWN_LOCK", "lockId", P + "missing")),
                failures(reply));
        // The only entry of schedules is the new schedule's id, which the queries below use.
        int requestId = ((Number) requested.get(0)).intValue();
        // Two hours give 2 × 3600 = 7200 seconds between start and end.
        assertEquals(1, TestServer.count("select count(*) from glam_supervisor_schedule where supervisor_schedule_id = "
                + requestId + " and transaction_date_end = transaction_date_start + 7200 and access_point_id = ?", P + "L1"));
        assertEquals(1, TestServer.count("select count(*) from glam_supervisor_schedule where supervisor_schedule_id = "
                + requestId + " and transaction_field_a = ?", P + "north"));
        // There is one option row: north is stored, and the unknown -7 is not.
        assertEquals(1, TestServer.count("select count(*) from glam_supervisor_schedule_option where supervisor_schedule_id = ?", requestId));
        // The boxed key now belongs to the keyholder's access object, and its history has an
        // ASSIGNED entry.
        assertEquals(1, TestServer.count("select count(*) from glam_access_object_key k join glam_access_object o"
                + " on o.access_object_id = k.access_object_id where o.user_id = ?", keyholderId));
        assertEquals(1, TestServer.count(
                "select count(*) from glam_his_access_object_key where his_action = 'ASSIGNED' and access_object_id = ?", P + "K1"));
    }

    /** An option whose group depends on another needs its parent option in the same request. */
    @Test
    public void optionWithoutItsParentIsAnUnknownDependent() throws Exception {
        GlamScheduleOptionGroup area = group("area", null);
        GlamScheduleOption east = option(area, "east", null);
        // site depends on area, and east-site sits under east, but the request below sends
        // east-site alone.
        GlamScheduleOptionGroup site = group("site", area.getGroupId());
        GlamScheduleOption eastSite = option(site, "east-site", east.getOptionId());
        TestServer.save(ScheduleFixtures.lock(P + "L2", "Depot", 7402L));
        int start = (int) (System.currentTimeMillis() / 1000);

        TestServer.Reply reply = TestServer.call("POST", "/access-request/", KEYHOLDER,
                request(start, Collections.singletonList(eastSite.getOptionId()), P + "L2"));

        assertTrue(((List<?>) ((Map<?, ?>) reply.result()).get("schedules")).isEmpty());
        assertEquals(Collections.singletonList(failure("UNKNOWN_DEPENDENT", "optionId", eastSite.getOptionId())), failures(reply));
        // No schedule is written, even though L2 itself is a known lock.
        assertEquals(0, TestServer.count("select count(*) from glam_supervisor_schedule where user_id = ?", keyholderId));
    }

    /** A lock in a domain the keyholder is not in is refused as a domain difference. */
    @Test
    public void lockOfAnotherDomainIsADomainDifference() throws Exception {
        // L3 is saved in domain P + south, and start did not add the keyholder to that domain.
        ScheduleFixtures.saveInDomain(P + "south", ScheduleFixtures.lock(P + "L3", "Reservoir", 7403L));

        TestServer.Reply reply = TestServer.call("POST", "/access-request/", KEYHOLDER,
                request((int) (System.currentTimeMillis() / 1000), Collections.<Integer>emptyList(), P + "L3"));

        assertEquals(200, reply.resultCode());
        assertEquals(Collections.singletonList(failure("DOMAIN_DIFFER", "lockId", P + "L3")), failures(reply));
    }

    /** A keyholder in no supervised group has nobody to ask: the lock is listed as a failure. */
    @Test
    public void lockWithoutASupervisorIsAFailure() throws Exception {
        // A second keyholder with an objholder row but no group_id, so it belongs to no group with
        // a supervisor; cleanUp deletes its row.
        String loner = TestServer.user(P + "loner", "GLAM_KEYHOLDER");
        TestServer.sql(loner, "insert into glam_objholder (user_id, objholder_active, objholder_is_owner, is_deleted) values (?, 1, 1, 0)");
        TestServer.save(ScheduleFixtures.lock(P + "L4", "Hut", 7404L));

        TestServer.Reply reply = TestServer.call("POST", "/access-request/", P + "loner",
                request((int) (System.currentTimeMillis() / 1000), Collections.<Integer>emptyList(), P + "L4"));

        assertEquals(200, reply.resultCode());
        assertEquals(Collections.singletonList(failure("NO_SUPERVISOR", "lockId", P + "L4")), failures(reply));
    }
}
