/*
 * Builds domain trees through POST /domain/ as an administrator and checks how they are listed,
 * moved and deleted. It then adds a keyholder to domains through KeyholderService from the client
 * library. add records each new id in created, in the order the domains are created. removeRows
 * first deletes the keyholder's domain links, their history and the keyholder row, then deletes
 * the domains from the newest back, each after its history rows. find reads a domain by id without
 * a user and returns null once the domain is gone, which the delete tests rely on.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elranix.glam.api.DomainOperation;
import com.elranix.glam.dbo.GlamDomain;
import com.elranix.glam.dbo.GlamDomainObjholder;
import com.elranix.glam.dbo.GlamDomainObjholderPK;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.sog.client.service.KeyholderService;
import com.elranix.test.TestServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /domain: the domain tree an administrator builds, listed by parent; the removal of a domain
 * with or without its sub-domains; keyholders added to domains through the client library's
 * KeyholderService.
 */
public class GlamDomainServiceTest {

    private static final String ADMIN = "GlamDomainServiceTest-admin";
    private static final String HOLDER_ID = "GlamDomainServiceTest-holder";

    /** Ids of the domains the test created, children after their parents. */
    private final List<Integer> created = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(ADMIN, "GLAM_ADMIN");
    }

    @After
    public void removeRows() throws Exception {
        TestServer.sql(HOLDER_ID, "delete from glam_domain_objholder where user_id = ?",
                "delete from glam_domain_objholder_history where user_id = ?");
        TestServer.delete(GlamObjholder.class, HOLDER_ID);
        // Going backwards removes children before their parents, since add appends a child after
        // its parent.
        for (int i = created.size() - 1; i >= 0; i--) {
            TestServer.sql(created.get(i), "delete from glam_domain_history where domain_id = ?");
            TestServer.delete(GlamDomain.class, created.get(i));
        }
    }

    private int add(String name, Integer parentId) throws Exception {
        Map<String, Object> domain = new HashMap<>();
        domain.put("domainName", name);
        domain.put("domainParentId", parentId);
        Map<?, ?> answer = TestServer.json("POST", "/domain/", ADMIN, domain);
        assertEquals(201, answer.get("resultCode"));
        // TestServer.result takes the result part of the reply, and its domainId is the new
        // domain's id.
        Integer id = (Integer) ((Map<?, ?>) TestServer.result(answer)).get("domainId");
        created.add(id);
        return id;
    }

    private static Map<?, ?> find(int id) throws Exception {
        return TestServer.result(TestServer.json("GET", "/domain/find/by/id/" + id, null, null));
    }

    @Test
    public void domainsFormATreeListedByParent() throws Exception {
        // The name is given with spaces around it; the listings below show it stored as "GDST
        // root".
        int root = add(" GDST root ", null);
        int child = add("GDST child", root);

        // Listing by parentId gives only the direct child.
        Map<?, ?> page = TestServer.result(TestServer.json("GET", "/domain/?parentId=" + root, null, null));
        assertEquals(1, page.get("totRowCount"));
        assertEquals("GDST child", ((Map<?, ?>) ((List<?>) page.get("list")).get(0)).get("domainName"));
        // without a parent only root domains are listed
        Map<?, ?> roots = TestServer.result(TestServer.json("GET", "/domain/?name=GDST%25", null, null));
        assertEquals(1, roots.get("totRowCount"));
        assertEquals("GDST root", ((Map<?, ?>) ((List<?>) roots.get("list")).get(0)).get("domainName"));
        assertEquals(root, find(child).get("domainParentId"));

        Map<String, Object> unnamed = new HashMap<>();
        unnamed.put("domainName", "  ");
        // A name made only of blanks is refused with 406.
        assertEquals(406, TestServer.json("POST", "/domain/", ADMIN, unnamed).get("resultCode"));
    }

    /** A domain moved below one of its own sub-domains is refused and keeps its place. */
    @Test
    public void domainIsNotMovedBelowItsOwnSubDomain() throws Exception {
        int root = add("GDST move root", null);
        int child = add("GDST move child", root);
        int grandchild = add("GDST move grandchild", child);

        // Putting root below its own grandchild would form a loop, so the move is refused.
        assertEquals(406, TestServer.json("PUT", "/domain/move/to?domainId=" + root + "&parentId=" + grandchild, ADMIN, null).get("resultCode"));
        assertNull(find(root).get("domainParentId"));
    }

    @Test
    public void deleteMovesSubDomainsToTheRootOrDeletesThemWithIt() throws Exception {
        int keptRoot = add("GDST kept root", null);
        int kept = add("GDST kept", keptRoot);
        int goneRoot = add("GDST gone root", null);
        int gone = add("GDST gone", goneRoot);

        // Without deleteSubDomains, kept is moved to the root, so its parent becomes null.
        assertEquals(200, TestServer.json("DELETE", "/domain/" + keptRoot, ADMIN, null).get("resultCode"));
        assertNull(find(keptRoot));
        assertNull(find(kept).get("domainParentId"));

        // With deleteSubDomains=true, gone is deleted along with its parent.
        assertEquals(200, TestServer.json("DELETE", "/domain/" + goneRoot + "?deleteSubDomains=true", ADMIN, null).get("resultCode"));
        assertNull(find(goneRoot));
        assertNull(find(gone));
    }

    /** Deleting a domain moves only its own sub-domains to the root; theirs stay under them. */
    @Test
    public void deleteMovesOnlyDirectSubDomainsToTheRoot() throws Exception {
        int root = add("GDST deep root", null);
        int child = add("GDST deep child", root);
        int grandchild = add("GDST deep grandchild", child);

        assertEquals(200, TestServer.json("DELETE", "/domain/" + root, ADMIN, null).get("resultCode"));
        assertNull(find(child).get("domainParentId"));
        assertEquals(child, find(grandchild).get("domainParentId"));
    }

    @Test
    public void keyholderIsAddedToKnownDomainsThroughTheClient() throws Exception {
        int domain = add("GDST keyholders", null);
        GlamObjholder holder = new GlamObjholder(HOLDER_ID);
        holder.setUsrUsername(HOLDER_ID);
        holder.setObjholderActive(true);
        TestServer.save(holder);
        DomainOperation known = new DomainOperation();
        known.setDomainId(domain);
        known.setUsrId(HOLDER_ID);
        DomainOperation unknown = new DomainOperation();
        // -1 is a domain id that no domain has.
        unknown.setDomainId(-1);
        unknown.setUsrId(HOLDER_ID);
        // The client talks to the server in a session of the admin user.
        KeyholderService keyholders = new KeyholderService(TestServer.session(ADMIN, "GLAM_ADMIN"));

        ServiceResult<List<DomainOperation>, MultiServiceErrorList<DomainOperation>> answer =
                keyholders.addKeyholderToDomain(Arrays.asList(known, unknown));
        // 202 with one added operation and one error marks a call that partly succeeded.
        assertEquals(202, answer.getResultCode());
        assertEquals(1, answer.getResult().size());
        assertEquals(1, answer.getServiceResult().getMultiErrors().size());
        // The error carries the refused operation, so its domain id is -1.
        assertEquals(-1, answer.getServiceResult().getMultiErrors().get(0).getObject().getDomainId());
        assertNotNull(TestServer.get(GlamDomainObjholder.class, new GlamDomainObjholderPK(domain, HOLDER_ID)));
        // A list holding only unknown domains gets 406.
        assertEquals(406, keyholders.addKeyholderToDomain(Arrays.asList(unknown)).getResultCode());
    }
}
