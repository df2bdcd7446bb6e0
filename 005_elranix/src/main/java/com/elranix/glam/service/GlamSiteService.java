/*
 * Exposes site listing, creation, update, deletion and lock assignment as JSON REST endpoints.
 * Every handler creates a SiteDao from the injected SessionFactory and hands it the request data.
 * The four write handlers also create one ServiceErrorList that is attached to the response at the
 * start and passed down to the DAO, which adds its failures to it. The response status then
 * depends only on whether that list is empty: ok when it is, not acceptable when it is not. The
 * listing handler has no error path and always answers ok.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.Site;
import com.elranix.glam.dao.SiteDao;
import com.elranix.glam.dao.result.GlamSiteResult;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.validater.ValidateSite;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.sun.jersey.api.core.InjectParam;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.Authorization;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

/**
 * REST endpoints under /site for listing, creating, updating and deleting sites and assigning
 * locks to them. Left out of the scan: ServiceGlamSite serves /site, with the rest of this class's
 * endpoints moved into it. Each request builds its own DAO from the injected SessionFactory, so no
 * DAO state carries over between requests.
 */
@Component
@Path("/site")
@Api(value = "Site service", authorizations = {@Authorization(value = "basicAuth")})
public class GlamSiteService {

    // Used only for debug messages, and each call is wrapped in isDebugEnabled so the string
    // concatenation is skipped when debug logging is off.
    private static final Logger logger = Logger.getLogger(GlamSiteService.class);

    // Supplied through Jersey's InjectParam and must be set before any endpoint runs, because
    // every handler passes it straight into a new SiteDao.
    @InjectParam
    SessionFactory sessionFactory;

    /**
     * Site REST Service.
     *
     * @param limit limit on the amount of sites to return
     * @param offset offset on the amount of sites to return
     * @param orderOn field to order the sites on
     * @param showLocks Whether to return locks
     * @return Returns list of sites(NOTE this is not a ServiceResult)
     */
    @ApiOperation(value = "Retrieve GLAM Sites")
    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public Result<PaginationList<Site>> all(@DefaultValue("25") @QueryParam("limit") int limit,
        @DefaultValue("0") @QueryParam("offset") int offset,
        @DefaultValue("name") @QueryParam("orderon") String orderOn,
        @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
        @DefaultValue("true") @QueryParam("showlocks") Boolean showLocks,
        @DefaultValue("") @QueryParam("siteId") String filterSiteId,
        @DefaultValue("") @QueryParam("name") String filterName,
        @DefaultValue("") @QueryParam("description") String filterDescription,
        @DefaultValue("") @QueryParam("code") String filterCode,
        @DefaultValue("") @QueryParam("address") String filterAddress,
        @DefaultValue("false") @QueryParam("domained") Boolean domained,
        @DefaultValue("") @QueryParam("lockId") String filterLockId,
        @DefaultValue("") @QueryParam("lockdescription") String filterLockDescription) {

        // The pagination list is placed in the result before it is filled, and the remaining
        // setters fill it afterwards.
        Result<PaginationList<Site>> result = new Result<>();
        PaginationList<Site> sites = new PaginationList<>();
        final SiteDao siteDao = new SiteDao(sessionFactory);
        result.setResult(sites);
        // Offset and limit are echoed back so the caller knows which page it received; for
        // example, limit 25 with offset 50 asks for rows 51 to 75.
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        //Get the filter
        Criterion filter = siteDao.buildFilter(filterSiteId, filterName, filterCode, filterAddress);
        // Lock criteria are built as a separate Criterion because getAll takes them as their own
        // argument, apart from the site filter.
        Criterion filterLocks = siteDao.buildLockFilter(filterLockId, filterLockDescription);

        // getAll returns both the page of sites and a count, so a single call supplies the list
        // and the total.
        GlamSiteResult<Site> serviceResult = siteDao.getAll(limit, offset, orderOn, orderBy, showLocks, domained, filter, filterLocks);
        sites.setList(serviceResult.getList());
        // The total row count comes from the DAO result, not from the list size, so it can exceed
        // limit and let the client work out how many pages exist.
        sites.setTotRowCount(serviceResult.getCount());
        // Marked ok unconditionally; this endpoint has no validation or error branch.
        ResultUtils.ok(result);

        return result;
    }

