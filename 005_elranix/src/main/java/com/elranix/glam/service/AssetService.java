/*
 * Serves a JAX-RS resource at /asset that lists assets page by page and creates new ones, both
 * through one injected Hibernate SessionFactory. The GET handler builds three filter criteria on a
 * GlamAssetDao, fetches one page plus a total count, converts each row to an API Asset and can
 * attach its first linked device. The POST handler, limited to the GLAM_ADMIN role, opens its own
 * session and transaction, rejects a duplicate name among non-deleted assets and a missing
 * coordinate or type, turns longitude and latitude into a JTS point and saves the asset. Both
 * handlers report through a ServiceResult holding a ServiceErrorList, with the status set by
 * ResultUtils.
 */
package com.elranix.glam.service;

import com.google.common.collect.Iterables;
import com.elranix.glam.api.iot.Device;
import com.elranix.glam.asset.tracking.Asset;
import com.elranix.glam.converter.ConverterAsset;
import com.elranix.glam.converter.iot.ConverterDevice;
import com.elranix.glam.dao.GlamAssetDao;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.sun.jersey.api.core.InjectParam;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.Calendar;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Component;

@Component
@Path("/asset")
public class AssetService {

    private static final Logger logger = Logger.getLogger(GlamAssetService.class);
    /**
     * Both handlers share this factory: GET hands it to a fresh DAO on each request, while POST
     * opens and closes its own session from it.
     */
    @InjectParam
    SessionFactory sessionFactory;

