/*
 * Calls the interlock service classes directly against a test database, setting each service's
 * session factory field by hand, plus one case that goes through the running web service. The
 * class-level rule supplies the database for the listed entities and it is emptied before each
 * test, so every test starts without rows. Helpers write users, requests with their access points
 * and ticket schedules straight through the DAOs, after which the tests call service methods and
 * check result codes, counts and the mapped API objects. Unknown ids come back either as a 406
 * code or as a null result, depending on the method.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.interlock.api.AccessRequest;
import com.elranix.interlock.api.ISharedEnums;
import com.elranix.interlock.api.RequestSchedule;
import com.elranix.interlock.api.SystemSettings;
import com.elranix.interlock.api.Ticket;
import com.elranix.interlock.api.TicketSchedule;
import com.elranix.interlock.api.User;
import com.elranix.interlock.dao.DaoBase;
import com.elranix.interlock.dao.DaoSystemSettings;
import com.elranix.interlock.dao.RequestAPDao;
import com.elranix.interlock.dao.RequestDao;
import com.elranix.interlock.dbo.InterlockRequest;
import com.elranix.interlock.dbo.InterlockRequestAccessPoint;
import com.elranix.interlock.dbo.InterlockSystemSettings;
import com.elranix.interlock.dbo.InterlockTicket;
import com.elranix.interlock.dbo.InterlockTicketSchedule;
import com.elranix.interlock.dbo.InterlockUser;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.test.TestDb;
import com.elranix.test.TestServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The interlock resources (/request, /ticket, /settings, /user, /reqsched) on a real database, and
 * the websocket tickets of /ticket through the started web service ({@link TestServer}).
 */
public class InterlockResourcesTest {

    /** In an order in which rows can be deleted: rows referring to others come first. */
    private static final Class<?>[] ENTITIES = { InterlockRequestAccessPoint.class, InterlockRequest.class,
            InterlockUser.class, InterlockTicket.class, InterlockTicketSchedule.class,
            com.elranix.interlock.dbo.InterlockRequestSchedule.class, InterlockSystemSettings.class };

    /**
     * InterlockRequestSchedule is written fully qualified in ENTITIES because in this package the
     * simple name resolves to the service class the last test uses.
     */
    @ClassRule
    public static final TestDb DB = new TestDb("interlock_resources_test", ENTITIES);

    @Before
    public void clear() {
        // Every test starts from empty tables, so the counts in the assertions are exact.
        DB.clear();
    }

    /**
     * Saves the user through DaoBase with the lower-cased first name as user name and a fixed last
     * name.
     */
    private InterlockUser user(String id, String first, String cell) {
        InterlockUser u = new InterlockUser();
        u.setUserId(id);
        u.setUserUsername(first.toLowerCase());
        u.setUserFirstname(first);
        u.setUserLastname("Smith");
        u.setUserContactCell(cell);
        new DaoBase(DB.sessionFactory()).add(u);
        return u;
    }

    /**
     * Saves one unhandled SMS request for the user plus one access point row per given id, and
     * returns the generated request id.
     */
    private int request(String userId, String... apIds) {
        RequestDao dao = new RequestDao();
        dao.setSessionFactory(DB.sessionFactory());
        InterlockRequest r = new InterlockRequest();
        r.setRequestUserId(userId);
        r.setRequestKeyBox("BOX1");
        r.setRequestTicket("T-1");
        r.setRequestMethod(ISharedEnums.eRequestMethod.SMS);
        r.setRequestProcessed(ISharedEnums.eProcessState.UNHANDLED);
        // The window is one hour: 1500000000000 ms to 1500003600000 ms.
        r.setRequestStartDate(new Date(1500000000000L));
        r.setRequestEndDate(new Date(1500003600000L));
        // add returns the new id, which each access point row below refers to.
        int id = dao.add(r);
        RequestAPDao apDao = new RequestAPDao();
        apDao.setSessionFactory(DB.sessionFactory());
        for (String apId : apIds) {
            InterlockRequestAccessPoint ap = new InterlockRequestAccessPoint();
            ap.setRequestId(id);
            ap.setApId(apId);
            apDao.add(ap);
        }
        return id;
    }

