/*
 * Exposes JSON REST endpoints under /route for managing routes, route points and the links between
 * routes and points, turning each HTTP call into calls on the two injected DAOs. Reads build a
 * filter, count the matches, fetch a page and convert each stored entity to its API form through
 * ConverterRoute or ConverterMobilePoint. Writes follow a shared sequence: reject a null body as
 * bad request, run the matching validator, check uniqueness or existence, then convert and persist
 * with the caller's user id from SecurityUtils, mapping HibernateException to an internal error.
 * Every method reports its outcome through a ResultUtils status set on the returned result object.
 */
package com.elranix.glam.service;

import com.elranix.glam.converter.ConverterMobilePoint;
import com.elranix.glam.converter.ConverterRoute;
import com.elranix.glam.dao.MobilePointDao;
import com.elranix.glam.dao.RouteDao;
import com.elranix.glam.dao.result.GlamRoutePointResult;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.dbo.GlamRoute;
import com.elranix.glam.dbo.GlamRouteHasPoint;
import com.elranix.glam.filter.GlamFilter;
import com.elranix.glam.mobile.api.Route;
import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.validater.ValidateRoute;
import com.elranix.glam.validater.ValidateRoutePoint;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Component;

/**
 * Registered both as a Spring bean and as the JAX-RS resource for /route. The three delete
 * endpoints admit only GLAM_ADMIN, while every other endpoint also admits GLAM_NOC, ROLE_ADMIN and
 * GLAM_SUPERVISOR.
 */
@Component
@Path("/route")
public class GlamRouteService{

    /**
     * Shared by all endpoints to record lookup misses and persistence failures, with the exception
     * text appended to the message.
     */
    private static final Logger logger = Logger.getLogger(GlamRouteService.class);

    /**
     * Route DAO, injected by bean name. Besides route CRUD, the point deletion uses it to clear
     * route links, and the three route-point link endpoints delegate their batch work to it.
     */
    @InjectParam("daoRoute")
    RouteDao daoRoute;
    
    /**
     * Point DAO, injected by bean name; it builds the point filters and performs the point create,
     * update and delete.
     */
    @InjectParam("daoMobilePoint")
    MobilePointDao daoMobilePoint;
    
