/*
 * Exercises /schedule-option as one administrator: groups and options are created over POST, then
 * read back through list endpoints whose JSON result wraps rows in a "list" entry. The group and
 * option helpers return the new row's id from the result map, read as a Number since the JSON
 * number type may vary. All group names start with P, so cleanUp can remove everything by a LIKE
 * pattern after each test. Options refer to their group and may name a parent option, which is how
 * dependent choices such as a site under a region are built.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;

import com.elranix.glam.api.ScheduleGroup;
import com.elranix.glam.api.ScheduleOption;
import com.elranix.test.TestServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /schedule-option (GlamScheduleOptionController): groups of options that a schedule request
 * picks from (e.g. region, then site under a region), kept by administrators.
 */
public class GlamScheduleOptionControllerTest {

    private static final String P = "GlamScheduleOptionControllerTest-";
    private static final String ADMIN = P + "admin";

    @BeforeClass
    public static void start() throws Exception {
        TestServer.user(ADMIN, "GLAM_ADMIN");
    }

    /**
     * Options are deleted before their groups because they refer to them by group_id; the P + "%"
     * pattern is bound to both placeholders.
     */
    @After
    public void cleanUp() throws Exception {
        TestServer.sql(P + "%",
                "delete from glam_schedule_option where group_id in (select group_id from glam_schedule_option_group where group_name like ?)",
                "delete from glam_schedule_option_group where group_name like ?");
    }

    /**
     * Every group is made required with index 1; the name gets the prefix so cleanUp finds it.
     */
    private static int group(String name) throws Exception {
        ScheduleGroup g = new ScheduleGroup();
        g.setName(P + name);
        g.setRequired(true);
        g.setIndex(1);
        Map<?, ?> added = (Map<?, ?>) TestServer.call("POST", "/schedule-option/", ADMIN, g).result();
        return ((Number) added.get("id")).intValue();
    }

    private static int option(int groupId, String value, Integer parentId) throws Exception {
        ScheduleOption o = new ScheduleOption();
        o.setValue(value);
        o.setParentId(parentId);
        // A null parentId makes a top-level option of the group.
        Map<?, ?> added = (Map<?, ?>) TestServer.call("POST", "/schedule-option/" + groupId + "/options", ADMIN, o).result();
        return ((Number) added.get("id")).intValue();
    }

    /**
     * Fails the test unless the body's result code is 200, then unwraps the rows under "list".
     */
    private static List<?> list(String path) throws Exception {
        TestServer.Reply reply = TestServer.call("GET", path, ADMIN, null);
        assertEquals(200, reply.resultCode());
        return (List<?>) ((Map<?, ?>) reply.result()).get("list");
    }

    private static Object value(Object option) {
        return ((Map<?, ?>) option).get("value");
    }

    /** A group is listed with its options; an option's children are those that depend on it. */
    @Test
    public void groupIsListedWithItsOptionsAndChildren() throws Exception {
        int region = group("Region");
        int north = option(region, "North", null);
        option(region, "South", null);
        // North-East depends on North, so it is North's only child.
        option(region, "North-East", north);

        // With includeOptions=true each group carries its options, child options included, giving
        // three for this group.
        List<?> groups = list("/schedule-option/?groupName=" + P + "Region&includeOptions=true");

        assertEquals(1, groups.size());
        Map<?, ?> g = (Map<?, ?>) groups.get(0);
        assertEquals(region, ((Number) g.get("id")).intValue());
        assertEquals(Boolean.TRUE, g.get("required"));
        assertEquals(3, ((List<?>) g.get("options")).size());
        List<?> children = list("/schedule-option/" + region + "/options/" + north + "/children");
        assertEquals(1, children.size());
        assertEquals("North-East", value(children.get(0)));
    }

    /** An option is never edited in place: the update is a new option, and the children move to it. */
    @Test
    public void updatedOptionReplacesTheOldOneForItsChildren() throws Exception {
        int region = group("Area");
        int east = option(region, "East", null);
        option(region, "East-1", east);
        ScheduleOption renamed = new ScheduleOption();
        renamed.setId(east);
        renamed.setValue("Eastern");

        // The PUT carries only the old id and the new value.
        TestServer.call("PUT", "/schedule-option/options", ADMIN, renamed);

        // Sorting on the value puts "East-1" before "Eastern" because '-' sorts before 'r'.
        List<?> active = list("/schedule-option/" + region + "/options?orderon=optionvalue");
        assertEquals(2, active.size());
        assertEquals("East-1", value(active.get(0)));
        assertEquals("Eastern", value(active.get(1)));
        Number newId = (Number) ((Map<?, ?>) active.get(1)).get("id");
        // The surviving child now points at the new option's id, not the old one.
        assertEquals(newId, ((Map<?, ?>) active.get(0)).get("parentId"));
        // The replaced "East" option is still stored, listed only when inactive options are asked
        // for.
        assertEquals(1, list("/schedule-option/" + region + "/options?active=false").size());
    }

    /** A deleted option stays as an inactive row; a deleted group is gone, and an unknown group is not found. */
    @Test
    public void optionIsDeactivatedAndGroupRemoved() throws Exception {
        int region = group("Zone");
        int west = option(region, "West", null);

        TestServer.Reply deletedOption = TestServer.call("DELETE", "/schedule-option/options/" + west, ADMIN, null);

        // Deleting an option answers it with active set to false rather than removing it.
        assertEquals(Boolean.FALSE, ((Map<?, ?>) deletedOption.result()).get("active"));
        assertEquals(0, list("/schedule-option/" + region + "/options").size());
        // The row is still in the table after the delete.
        assertEquals(1, TestServer.count("select count(*) from glam_schedule_option where option_id = ?", west));

        int unused = group("Unused");
        TestServer.Reply deletedGroup = TestServer.call("DELETE", "/schedule-option/" + unused, ADMIN, null);

        assertEquals(200, deletedGroup.resultCode());
        assertEquals(0, list("/schedule-option/?groupName=" + P + "Unused").size());
        // Deleting the same group again answers 404 in the body.
        assertEquals(404, TestServer.call("DELETE", "/schedule-option/" + unused, ADMIN, null).resultCode());
    }
}
