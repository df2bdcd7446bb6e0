/*
 * Serves REST endpoints for site ATM cash management: a paged site ATM listing, three autocomplete
 * lookups, a batch add or update, and a paged log listing with a confirm step. Each handler builds
 * a new DaoSiteCashManagement from the injected SessionFactory, hands its query or write to it,
 * and wraps what comes back in a Result or ServiceResult whose status ResultUtils sets. The
 * handlers share no state apart from that session factory, so calls need no particular order. POST
 * and PUT on the root path both run the same addOrUpdate routine.
 */
package com.elranix.sog.logic.service;

import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.SiteATM;
import com.elranix.sog.logic.api.SiteATMLog;
import com.elranix.sog.logic.dao.DaoSiteCashManagement;
import com.elranix.sog.logic.dbo.GlamSiteCashManagement;
import com.sun.jersey.api.core.InjectParam;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

@Component
@Path("/cash/management")
public class ServiceCashManagement {
    private static final Logger logger = LogManager.getLogger(ServiceCashManagement.class);

    /**
     * Filled in by Jersey's InjectParam. Each handler passes it to a new DAO, so every request
     * gets its own DAO instance.
     */
    @InjectParam
    SessionFactory sessionFactory;


    /**
     * Lists site ATMs one page at a time for read-level roles. The DAO fetches the page and a
     * separate total count, and both go back to the client along with the query window it asked
     * for.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "GLAM_CASH_MANAGEMENT", "GLAM_SITE_APPROVER"})
    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public Result<PaginationList<SiteATM>> all(@DefaultValue("25") @QueryParam("limit") int limit,
                                              @DefaultValue("0") @QueryParam("offset") int offset,
                                              @DefaultValue("description") @QueryParam("orderon") String orderOn,
                                              @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
                                              @DefaultValue("") @QueryParam("deleted") String deleted,
                                              @DefaultValue("") @QueryParam("siteNumber") String siteNumber,
                                              @DefaultValue("") @QueryParam("porId") String porId,
                                              @DefaultValue("") @QueryParam("siteName") String siteName,
                                              @DefaultValue("") @QueryParam("atmName") String atmName,
                                              @DefaultValue("") @QueryParam("routeId") String routeId,
                                              @DefaultValue("") @QueryParam("routeDescription") String routeDescription) {
        // The pagination holder is attached to the result before it is filled, and the setters
        // below change that same object, so the client sees the filled page.
        Result<PaginationList<SiteATM>> result = new Result<>();
        PaginationList<SiteATM> sites = new PaginationList<>();
        result.setResult(sites);

        // The requested window goes back unchanged. For example, limit 25 and offset 50 come back
        // as 25 and 50, which is the third page of 25.
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        DaoSiteCashManagement daoSite = new DaoSiteCashManagement(sessionFactory);
        // Only siteNumber, porId, siteName and atmName go into the criterion that the DAO builds.
        Criterion filter = daoSite.buildFilter(siteNumber, porId, siteName, atmName);
        // The sort argument that reaches the DAO is the orderby value ("DESC" by default),
        // together with limit and offset.
        CenterResult<SiteATM> serviceResult = daoSite.getSiteAtmList(limit, offset, orderBy, filter);
        sites.setList(serviceResult.getList());
        // The total is the DAO's count of all matching rows, not the size of this page, so the
        // client can work out how many pages there are.
        sites.setTotRowCount(serviceResult.getCount());
        // The status is set to ok once the DAO returns. An exception from the DAO leaves this
        // method before any status is set.
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Autocomplete lookup that returns the porId of each record the DAO matches on filter and
     * match, up to limit, including deleted records when isDeleted is true.
     */
    @GET
    @Path("/auto/atm/serial")
    @Produces({MediaType.APPLICATION_JSON})
    public Result<List<String>> autoCompleteAssetSerial(@DefaultValue("25") @QueryParam("limit") int limit,
                                                        @DefaultValue("0") @QueryParam("offset") int offset,
                                                        @DefaultValue("") @QueryParam("filter") String filter,
                                                        @DefaultValue("") @QueryParam("match") String match,
                                                        @DefaultValue("") @QueryParam("domainId") String domainId,
                                                        @DefaultValue("true") @QueryParam("descend") boolean descend,
                                                        @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {
        Result<List<String>> result = new Result<>();
        // The status is set to ok before the query runs, so an empty list still comes back as ok.
        ResultUtils.ok(result);

        DaoSiteCashManagement daoGlamSite = new DaoSiteCashManagement(sessionFactory);
        List<GlamSiteCashManagement> autoList = daoGlamSite.getAutoAtmSerial(filter, match, limit, isDeleted);
        List<String> lockDesc = new ArrayList<>();
        // The list is attached before the loop fills it, so the result refers to the filled list.
        result.setResult(lockDesc);
        for (GlamSiteCashManagement autoItem : autoList) {
            // The serial is read from the composite primary key of each record. The values keep
            // the DAO's order, and any duplicates are kept.
            lockDesc.add(autoItem.getGlamSiteCashManagementPK().getPorId());
        }
        return result;
    }

    /**
     * Works like the serial lookup but returns each matched record's site name, as given by
     * getAutoSiteName.
     */
    @GET
    @Path("/auto/site/name")
    @Produces({MediaType.APPLICATION_JSON})
    public Result<List<String>> autoCompleteSiteName(@DefaultValue("25") @QueryParam("limit") int limit,
                                                        @DefaultValue("0") @QueryParam("offset") int offset,
                                                        @DefaultValue("") @QueryParam("filter") String filter,
                                                        @DefaultValue("") @QueryParam("match") String match,
                                                        @DefaultValue("") @QueryParam("domainId") String domainId,
                                                        @DefaultValue("true") @QueryParam("descend") boolean descend,
                                                        @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {
        Result<List<String>> result = new Result<>();
        ResultUtils.ok(result);

        DaoSiteCashManagement daoGlamSite = new DaoSiteCashManagement(sessionFactory);
        List<GlamSiteCashManagement> autoList = daoGlamSite.getAutoSiteName(filter, match, limit, isDeleted);
        List<String> lockDesc = new ArrayList<>();
        result.setResult(lockDesc);
        for (GlamSiteCashManagement autoItem : autoList) {
            lockDesc.add(autoItem.getSiteName());
        }
        return result;
    }

    /**
     * Works like the serial lookup but returns each matched record's endpoint name, as given by
     * getAutoAtmName.
     */
    @GET
    @Path("/auto/atm/name")
    @Produces({MediaType.APPLICATION_JSON})
    public Result<List<String>> autoCompleteAtmName(@DefaultValue("25") @QueryParam("limit") int limit,
                                                    @DefaultValue("0") @QueryParam("offset") int offset,
                                                    @DefaultValue("") @QueryParam("filter") String filter,
                                                    @DefaultValue("") @QueryParam("match") String match,
                                                    @DefaultValue("") @QueryParam("domainId") String domainId,
                                                    @DefaultValue("true") @QueryParam("descend") boolean descend,
                                                    @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {
        Result<List<String>> result = new Result<>();
        ResultUtils.ok(result);

        DaoSiteCashManagement daoGlamSite = new DaoSiteCashManagement(sessionFactory);
        List<GlamSiteCashManagement> autoList = daoGlamSite.getAutoAtmName(filter, match, limit, isDeleted);
        List<String> lockDesc = new ArrayList<>();
        result.setResult(lockDesc);
        for (GlamSiteCashManagement autoItem : autoList) {
            lockDesc.add(autoItem.getEndpointName());
        }
        return result;
    }

    /**
     * PUT and POST both go to addOrUpdate, so it is the DAO that decides whether each item is
     * inserted or updated.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @PUT
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<List<SiteATM>, MultiServiceErrorList<SiteATM>> update(List<SiteATM> siteAtms) {
        return addOrUpdate(siteAtms);
    }

    @RolesAllowed({"GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @POST
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<List<SiteATM>, MultiServiceErrorList<SiteATM>> add(List<SiteATM> siteAtms) {
        return addOrUpdate(siteAtms);
    }

    /**
     * Adds or updates a batch of site ATMs. The error list is attached to the result before the
     * DAO runs, so any per-item errors the DAO records in it reach the client. The call counts as
     * ok when the DAO returns at least one item. For example, if three items are sent and the DAO
     * returns two, the result is ok with those two, and the error list carries whatever the DAO
     * recorded. A null or empty return gives not_acceptable.
     */
    protected ServiceResult<List<SiteATM>, MultiServiceErrorList<SiteATM>> addOrUpdate(List<SiteATM> siteAtms) {
        ServiceResult<List<SiteATM>, MultiServiceErrorList<SiteATM>> result = new ServiceResult<>();
        MultiServiceErrorList<SiteATM> multiErrorList = new MultiServiceErrorList<>();
        result.setServiceResult(multiErrorList);
        DaoSiteCashManagement daoSite = new DaoSiteCashManagement(sessionFactory);
        List<SiteATM> addedSiteAtmList = daoSite.addUpdateAtmList(siteAtms, multiErrorList);
        if (addedSiteAtmList != null && !addedSiteAtmList.isEmpty()) {
            result.setResult(addedSiteAtmList);
            ResultUtils.ok(result);
        } else { //failed creation
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * Lists cash management log entries one page at a time. The default limit is 100, higher than
     * the listing above.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @GET
    @Path("/logs")
    @Produces({MediaType.APPLICATION_JSON})
    public Result<PaginationList<SiteATMLog>> getCashManagementLogs(@DefaultValue("100") @QueryParam("limit") int limit,
                                                                    @DefaultValue("0") @QueryParam("offset") int offset,
                                                                    @DefaultValue("description") @QueryParam("orderon") String orderOn,
                                                                    @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
                                                                    @DefaultValue("") @QueryParam("deleted") String deleted,
                                                                    @DefaultValue("") @QueryParam("siteNumber") String siteNumber,
                                                                    @DefaultValue("") @QueryParam("porId") String porId,
                                                                    @DefaultValue("") @QueryParam("siteName") String siteName,
                                                                    @DefaultValue("") @QueryParam("atmName") String atmName,
                                                                    @DefaultValue("") @QueryParam("routeId") String routeId,
                                                                    @DefaultValue("") @QueryParam("routeDescription") String routeDescription,
                                                                    @DefaultValue("UNCONFIRMED") @QueryParam("confirmation") String confirmation) {
        Result<PaginationList<SiteATMLog>> result = new Result<>();
        PaginationList<SiteATMLog> sites = new PaginationList<>();
        result.setResult(sites);

        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        DaoSiteCashManagement daoSite = new DaoSiteCashManagement(sessionFactory);
        // confirmation defaults to "UNCONFIRMED" and goes into the log filter together with
        // siteNumber and porId.
        Criterion filter = daoSite.buildCashLogsFilter(siteNumber, porId, confirmation);
        CenterResult<SiteATMLog> serviceResult = daoSite.getCashManagementLogs(limit, offset, orderBy, filter);
        sites.setList(serviceResult.getList());
        // As in the site listing, the total is the DAO's full match count, not the size of this
        // page.
        sites.setTotRowCount(serviceResult.getCount());
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Marks the posted log entries as confirmed through the DAO and returns whatever list the DAO
     * gives back.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @PUT
    @Path("/logs/confirm")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Result<List<SiteATMLog>> confirmCashManagementLogs(List<SiteATMLog> logs) {
        Result<List<SiteATMLog>> result = new Result<>();

        DaoSiteCashManagement daoSite = new DaoSiteCashManagement(sessionFactory);

        List<SiteATMLog> confirmedLogs = daoSite.confirmCashManagement(logs);
        result.setResult(confirmedLogs);
        // The status is ok whenever confirmCashManagement returns. A failure can only show up as
        // an exception from the DAO.
        ResultUtils.ok(result);
        return result;
    }

}