    /**
     * Returns one page of routes filtered by routeName, sorted by routeName ascending. The total
     * is counted with the same filter before the page is fetched, so totRowCount covers all
     * matches while the list holds only this page. For example, limit 25 and offset 50 against 60
     * matches still reports a total of 60.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "ROLE_ADMIN", "GLAM_SUPERVISOR"})
    @GET
    @Path("/")
    @Produces("application/json")
    public Result<PaginationList<Route>> allRoutes(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("routeName") @QueryParam("orderon") String orderOn,
            @DefaultValue("asc") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("routeName") String routeName
            ) {
        Result<PaginationList<Route>> result = new Result<PaginationList<Route>>();
        PaginationList<Route> pagingList = new PaginationList<Route>();
        // The paging list is attached before it is filled, so the rows added below appear in the
        // returned result.
        result.setResult(pagingList);
        Criterion filter = daoRoute.buildFilter(routeName);
        // The same Criterion instance is used for the count and the fetch, which keeps the total
        // consistent with the rows returned.
        int cnt = daoRoute.getCount(GlamRoute.class, filter);
        pagingList.setQueryOffset(offset);
        pagingList.setQueryRowCount(limit);
        pagingList.setTotRowCount(cnt);
        Order order = Order.asc("routeName");
        List<GlamRoute> routes = daoRoute.getList(GlamRoute.class, limit, offset, order, filter);
        // A null list from the DAO leaves the page empty but is still reported as ok.
        if (routes != null){
            ConverterRoute conv = new ConverterRoute();
            for (GlamRoute r : routes){
                pagingList.getList().add(conv.toAPIInstance(r));
            }
        }
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Supplies route names for autocomplete. The filter text goes through buildAutoFilter, and
     * only the name of each matching route is returned, sorted by routeName ascending, with no
     * total count.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "ROLE_ADMIN", "GLAM_SUPERVISOR"})
    @GET
    @Path("/auto/description/")
    @Produces("application/json")
    public Result<List<String>> routeAutoDescription(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("routeName") @QueryParam("orderon") String orderOn,
            @DefaultValue("asc") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match
            ) {
        Result<List<String>> result = new Result<List<String>>();
        result.setResult(new ArrayList<String>());
        Criterion filterCrit = daoRoute.buildAutoFilter(filter);
        Order order = Order.asc("routeName");
        List<GlamRoute> routes = daoRoute.getList(GlamRoute.class, limit, offset, order, filterCrit);
        if (routes != null){
            ConverterRoute conv = new ConverterRoute();
            for (GlamRoute r : routes){
                result.getResult().add(r.getRouteName());
            }
        }
        ResultUtils.ok(result);
        return result;
    }
    
    /**
     * Creates a route after validation and a name uniqueness check. The response body is the
     * request object itself, so the id assigned by the DAO is written back into it and reaches the
     * caller.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "ROLE_ADMIN", "GLAM_SUPERVISOR"})
    @POST
    @Path("/")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<Route, ServiceErrorList> addRoute(Route route) throws IOException{
        ServiceResult<Route, ServiceErrorList> result = new ServiceResult<Route, ServiceErrorList>();
        if (route != null){
            result.setResult(route);
            ValidationErrorList validationErrors = new ValidateRoute().validate(route);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            // Validation errors are copied into a service error list so that a later uniqueness
            // error can be added to the same list.
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            ConverterRoute conv = new ConverterRoute();
            if (serviceErrorList.getServiceErrorList().isEmpty()){
                //uniqueness test for route name
                int cntRoute = daoRoute.getCount(GlamRoute.class, Expression.eq("routeName", route.getRouteName()));
                // Even one stored route with the same name rejects the request with a
                // UniquenessError on routeName.
                if (cntRoute <= 0){
                    GlamRoute dboRoute = conv.toDBOInstance(route);
                    try{
                        String userId = SecurityUtils.getUserId();
                        dboRoute.setLastChangedBy(userId);
                        // The id returned by addWithHistory is set on the request object, which
                        // was already made the result body at the start.
                        String id = daoRoute.addWithHistory(dboRoute, SecurityUtils.getUserId());
                        route.setRouteId(id);
                        ResultUtils.created(result);
                    } catch (HibernateException ex){
                        // Only HibernateException is caught here; it becomes an internal error
                        // status while the body still holds the submitted route.
                        logger.error("Could not add the route. " + ex);
                        ResultUtils.internal_error(result);
                    }
                } else {
                    ResultUtils.not_acceptable(result);
                    UniquenessError uniqueErr = new UniquenessError();
                    uniqueErr.setFieldName("routeName");
                    serviceErrorList.add(uniqueErr);
                    result.setServiceResult(serviceErrorList);
                }
            } else {
                // Field validation failures return the error list without any database access.
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Validates the body, loads the stored route by routeId, then copies the API fields onto that
     * loaded entity before saving it with the caller's user id.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "ROLE_ADMIN", "GLAM_SUPERVISOR"})
    @PUT
    @Path("/")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<Route, ServiceErrorList> updateRoute(Route route) throws IOException{
        ServiceResult<Route, ServiceErrorList> result = new ServiceResult<Route, ServiceErrorList>();
        if (route != null){
            result.setResult(route);
            ValidationErrorList validationErrors = new ValidateRoute().validate(route);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            ConverterRoute conv = new ConverterRoute();
            if (serviceErrorList.getServiceErrorList().isEmpty()){
                GlamRoute dboRoute = daoRoute.findBy(GlamRoute.class, Expression.eq("routeId", route.getRouteId()));
                // An unknown id clears the response body and reports teapot, the status this class
                // uses for a missing record.
                if (dboRoute == null){
                    logger.warn("Specified route could not be found on system.");
                    result.setResult(null);
                    ResultUtils.teapot(result);
                } else {
                    try {
                        conv.updateDBOIntance(route, dboRoute);
                        // The converter writes onto the entity that was loaded, and
                        // updateWithHistory then saves that same instance under the caller's user
                        // id.
                        daoRoute.updateWithHistory(dboRoute, SecurityUtils.getUserId());
                        ResultUtils.updated(result);
                    } catch (HibernateException ex){
                        logger.error("Could not add the route. " + ex);
                        ResultUtils.internal_error(result);
                    }
                }
            } else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }
    
    /**
     * Deletes the route named in the path and returns it in API form as confirmation, built from
     * the entity after the delete call. A missing route reports teapot. The lookup sits inside the
     * try, so a Hibernate failure during either the lookup or the delete maps to an internal
     * error.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/{routeId}")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<Route, ServiceErrorList> deleteRouteById(
            @PathParam("routeId") String routeId
            ) throws IOException{
        ServiceResult<Route, ServiceErrorList> result = new ServiceResult<Route, ServiceErrorList>();
        if (routeId != null){
            try {
                GlamRoute dboRoute = daoRoute.findBy(GlamRoute.class, Expression.eq("routeId", routeId));
                if (dboRoute == null){
                    logger.warn("Specified route could not be found on system.");
                    ResultUtils.teapot(result);
                } else {
                    daoRoute.deleteWithHistory(dboRoute, SecurityUtils.getUserId());
                    result.setResult(new ConverterRoute().toAPIInstance(dboRoute));
                    // A successful delete is reported with the updated status, as in the other
                    // delete endpoints.
                    ResultUtils.updated(result);
                }
            } catch (HibernateException ex){
                logger.error("Could not delete the route. " + ex);
                ResultUtils.internal_error(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }
    

    
    /**
     * Returns one page of points filtered by description and id. A second filter built from
     * routeId and notRouteId is passed separately to both the count and the fetch, so the total
     * and the page agree. Here orderOn and orderBy are passed through to the DAO.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "ROLE_ADMIN", "GLAM_SUPERVISOR"})
    @GET
    @Path("/point/")
    @Produces("application/json")
    public Result<PaginationList<RoutePoint>> allPoints(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("pointDesc") @QueryParam("orderon") String orderOn,
            @DefaultValue("asc") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("pointDescription") String pointDescription,
            @DefaultValue("") @QueryParam("pointId") String pointId,
            @DefaultValue("") @QueryParam("routeId") String routeId,
            @DefaultValue("") @QueryParam("notRouteId") String notRouteId
            ) {
        Result<PaginationList<RoutePoint>> result = new Result<PaginationList<RoutePoint>>();
        PaginationList<RoutePoint> pagingList = new PaginationList<RoutePoint>();
        result.setResult(pagingList);
        GlamFilter filter = daoMobilePoint.buildFilter(pointDescription, pointId);
        GlamFilter routefilter = daoMobilePoint.buildRouteFilterAlt(routeId, notRouteId);
        int cnt = daoMobilePoint.getCount(filter, routefilter);
        pagingList.setQueryOffset(offset);
        pagingList.setQueryRowCount(limit);
        pagingList.setTotRowCount(cnt);
        List<GlamPoint> points = daoMobilePoint.getPoints(limit, offset, orderOn, orderBy, filter, routefilter);
        if (points != null){
            ConverterMobilePoint conv = new ConverterMobilePoint();
            for (GlamPoint p : points){
                // Each point is converted first, then given a route sequence number from its route
                // links.
                RoutePoint rp = conv.toAPIInstance(p);
                // retrieve the sequence number
                if (!p.getRoutePoints().isEmpty()){
                    for (GlamRouteHasPoint glamRp : p.getRoutePoints()){
                        rp.setRouteSeqNum(glamRp.getRoutePointSeqNum());
                        break;
                    }
                }
                pagingList.getList().add(rp);
            }
        }
        ResultUtils.ok(result);
        return result;
    }
    
    /**
     * Supplies point descriptions for autocomplete from buildAutoFilter, passing a newly created
     * GlamFilter in the route filter slot of getPoints. Only descriptions are returned, without a
     * count.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "ROLE_ADMIN", "GLAM_SUPERVISOR"})
    @GET
    @Path("/point/auto/description/")
    @Produces("application/json")
    public Result<List<String>> autoCompletePointDescription(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("pointDesc") @QueryParam("orderon") String orderOn,
            @DefaultValue("asc") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("") @QueryParam("routeId") String routeId,
            @DefaultValue("") @QueryParam("notRouteId") String notRouteId
            ) {
        Result<List<String>> result = new Result<List<String>>();
        result.setResult(new ArrayList<String>());
        GlamFilter glamFilter = daoMobilePoint.buildAutoFilter(filter);
        GlamFilter routeFilter = new GlamFilter();
        List<GlamPoint> points = daoMobilePoint.getPoints(limit, offset, orderOn, orderBy, glamFilter, routeFilter);
        if (points != null){
            ConverterMobilePoint conv = new ConverterMobilePoint();
            for (GlamPoint p : points){
                result.getResult().add(p.getPointDesc());
            }
        }
        ResultUtils.ok(result);
        return result;
    }    

    /**
     * Creates a point after validation and a uniqueness check on its description. The createDomain
     * flag is forwarded to the DAO. Only when the flag is set is the domain id from the DAO result
     * copied back onto the request object, which is also the response body.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "ROLE_ADMIN", "GLAM_SUPERVISOR"})
    @POST
    @Path("/point/")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<RoutePoint, ServiceErrorList> addRoutePoint(
            @DefaultValue("false") @QueryParam("createDomain") boolean createDomain,
            RoutePoint point) throws IOException{
        ServiceResult<RoutePoint, ServiceErrorList> result = new ServiceResult<RoutePoint, ServiceErrorList>();
        if (point != null){
            result.setResult(point);
            ValidationErrorList validationErrors = new ValidateRoutePoint().validate(point);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            ConverterMobilePoint conv = new ConverterMobilePoint();
            if (serviceErrorList.getServiceErrorList().isEmpty()){
                // uniqueness on point description
                int descUsage = daoMobilePoint.getCount(GlamPoint.class, Expression.eq("pointDesc", point.getPointDescription()));
                if (descUsage <= 0){
                    String userId = SecurityUtils.getUserId();
                    GlamPoint dboPoint = conv.toDBOInstance(point);
                    // The user id is stamped on the entity before the DAO call, since
                    // addRoutePoint here receives no user argument.
                    dboPoint.setLastChangedBy(userId);
                    try{
                        RoutePoint rp = daoMobilePoint.addRoutePoint(dboPoint, createDomain);
                        // The new point id comes from the RoutePoint that the DAO returns, not
                        // from the entity passed in.
                        point.setPointId(rp.getPointId());
                        if (createDomain) point.setDomainId(rp.getDomainId());
                        ResultUtils.created(result);
                    } catch (HibernateException ex){
                        logger.error("Could not add the route point. " + ex);
                        ResultUtils.internal_error(result);
                    }
                } else {
                    UniquenessError uniqueErr = new UniquenessError();
                    uniqueErr.setFieldName("pointDescription");
                    serviceErrorList.add(uniqueErr);
                    ResultUtils.not_acceptable(result);
                    result.setServiceResult(serviceErrorList);
                }
            } else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }
    
    /**
     * Validates the body, loads the stored point by pointId, copies the API fields onto it and
     * saves it through updateRoutePoint, forwarding updateDomain. An unknown id clears the body
     * and reports teapot.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "ROLE_ADMIN", "GLAM_SUPERVISOR"})
    @PUT
    @Path("/point/")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<RoutePoint, ServiceErrorList> updateRoutePoint(
            @DefaultValue("false") @QueryParam("updateDomain") boolean updateDomain,
            RoutePoint point) throws IOException{
        ServiceResult<RoutePoint, ServiceErrorList> result = new ServiceResult<RoutePoint, ServiceErrorList>();
        if (point != null){
            result.setResult(point);
            ValidationErrorList validationErrors = new ValidateRoutePoint().validate(point);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            ConverterMobilePoint conv = new ConverterMobilePoint();
            if (serviceErrorList.getServiceErrorList().isEmpty()){
                GlamPoint dboPoint = (GlamPoint) (Object) daoMobilePoint.findBy(GlamPoint.class, Expression.eq("pointId", point.getPointId()));
                if (dboPoint == null){
                    result.setResult(null);
                    ResultUtils.teapot(result);
                } else {
                    try {
                        conv.updateDBOIntance(point, dboPoint);
                        daoMobilePoint.updateRoutePoint(dboPoint, updateDomain);
                        ResultUtils.updated(result);
                    } catch (HibernateException ex){
                        logger.error("Could not add the route point. " + ex);
                        ResultUtils.internal_error(result);
                    }
                }
            } else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Deletes a point by its path id, passing deleteDomain to the DAO, and returns the removed
     * point in API form built from the entity after the delete.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/point/{pointId}")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<RoutePoint, ServiceErrorList> deleteRoutePointById(
            @DefaultValue("false") @QueryParam("deleteDomain") boolean deleteDomain,
            @PathParam("pointId") String pointId
            ) throws IOException{
        ServiceResult<RoutePoint, ServiceErrorList> result = new ServiceResult<RoutePoint, ServiceErrorList>();
        if (pointId != null){
            try {
                GlamPoint dboPoint = (GlamPoint) (Object) daoMobilePoint.findBy(GlamPoint.class, Expression.eq("pointId", pointId));
                if (dboPoint == null){
                    logger.warn("Could not find specified point to delete.");
                    ResultUtils.teapot(result);
                } else {
                    // Links from routes to this point are removed before the point itself, so no
                    // route keeps an entry for a point that no longer exists. Both DAO calls run
                    // inside the same try, so a Hibernate failure in either maps to an internal
                    // error.
                    daoRoute.removeGlamRouteHasPointByPointId(pointId);
                    daoMobilePoint.deleteRoutePoint(dboPoint, deleteDomain);
                    ((ServiceResult) result).setResult(new ConverterMobilePoint().toAPIInstance(dboPoint));
                    ResultUtils.updated(result);
                }
            } catch (HibernateException ex){
                logger.error("Could not delete the route point. " + ex);
                ResultUtils.internal_error(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }
        
    /**
     * Links a batch of points to the route given by routeId. The per-point work is delegated to
     * the DAO, which returns the route id, the points that succeeded and the errors for the rest.
     * A null route id in that result means the route was not found. A batch with no successes and
     * at least one error is not acceptable. Any success, even partial, is reported as updated with
     * both lists; for example, 2 added and 1 rejected returns the 2 points plus 1 error.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "ROLE_ADMIN", "GLAM_SUPERVISOR"})
    @PUT
    @Path("/add/point/")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<List<RoutePoint>, ServiceErrorList> addPointToRoute(
            @DefaultValue("") @QueryParam("routeId") String routeId,
            List<RoutePoint> points
            ) throws IOException{
        // Empty result and error lists are set up front so that the bad request and missing route
        // responses still carry lists rather than null.
        ServiceResult<List<RoutePoint>, ServiceErrorList> result = new ServiceResult<List<RoutePoint>, ServiceErrorList>();
        List<RoutePoint> successfull = new ArrayList<RoutePoint>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successfull);
        result.setServiceResult(errors);
        String userId = SecurityUtils.getUserId();
        // routeId defaults to the empty string when the query parameter is absent, so the
        // emptiness test is what catches a missing parameter.
        if (routeId != null && !routeId.isEmpty() && points != null){
            GlamRoutePointResult addRouteResult = daoRoute.addGlamRouteHasPoint(routeId, points, userId);
            if (addRouteResult.getRouteId() != null){
                // When both lists come back empty, this test fails and the call is reported as
                // updated with no points.
                if (addRouteResult.getSuccessfulPoints().isEmpty() && addRouteResult.getServiceErrorList().size() > 0){
                    result.setServiceResult(addRouteResult.getServiceErrorList());
                    ResultUtils.not_acceptable(result);
                } else {
                    result.setResult(addRouteResult.getSuccessfulPoints());
                    if (!addRouteResult.getServiceErrorList().isEmpty()) result.setServiceResult(addRouteResult.getServiceErrorList());
                    ResultUtils.updated(result);
                }
            } else {
                logger.error("Could not find specified route.");
                ResultUtils.teapot(result);
            }
        } else {
            logger.error("No route specified to which the points are to be added.");
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Follows the same flow and status rules as addPointToRoute, but calls updateGlamRouteHasPoint
     * to change existing route links instead of adding new ones.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "ROLE_ADMIN", "GLAM_SUPERVISOR"})
    @PUT
    @Path("/update/point/")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<List<RoutePoint>, ServiceErrorList> updatePointOnRoute(
            @DefaultValue("") @QueryParam("routeId") String routeId,
            List<RoutePoint> points
            ) throws IOException{
        ServiceResult<List<RoutePoint>, ServiceErrorList> result = new ServiceResult<List<RoutePoint>, ServiceErrorList>();
        List<RoutePoint> successfull = new ArrayList<RoutePoint>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successfull);
        result.setServiceResult(errors);
        String userId = SecurityUtils.getUserId();
        if (routeId != null && !routeId.isEmpty() && points != null){
            GlamRoutePointResult addRouteResult = daoRoute.updateGlamRouteHasPoint(routeId, points, userId);
            if (addRouteResult.getRouteId() != null){
                // Not acceptable only when nothing succeeded and at least one error exists; a
                // partial success falls through to updated.
                if (addRouteResult.getSuccessfulPoints().isEmpty() && addRouteResult.getServiceErrorList().size() > 0){
                    result.setServiceResult(addRouteResult.getServiceErrorList());
                    ResultUtils.not_acceptable(result);
                } else {
                    result.setResult(addRouteResult.getSuccessfulPoints());
                    if (!addRouteResult.getServiceErrorList().isEmpty()) result.setServiceResult(addRouteResult.getServiceErrorList());
                    ResultUtils.updated(result);
                }
            } else {
                logger.error("Could not find specified route.");
                ResultUtils.teapot(result);
            }
        } else {
            logger.error("No route specified to which the points are to be added.");
            ResultUtils.bad_request(result);
        }
        return result;
    }
    
    /**
     * Removes the listed points from the route, with the same outcome rules as the add and update
     * endpoints, and is restricted to GLAM_ADMIN. A missing or empty routeId, or a null list, is a
     * bad request and is not logged.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/del/point/")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<List<RoutePoint>, ServiceErrorList> removePointFromRoute(
            @DefaultValue("") @QueryParam("routeId") String routeId,
            List<RoutePoint> points
            ) throws IOException{
        ServiceResult<List<RoutePoint>, ServiceErrorList> result = new ServiceResult<List<RoutePoint>, ServiceErrorList>();
        List<RoutePoint> successfull = new ArrayList<RoutePoint>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successfull);
        result.setServiceResult(errors);
        String userId = SecurityUtils.getUserId();
        if (routeId != null && !routeId.isEmpty() && points != null){
            GlamRoutePointResult delRouteResult = daoRoute.removeGlamRouteHasPoint(routeId, points, userId);
            if (delRouteResult.getRouteId() != null){
                if (delRouteResult.getSuccessfulPoints().isEmpty() && delRouteResult.getServiceErrorList().size() > 0){
                    result.setServiceResult(delRouteResult.getServiceErrorList());
                    ResultUtils.not_acceptable(result);
                } else {
                    // Points the DAO reports as removed become the response body; per-point errors
                    // are attached only when at least one was returned.
                    result.setResult(delRouteResult.getSuccessfulPoints());
                    if (!delRouteResult.getServiceErrorList().isEmpty()) result.setServiceResult(delRouteResult.getServiceErrorList());
                    ResultUtils.updated(result);
                }
            } else {
                logger.error("Could not find specified route.");
                ResultUtils.teapot(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }
}