    @Test
    public void requestsAreListedByLockAndMarkedProcessed() {
        user("u1", "Ann", "+27821234567");
        int wanted = request("u1", "AP1", "AP2");
        request("u1", "AP3");

        InterlockRequestService service = new InterlockRequestService();
        service.sesionfactory = DB.sessionFactory();
        // A page of 25 from offset 0 sorted by name ascending; the set filters are the state
        // UNHANDLED and access point AP2, so the second request, holding only AP3, is left out.
        Result<PaginationList<AccessRequest>> list = service.all(25, 0, "name", "ASC", "UNHANDLED", "AP2", "", "", "", "", "", "", "");
        assertEquals(200, list.getResultCode());
        assertEquals(1, list.getResult().getTotRowCount());
        AccessRequest ar = list.getResult().getList().get(0);
        assertEquals(Integer.valueOf(wanted), ar.getRequestId());
        assertEquals("Ann", ar.getUser().getFirstName());
        // The start date comes back in seconds: 1500000000000 ms / 1000 = 1500000000.
        assertEquals(Integer.valueOf(1500000000), ar.getReqStartDate());
        // Both access points of the request, AP1 and AP2, are returned, not just the one filtered
        // on.
        assertEquals(2, ar.getLocks().size());

        // An id 1000 past the real one, so no request row has it.
        AccessRequest unknown = new AccessRequest();
        unknown.setRequestId(wanted + 1000);
        // The known request is stored as processed and returned, and the unknown one adds one
        // error to serviceResult; the code is 200 while at least one succeeds, and 406 when none
        // does, as the last call shows.
        ServiceResult<List<AccessRequest>, ServiceErrorList> processed = service.requestStateProcessed(Arrays.asList(ar, unknown));
        assertEquals(200, processed.getResultCode());
        assertEquals(1, processed.getResult().size());
        assertEquals(1, processed.getServiceResult().size());
        // Once processed the request no longer matches UNHANDLED, and it is found under PROCESSED
        // by the user id given in a later filter slot.
        assertEquals(0, service.all(25, 0, "name", "ASC", "UNHANDLED", "AP2", "", "", "", "", "", "", "").getResult().getTotRowCount());
        assertEquals(1, service.all(25, 0, "name", "ASC", "PROCESSED", "", "u1", "", "", "", "", "", "").getResult().getTotRowCount());

        ServiceResult<List<AccessRequest>, ServiceErrorList> none = service.requestStateProcessed(Collections.singletonList(unknown));
        assertEquals(406, none.getResultCode());
    }

    @Test
    public void ticketsAreAddedUpdatedAndFoundBySchedule() {
        // Tickets go through the service, while the ticket schedule below is written directly
        // through DaoBase.
        InterlockTicketService service = new InterlockTicketService();
        service.sesionfactory = DB.sessionFactory();
        Ticket t = new Ticket();
        t.setSystemId("SYS-9");
        t.setSubject("Door");
        // The returned ticket carries the generated id that the lookups use.
        Ticket added = service.addTicket(t).getResult();
        assertEquals("Door", service.getTicketById(added.getId().toString()).getResult().getSubject());
        // A non-numeric id is answered with 406.
        assertEquals(406, service.getTicketById("x").getResultCode());

        added.setSubject("Gate");
        assertEquals("Gate", service.updateTicket(added).getResult().getSubject());
        assertEquals("Gate", service.getTicketBySystemId("SYS-9").getResult().getSubject());
        Ticket missing = new Ticket();
        // An id 1000 past the stored one, so the update finds no row and answers 406.
        missing.setId(added.getId() + 1000);
        assertEquals(406, service.updateTicket(missing).getResultCode());

        InterlockTicketSchedule ts = new InterlockTicketSchedule();
        ts.setTicketId(added.getId());
        ts.setTsApId("AP1");
        ts.setTsOhId("OH1");
        ts.setTsTransId("TR1");
        ts.setTsJobcard("JC-5");
        new DaoBase(DB.sessionFactory()).add(ts);
        // This overload looks up by the three stored ids AP1, OH1 and TR1, and the schedule found
        // brings its ticket with the updated subject.
        TicketSchedule found = service.getTicketBySystemId("AP1", "OH1", "TR1").getResult();
        assertEquals("JC-5", found.getJobCard());
        assertEquals("Gate", found.getTicket().getSubject());
        assertEquals("TR1", service.getTicketBySystemJobcard("JC-5").getResult().getTransId());
        // An unknown job card gives a null result rather than a 406.
        assertNull(service.getTicketBySystemJobcard("JC-6").getResult());
    }