    /**
     * Site REST Service.
     *
     * @param siteCreateInput
     * @return Returns a ServiceResult
     */
    @ApiOperation(value = "Create GLAM Sites")
    @POST
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<Site, ServiceErrorList> create(final Site siteCreateInput) {

        // The error list is attached to the result before any work, so errors from both validation
        // and the DAO show up in the response.
        ServiceResult<Site, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        final SiteDao siteDao = new SiteDao(sessionFactory);

        //Validation Starts
        //Validate input
        ValidateSite validate = new ValidateSite();
        // When validation finds problems, the DAO is never called and nothing is written.
        ValidationErrorList validateErrors = validate.validate(siteCreateInput);
        if (!validateErrors.getValidationErrorList().isEmpty()) {
            // Validation errors are copied into the service error list so the client gets one list
            // whichever stage failed.
            errors.addAll(validateErrors.getValidationErrorList());
            //Not Acceptable 406
            ResultUtils.not_acceptable(result);
        } else {
            if (logger.isDebugEnabled()) {
                // Logs the incoming field values only; the site id is not known yet at this point.
                logger.debug("Creating glam site: " + siteCreateInput.getSiteName()
                    + " description: " + siteCreateInput.getSiteDescription()
                    + " code: " + siteCreateInput.getSiteCode()
                    + " address: " + siteCreateInput.getSiteAddress());
            }
            // create signals failure by adding to errors rather than throwing or returning a
            // value, and it receives the current user's id from SecurityUtils.
            siteDao.create(siteCreateInput, errors, SecurityUtils.getUserId());

            // Success depends only on whether the DAO added errors; on success the same input
            // object is returned as the result.
            if (errors.isEmpty()) {
                result.setResult(siteCreateInput);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        }
        return result;
    }

    /**
     * Site REST Service.
     *
     * @param siteUpdateInput
     * @return Returns a ServiceResult
     */
    @ApiOperation(value = "Update GLAM Sites")
    @PUT
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<Site, ServiceErrorList> update(final Site siteUpdateInput) {

        ServiceResult<Site, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        final SiteDao siteDao = new SiteDao(sessionFactory);

        //Validation Starts
        //Validate input
        ValidateSite validate = new ValidateSite();
        // Uses validateUpdate instead of validate, so update input is checked by a different rule
        // set than create input.
        ValidationErrorList validateErrors = validate.validateUpdate(siteUpdateInput);
        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            //Not Acceptable 406
            ResultUtils.not_acceptable(result);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Updating glam Site: " + siteUpdateInput.getSiteId());
            }
            // Follows the same contract as create: failures go into errors, and the current user
            // id is passed along.
            siteDao.update(siteUpdateInput, errors, SecurityUtils.getUserId());

            if (errors.isEmpty()) {
                result.setResult(siteUpdateInput);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        }
        return result;
    }

    /**
     * Site REST Service.
     *
     * @param deleteSiteId
     * @return Returns a ServiceResult
     */
    @ApiOperation(value = "Delete GLAM Sites")
    @DELETE
    @Path("/{siteId}")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<Site, ServiceErrorList> delete(@PathParam("siteId") final String deleteSiteId) {

        // Unlike the other write endpoints, delete has no validation step; the path id goes
        // straight to the DAO.
        ServiceResult<Site, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        final SiteDao siteDao = new SiteDao(sessionFactory);

        //Delete
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting glam Site: " + deleteSiteId);
        }
        // The DAO returns the site, and that site becomes the response body only if no errors were
        // recorded.
        Site site = siteDao.delete(deleteSiteId, errors, SecurityUtils.getUserId());

        if (errors.isEmpty()) {
            result.setResult(site);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }
        return result;
    }

    /**
     * Site REST Service.
     *
     * @param siteAssignInput
     * @return Returns a ServiceResult
     */
    @ApiOperation(value = "Assign lock to site")
    @PUT
    @Path("/assign")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<Site, ServiceErrorList> assign(final Site siteAssignInput) {

        ServiceResult<Site, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        final SiteDao siteDao = new SiteDao(sessionFactory);

        //Validation Starts
        //Validate input
        ValidateSite validate = new ValidateSite();
        // Assignment input is checked with validateKey, a rule set separate from both create and
        // update.
        ValidationErrorList validateErrors = validate.validateKey(siteAssignInput);
        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            //Not Acceptable 406
            ResultUtils.not_acceptable(result);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Assigning keys to glam Site: " + siteAssignInput.getSiteId());
            }
            // Any failures during lock assignment are reported through errors, and the current
            // user id is passed with the request.
            siteDao.assign(siteAssignInput, errors, SecurityUtils.getUserId());

            if (errors.isEmpty()) {
                result.setResult(siteAssignInput);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        }
        // The response carries the submitted site on success, or the collected errors with a not
        // acceptable status otherwise.
        return result;
    }
}