    /**
     * GET /asset
     *
     * Get list of assets
     *
     * @param limit
     *            the maximum number of records returned
     * @param offset
     *            the offset of the first record returned
     * @param orderOn
     *            name of the column to order on
     * @param isDeleted
     *            filter to determine whether to include assets that have been
     *            deleted
     * @param name
     *            filter by name
     * @param description
     *            filter by description
     * @param state
     *            filter by state
     * @param type
     *            filter by asset type
     * @param id
     *            filter by id
     * @param iotEnabled
     *            whether to include the first linked device of each asset
     * @param onlyAssignedDevice
     *            only return assets with an assigned device
     * @param siteId
     *            filter by site
     */
    @GET
    @Path("/")
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<PaginationList<com.elranix.glam.asset.tracking.Asset>, ServiceErrorList> allAssets(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("false") @QueryParam("isDeleted") String isDeleted,
            @DefaultValue("") @QueryParam("name") String name,
            @DefaultValue("") @QueryParam("description") String description,
            @DefaultValue("") @QueryParam("state") String state,
            @DefaultValue("") @QueryParam("type") String type,
            @DefaultValue("") @QueryParam("id") String id,
            @DefaultValue("false") @QueryParam("iotEnabled") boolean iotEnabled,
            @DefaultValue("false") @QueryParam("onlyAssignedDevice") boolean onlyAssignedDevice,
            @DefaultValue("") @QueryParam("siteId") String siteId
    ) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting list of all assets");
        }

        // The result takes references to the page list and error list before they are filled, so
        // rows added in the loop below appear in the returned result.
        ServiceResult<PaginationList<Asset>, ServiceErrorList> result = new ServiceResult<PaginationList<Asset>, ServiceErrorList>();
        PaginationList<Asset> assetList = new PaginationList<Asset>();
        // The page metadata echoes the request, so limit=25 and offset=50 describe the third page
        // of 25 rows.
        assetList.setQueryOffset(offset);
        assetList.setQueryRowCount(limit);

        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        result.setResult(assetList);

        // A new DAO is built per request and only works once its session factory is set on the
        // next line.
        GlamAssetDao dao = new GlamAssetDao();
        dao.setSessionFactory(sessionFactory);

        // The three criteria are built separately and passed together to all, along with paging,
        // ordering and the two device flags.
        Criterion filter = dao.buildFilter(name, description, state, id);
        Criterion filterAssetType = dao.buildAssetTypeFilter(isDeleted, type);
        Criterion filterSite = dao.buildSiteFilter(siteId);
        CenterResult<GlamAsset> allAssetResult = dao.all(limit, offset,
                orderOn, orderBy, filter, filterAssetType, filterSite, iotEnabled, onlyAssignedDevice);

        // The total comes from the query result rather than the page size, so a count of 60 with
        // limit 25 tells the client there are three pages.
        assetList.setTotRowCount(allAssetResult.getCount());

        ConverterAsset converter = new ConverterAsset();
        ConverterDevice convertDevice = new ConverterDevice();

        for (GlamAsset glamAsset : allAssetResult.getList()) {
            Asset asset = converter.toAPIInstance(glamAsset, null);

            // Only the first element of the device collection is attached, so which device that is
            // follows the collection's iteration order; assets with no devices go out without one.
            if (iotEnabled && glamAsset.getDevices() != null && !glamAsset.getDevices().isEmpty()) {
                Device device = convertDevice.toAPIInstance(Iterables.get(glamAsset.getDevices(), 0));
                asset.setDevice(device);
            }

            assetList.getList().add(asset);
        }

        // The status is set to ok once every row is converted; nothing in this method adds to the
        // error list.
        ResultUtils.ok(result);
        return result;
    }

    @POST
    @Path("/")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    @RolesAllowed("GLAM_ADMIN")
    public ServiceResult<GlamAsset, ServiceErrorList> addAsset(GlamAsset asset) {
        ServiceResult<GlamAsset, ServiceErrorList> result = new ServiceResult<GlamAsset, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        // With a null body, none of the branches below runs and the result returns with an empty
        // error list and no status set here.
        if (asset != null) {
            Session s = null;
            try {
                s = sessionFactory.openSession();
                s.beginTransaction();
                // Check if name is unique
                Number countName = (Number) s.createCriteria(GlamAsset.class).add(Restrictions.eq("name", asset.getName())).add(Expression.eq("isDeleted", false)).setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();

                // A null count is treated like zero, letting the insert go ahead.
                if (countName != null && countName.intValue() > 0) {
                    logger.error("Asset name already in use " + asset.getRfId());
                    errors.add(new InvalidOperationError("SFC_NAME_IN_USE", "Asset name already in use."));
                    ResultUtils.not_acceptable(result);
                    return result;
                }
                GlamAsset newAsset = asset;

                // Both coordinates must be present, and the type is checked only once they are.
                if (asset.getLongitude() == null || asset.getLatitude() == null) {
                    logger.error("Asset coordinates required when creating new asset");
                    errors.add(new InvalidOperationError("SFC_COOR_REQ", "Coordinates required."));
                    ResultUtils.internal_error(result);
                    return result;
                } else if (asset.getTypeId() == null) {
                    logger.error("Asset type is required when creating new asset");
                    errors.add(new InvalidOperationError("SFC_COOR_REQ", "Coordinates required."));
                    ResultUtils.internal_error(result);
                    return result;
                }
                String userId = SecurityUtils.getUserId();
                // The JTS Coordinate takes x then y, so longitude becomes x and latitude becomes
                // y.
                Coordinate coor = new Coordinate(asset.getLongitude(), asset.getLatitude());
                if (logger.isDebugEnabled()) {
                    logger.debug("coor: " + coor);
                    logger.debug("asset.getLatitude(): " + asset.getLatitude());
                    logger.debug("asset.getLongitude(): " + asset.getLongitude());
                }
                Point newPoint = (new GeometryFactory()).createPoint(coor);

                if (logger.isDebugEnabled()) {
                    logger.debug("newPoint: " + newPoint);
                }
                newAsset.setCoordinates(newPoint);
                // The state and every creation audit field are set by the server, replacing
                // whatever the request body carried.
                newAsset.setState("APPROVED");
                newAsset.setCreatedById(userId);
                newAsset.setCreatedOn(Calendar.getInstance().getTime());
                newAsset.setCreatedByKeyId(null);
                newAsset.setCreatedByKeySerial(null);
                s.save(newAsset);
                s.getTransaction().commit();
                // Coordinates are cleared only after commit, so the saved row keeps its point
                // while the returned object carries none.
                newAsset.setCoordinates(null);
                result.setResult(newAsset);
                ResultUtils.updated(result);
                return result;
            } catch (HibernateException ex) {
                logger.error("Could not create asset. " + ex);
                if (s.getTransaction() != null && s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }
                errors.add(new InvalidOperationError("SFC_GENERAL_ERROR","General error occured."));
                ResultUtils.internal_error(result);
            } finally {
                // The null check covers openSession failing before the assignment; the finally
                // block closes the session on every path, including the early validation returns.
                if (s != null) {
                    s.close();
                }
            }
        }
        // Reached with a null body or after a Hibernate error; the successful path and the
        // validation failures return earlier.
        return result;
    }
}
