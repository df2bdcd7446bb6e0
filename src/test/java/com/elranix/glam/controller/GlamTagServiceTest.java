/*
 * Seeds an admin user, two keyholders and one tag, then PUTs a batch of three taggings that
 * repeats a keyholder. It checks the reply and that no tagging row survived. The finally block
 * removes every row named with the test's prefix even when an assertion fails.
 */
package com.elranix.glam.controller;

import static org.junit.Assert.assertEquals;

import com.elranix.glam.api.Tagging;
import com.elranix.glam.service.ScheduleFixtures;
import com.elranix.test.TestServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * /tag (GlamTagService): tags bound to and removed from keyholders, locks and keys in batches.
 */
public class GlamTagServiceTest {

    /**
     * Prefix of every id and tag name this test creates, so cleanup can match them all with a like
     * on P%.
     */
    private static final String P = "GlamTagServiceTest-";
    private static final String ADMIN = "GlamTagServiceTest-admin";

    /** A batch the database fails (here one naming the same new tagging twice) is rolled back, not acceptable and names the failure. */
    @Test
    public void batchThatTheDatabaseFailsIsNotAcceptable() throws Exception {
        TestServer.user(ADMIN, "GLAM_ADMIN");
        TestServer.save(ScheduleFixtures.keyholder(P + "U1", "Fay", "Green"), ScheduleFixtures.keyholder(P + "U2", "Gus", "Hill"));
        try {
            // The tag name fills the placeholder; the tag's id is then read back by that name.
            TestServer.sql(P + "tag", "insert into glam_tag (tag_name, tag_description, is_deleted) values (?, 'bound twice', 0)");
            int tagId = ((Number) TestServer.value("select tag_id from glam_tag where tag_name = ?", P + "tag")).intValue();
            List<Tagging> taggings = new ArrayList<>();
            // U2 appears twice, which gives the duplicate row that fails the batch.
            for (String usrId : Arrays.asList(P + "U1", P + "U2", P + "U2")) {
                Tagging tagging = new Tagging();
                tagging.setTagId(tagId);
                tagging.setUsrId(usrId);
                taggings.add(tagging);
            }

            TestServer.Reply reply = TestServer.call("PUT", "/tag/apply/ohs/", ADMIN, taggings);

            // 406 is HTTP Not Acceptable.
            assertEquals(406, reply.resultCode());
            assertEquals("SFC_ERR_DB", ((Map<?, ?>) ((List<?>) reply.body.get("serviceResult")).get(0)).get("serviceCode"));
            // Zero rows proves that U1's tagging, valid on its own, was rolled back with the rest
            // of the batch.
            assertEquals(0, TestServer.count("select count(*) from glam_tag_objholder where user_id like ?", P + "%"));
        } finally {
            TestServer.sql(P + "%",
                    "delete from glam_tag_objholder where user_id like ?",
                    "delete from glam_tag_objholder_history where user_id like ?",
                    "delete from glam_tag where tag_name like ?");
            ScheduleFixtures.deleteRows(P);
        }
    }
}