    /** Through the server: a daemon gets a websocket ticket for a user, which confirms once only. */
    @Test
    public void websocketTicketIsConfirmedOnce() throws Exception {
        String daemon = "InterlockResourcesTest-daemon";
        // A user holding GLAM_DAEMON makes every call in this test.
        TestServer.user(daemon, "GLAM_DAEMON");
        Map<?, ?> ticket = TestServer.result(TestServer.json("PUT", "/ticket/u1", daemon, null));
        String confirm = "/ticket/confirm/" + ticket.get("ticket");
        assertEquals(Boolean.TRUE, TestServer.result(TestServer.json("PUT", confirm, daemon, null)));
        // The first confirmation used the ticket up, so the second answers 400.
        assertEquals(400, TestServer.call("PUT", confirm, daemon, null).resultCode());
    }

    @Test
    public void settingsDecideWhetherSmsMaySend() {
        InterlockSettingService service = new InterlockSettingService();
        service.sesionfactory = DB.sessionFactory();
        DaoSystemSettings dao = new DaoSystemSettings();
        dao.setSessionFactory(DB.sessionFactory());
        // With no settings row, get gives a null result and the DAO treats sending as not allowed.
        assertNull(service.get().getResult());
        assertFalse(dao.allowSendingSms());

        SystemSettings settings = new SystemSettings();
        settings.setAllowSendingSms(true);
        service.create(settings);
        assertTrue(dao.allowSendingSms());

        settings.setAllowSendingSms(false);
        // create is called again on the same object; the read-back shows the latest value is the
        // one in force.
        service.create(settings);
        assertEquals(Boolean.FALSE, service.get().getResult().getAllowSendingSms());
        assertFalse(dao.allowSendingSms());
    }

    @Test
    public void usersAreListedByNameAndFoundById() {
        user("u1", "Ann", "+27821234567");
        user("u2", "Bob", "+27827654321");
        InterlockUserService service = new InterlockUserService();
        service.sesionfactory = DB.sessionFactory();

        // Only the eighth argument, Bo, is set among the filters, and it matches u2 alone.
        Result<PaginationList<User>> list = service.all(25, 0, "name", "ASC", "", "", "", "Bo", "", "");
        assertEquals(1, list.getResult().getTotRowCount());
        assertEquals("u2", list.getResult().getList().get(0).getUserId());
        assertEquals("+27821234567", service.getSingleUser("u1").getResult().getContactCell());
        // An unknown user id gives a null result.
        assertNull(service.getSingleUser("u3").getResult());
    }

    @Test
    public void requestSchedulesAreStoredHandledAndDeleted() {
        InterlockRequestSchedule service = new InterlockRequestSchedule();
        service.sesionfactory = DB.sessionFactory();
        RequestSchedule rs = new RequestSchedule();
        rs.setUserId("u1");
        rs.setApId("AP1");
        rs.setStart(1500000000);
        rs.setEnd(1500003600);
        // The new schedule is stored and returned with handled set to false and a generated id.
        RequestSchedule stored = service.requestStateProcessed(Collections.singletonList(rs)).getResult().get(0);
        assertEquals(Boolean.FALSE, stored.getHandled());

        // Filtering on the exact start and end finds it; a start one second later finds nothing.
        assertEquals(1, service.all(25, 0, "name", "ASC", "", "1500000000", "1500003600", "", "", "").getResult().getTotRowCount());
        assertEquals(0, service.all(25, 0, "name", "ASC", "", "1500000001", "", "", "", "").getResult().getTotRowCount());

        // The stored flag is read back as true through the unfiltered list.
        assertEquals(200, service.updateHandled(stored).getResultCode());
        assertEquals(Boolean.TRUE, service.all(25, 0, "name", "ASC", "", "", "", "", "", "").getResult().getList().get(0).getHandled());

        // delete returns the removed schedule, and a non-numeric id answers 406.
        assertEquals(stored.getId(), service.delete(stored.getId().toString()).getResult().getId());
        assertEquals(0, service.all(25, 0, "name", "ASC", "", "", "", "", "", "").getResult().getTotRowCount());
        assertEquals(406, service.delete("x").getResultCode());
    }
}
