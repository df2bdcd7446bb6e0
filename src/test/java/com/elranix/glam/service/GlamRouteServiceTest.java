/*
 * Exercises points and routes: points are created through PointService on a GLAM_NOC session, and
 * routes are made over raw TestServer.call requests. Every point description and route name starts
 * with the prefix P, so cleanUp removes what each test leaves with one LIKE pattern. It deletes
 * the route-point link rows first, then routes, domains and points, each with its history table.
 * Users with other roles are made inside the tests that need them.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elranix.glam.mobile.api.Route;
import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.service.PointService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.test.TestServer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /route (GlamRouteService): the points a patrol visits (through the client library's
 * PointService) and the routes that order them.
 */
public class GlamRouteServiceTest {

    /**
     * cleanUp matches this prefix followed by %.
     */
    private static final String P = "GlamRouteServiceTest-";
    private static final String NOC = P + "noc";

    private static GlamSession session;

    @BeforeClass
    public static void start() throws Exception {
        session = TestServer.session(NOC, "GLAM_NOC");
    }

    @After
    public void cleanUp() throws Exception {
        // The pattern is bound to every statement; link rows are found through route names, so
        // they are deleted before those routes.
        TestServer.sql(P + "%",
                "delete from glam_route_has_glam_point where glam_route_route_id in (select route_id from glam_route where route_name like ?)",
                "delete from glam_his_route_has_glam_point where glam_route_route_id in (select route_id from glam_his_route where route_name like ?)",
                "delete from glam_route where route_name like ?",
                "delete from glam_his_route where route_name like ?",
                "delete from glam_domain_history where domain_name like ?",
                "delete from glam_domain where domain_name like ?",
                "delete from glam_point where point_desc like ?",
                "delete from glam_his_point where point_desc like ?");
    }

    /**
     * Every point gets the prefix, fixed coordinates, radius 100 and location required; the
     * coordinates are checked again after a lookup.
     */
    private static RoutePoint point(String description) {
        RoutePoint p = new RoutePoint();
        p.setPointDescription(P + description);
        p.setLatitude(-26.1);
        p.setLongitude(28.2);
        p.setPointRadius(100.0);
        p.setLocationRequired(true);
        return p;
    }

    /** A point created through the client gets a domain of its own and is found by its description. */
    @Test
    public void pointCreatedThroughTheClientIsFoundByDescription() throws Exception {
        PointService client = new PointService(session);

        ServiceResult<RoutePoint, ServiceErrorList> created = client.createPoint(point("gate"));

        assertEquals(201, created.getResultCode());
        String pointId = created.getResult().getPointId();
        assertNotNull(pointId);
        // Each new point gets a domain, and exactly one glam_domain row names it.
        assertNotNull(created.getResult().getDomainId());
        assertEquals(1, TestServer.count("select count(*) from glam_domain where point_id = ?", pointId));

        // A search by the full description finds only this point.
        PaginationList<RoutePoint> found = client.findPoints(0, 25, P + "gate");

        assertEquals(1, found.getTotRowCount());
        RoutePoint p = found.getList().get(0);
        assertEquals(pointId, p.getPointId());
        assertEquals(-26.1, p.getLatitude(), 1e-9);
        assertEquals(28.2, p.getLongitude(), 1e-9);
    }

    /** The history row of a new point keeps its GSM coverage (GOOD when none is given). */
    @Test
    public void pointHistoryKeepsItsCoverage() throws Exception {
        String pointId = new PointService(session).createPoint(point("mast")).getResult().getPointId();

        assertEquals("GOOD", TestServer.value("select gsm_coverage from glam_his_point where point_id = ?", pointId));
    }

    /** Point descriptions are unique, and a point needs one. */
    @Test
    public void pointWithATakenOrNoDescriptionIsRefused() throws Exception {
        PointService client = new PointService(session);
        client.createPoint(point("tower"));

        // A second point with the same description is refused on field pointDescription; an empty
        // description is refused too, leaving only the first point stored.
        ServiceResult<RoutePoint, ServiceErrorList> again = client.createPoint(point("tower"));
        RoutePoint nameless = point("x");
        nameless.setPointDescription("");
        ServiceResult<RoutePoint, ServiceErrorList> none = client.createPoint(nameless);

        assertEquals(406, again.getResultCode());
        assertEquals("pointDescription", again.getServiceResult().get(0).getFieldName());
        assertEquals(406, none.getResultCode());
        assertEquals(1, TestServer.count("select count(*) from glam_point where point_desc like ?", P + "%"));
    }

    /** A point added to a route is listed on it with its place in the route; a deleted route is gone, with its points. */
    @Test
    public void pointIsAddedToARoute() throws Exception {
        String pointId = new PointService(session).createPoint(point("depot")).getResult().getPointId();
        Route route = new Route();
        route.setRouteName(P + "night round");
        // Route creation answers 201 with the new routeId in the result.
        TestServer.Reply addedRoute = TestServer.call("POST", "/route/", NOC, route);
        assertEquals(201, addedRoute.resultCode());
        String routeId = (String) ((Map<?, ?>) addedRoute.result()).get("routeId");
        RoutePoint onRoute = new RoutePoint();
        onRoute.setPointId(pointId);
        // Sequence number 3 is stored as given and listed back as routeSeqNum.
        onRoute.setRouteSeqNum(3);

        TestServer.Reply added = TestServer.call("PUT", "/route/add/point/?routeId=" + routeId, NOC,
                Collections.singletonList(onRoute));

        assertEquals(1, ((List<?>) added.result()).size());
        List<?> points = (List<?>) ((Map<?, ?>) TestServer.call("GET", "/route/point/?routeId=" + routeId, NOC, null)
                .result()).get("list");
        assertEquals(1, points.size());
        assertEquals(pointId, ((Map<?, ?>) points.get(0)).get("pointId"));
        assertEquals(3, ((Map<?, ?>) points.get(0)).get("routeSeqNum"));
        // Adding a point to a route id that does not exist gives 418.
        assertEquals(418, TestServer.call("PUT", "/route/add/point/?routeId=" + P + "none", NOC,
                Collections.singletonList(onRoute)).resultCode());

        // Deletion is done by a GLAM_ADMIN user; the reply returns the deleted route, and both its
        // row and its point links are gone.
        TestServer.user(P + "admin", "GLAM_ADMIN");
        TestServer.Reply deleted = TestServer.call("DELETE", "/route/" + routeId, P + "admin", null);

        assertEquals(P + "night round", ((Map<?, ?>) deleted.result()).get("routeName"));
        assertEquals(0, TestServer.count("select count(*) from glam_route where route_id = ?", routeId));
        assertEquals(0, TestServer.count("select count(*) from glam_route_has_glam_point where glam_route_route_id = ?", routeId));
    }

    /** A user without a route role may neither change routes nor the points on them. */
    @Test
    public void routeIsNotChangedByAUserWithoutARouteRole() throws Exception {
        TestServer.user(P + "operator", "GLAM_OPERATOR");
        Route route = new Route();
        route.setRouteName(P + "day round");
        RoutePoint onRoute = new RoutePoint();
        onRoute.setPointId(P + "none");
        List<RoutePoint> points = Collections.singletonList(onRoute);

        // Each of these four writes is refused to a GLAM_OPERATOR user, checked on the HTTP status
        // rather than on resultCode.
        assertEquals(403, TestServer.call("PUT", "/route/", P + "operator", route).status);
        assertEquals(403, TestServer.call("PUT", "/route/point/", P + "operator", point("hill")).status);
        assertEquals(403, TestServer.call("PUT", "/route/add/point/?routeId=" + P + "none", P + "operator", points).status);
        assertEquals(403, TestServer.call("PUT", "/route/update/point/?routeId=" + P + "none", P + "operator", points).status);
    }

    /** Removing points from a route is a deletion: as the other deletions, for GLAM_ADMIN only. */
    @Test
    public void pointsAreNotRemovedFromARouteByANonAdministrator() throws Exception {
        RoutePoint onRoute = new RoutePoint();
        onRoute.setPointId(P + "none");

        // The NOC user, who may add points to a route, still gets 403 when removing them.
        assertEquals(403, TestServer.call("DELETE", "/route/del/point/?routeId=" + P + "none", NOC,
                Collections.singletonList(onRoute)).status);
    }
}
