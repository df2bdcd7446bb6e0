package com.elranix.glam.service;

import com.google.common.collect.Iterables;
import com.elranix.glam.api.iot.Device;
import com.elranix.glam.asset.tracking.Asset;
import com.elranix.glam.converter.ConverterAsset;
import com.elranix.glam.converter.iot.ConverterDevice;
import com.elranix.glam.dao.ActionLogDao;
import com.elranix.glam.dao.EventLogStaticLockDao;
import com.elranix.glam.dao.GlamAssetDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamAssetType;
import com.elranix.glam.exception.EntityNotFoundException;
import com.elranix.glam.exception.InvalidOperationErrorException;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.sun.jersey.api.core.InjectParam;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Component;

@Component
@Path("/asset")
public class AssetService {

    private static final Logger logger = Logger.getLogger(GlamAssetService.class);
    @InjectParam
    SessionFactory sessionFactory;

    @InjectParam("messageService")
    IMessageService messageService;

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

        ServiceResult<PaginationList<Asset>, ServiceErrorList> result = new ServiceResult<PaginationList<Asset>, ServiceErrorList>();
        PaginationList<Asset> assetList = new PaginationList<Asset>();
        assetList.setQueryOffset(offset);
        assetList.setQueryRowCount(limit);

        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        result.setResult(assetList);

        GlamAssetDao dao = new GlamAssetDao();
        dao.setSessionFactory(sessionFactory);

        Criterion filter = dao.buildFilter(name, description, state, id);
        Criterion filterAssetType = dao.buildAssetTypeFilter(isDeleted, type);
        Criterion filterSite = dao.buildSiteFilter(siteId);
        CenterResult<GlamAsset> allAssetResult = dao.all(limit, offset,
                orderOn, filter, filterAssetType, filterSite, iotEnabled, onlyAssignedDevice);

        assetList.setTotRowCount(allAssetResult.getCount());

        ConverterAsset converter = new ConverterAsset();
        ConverterDevice convertDevice = new ConverterDevice();

        for (GlamAsset glamAsset : allAssetResult.getList()) {
            Asset asset = converter.toAPIInstance(glamAsset, null);

            if (iotEnabled && glamAsset.getDevices() != null && !glamAsset.getDevices().isEmpty()) {
                Device device = (Device) convertDevice.toAPIInstance(Iterables.get(glamAsset.getDevices(), 0));
                asset.setDevice(device);
            }

            assetList.getList().add(asset);
        }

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
        if (asset != null) {
            Session s = null;
            try {
                s = sessionFactory.openSession();
                // Check if name is unique
                Number countName = (Number) s.createCriteria(GlamAsset.class).add(Restrictions.eq("name", asset.getName())).add(Expression.eq("isDeleted", false)).setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();

                if (countName != null && countName.intValue() > 0) {
                    logger.error("Asset name already in use " + asset.getRfId());
                    errors.add(new InvalidOperationError("SFC_NAME_IN_USE", "Asset name already in use."));
                    ResultUtils.not_acceptable(result);
                    return result;
                }
                GlamAsset newAsset = asset;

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
                newAsset.setState("APPROVED");
                newAsset.setCreatedById(userId);
                newAsset.setCreatedOn(Calendar.getInstance().getTime());
                newAsset.setCreatedByKeyId(null);
                newAsset.setCreatedByKeySerial(null);
                s.save(newAsset);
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
                if (s != null) {
                    s.close();
                }
            }
        }
        return result;
    }

    /**
     * GET /asset/linked
     *
     * Get list of linked assets
     *
     * @param limit
     *            the maximum number of records returned
     * @param offset
     *            the offset of the first record returned
     * @param orderOn
     *            name of the column to order on
     * @param iotEnabled
     *            whether to include the first linked device of each asset
     * @param assetId
     *            the asset whose linked assets are returned
     */
    @GET
    @Path("/linked")
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<PaginationList<com.elranix.glam.asset.tracking.Asset>, ServiceErrorList> allLinkedAssets(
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

            @DefaultValue("") @QueryParam("assetId") String assetId
    ) {

        if (logger.isDebugEnabled()) {
            logger.debug("Getting linked assets");
        }

        ServiceResult<PaginationList<Asset>, ServiceErrorList> result = new ServiceResult<PaginationList<Asset>, ServiceErrorList>();
        PaginationList<Asset> assetList = new PaginationList<Asset>();
        assetList.setQueryOffset(offset);
        assetList.setQueryRowCount(limit);

        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        result.setResult(assetList);

        GlamAssetDao dao = new GlamAssetDao();
        dao.setSessionFactory(sessionFactory);

        Criterion filter = dao.buildLinkedFilter(assetId);
        CenterResult<GlamAsset> allAssetResult = dao.allLinked(limit, offset, orderOn, filter, iotEnabled);

        assetList.setTotRowCount(allAssetResult.getCount());

        ConverterAsset converter = new ConverterAsset();
        ConverterDevice convertDevice = new ConverterDevice();

        for (GlamAsset glamAsset : allAssetResult.getList()) {
            Asset asset = converter.toAPIInstance(glamAsset, null);
            
            if (iotEnabled && glamAsset.getDevices() != null && !glamAsset.getDevices().isEmpty()) {
                Device device = (Device) convertDevice.toAPIInstance(Iterables.get(glamAsset.getDevices(), 0));
                asset.setDevice(device);
            }
            
            assetList.getList().add(asset);
        }

        ResultUtils.ok(result);
        return result;
    }

    @ApiOperation(value = "Link asset to asset")
    @PUT
    @Path("/link/{assetAId}/asset/{assetBId}")
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<Boolean, ServiceErrorList> linkAssets(@PathParam("assetAId") Integer assetAId, @PathParam("assetBId") Integer assetBId) {
        ServiceResult<Boolean, ServiceErrorList> result = new ServiceResult<Boolean, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        GlamAssetDao dao = new GlamAssetDao();
        dao.setSessionFactory(sessionFactory);
        String lastChangedBy = SecurityUtils.getUserId();
        try {
            dao.linkAssets(assetAId, assetBId, lastChangedBy);
            result.setResult(true);
            ResultUtils.ok(result);
        } catch (EntityNotFoundException ex) {
            logger.error("Entity not found for " + ex);
            errors.add(ex.getError());
            ResultUtils.not_found(result);
        } catch (InvalidOperationErrorException ex) {
            logger.error("Invalid request for " + ex);
            errors.add(ex.getError());
            ResultUtils.invalid_request(result);
        }
        return result;
    }

    @ApiOperation(value = "Remove asset link(s)")
    @PUT
    @Path("/unlink/{assetId}")
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<Boolean, ServiceErrorList> unlinkAsset(@PathParam("assetId") Integer assetId) {
        ServiceResult<Boolean, ServiceErrorList> result = new ServiceResult<Boolean, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        GlamAssetDao dao = new GlamAssetDao();
        dao.setSessionFactory(sessionFactory);
        String lastChangedBy = SecurityUtils.getUserId();
        try {
            dao.unlinkAsset(assetId, lastChangedBy);
            result.setResult(true);
            ResultUtils.ok(result);
        } catch (EntityNotFoundException ex) {
            logger.error("Entity not found for " + ex);
            errors.add(ex.getError());
            ResultUtils.not_found(result);
        } catch (InvalidOperationErrorException ex) {
            logger.error("Invalid request for " + ex);
            errors.add(ex.getError());
            ResultUtils.invalid_request(result);
        }
        return result;
    }

    @Path("/approve_asset")
    @RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<Asset, ServiceErrorList> approveAsset(Asset asset) {
        if (logger.isDebugEnabled()) {
            logger.debug("approving asset");
        }

        ServiceResult<Asset, ServiceErrorList> result = new ServiceResult<Asset, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        if (asset != null) {
            String userId = SecurityUtils.getUserId();
            Session s = null;

            try {
                s = sessionFactory.openSession();

                //check for duplicate name
                Number count = (Number) s.createCriteria(GlamAsset.class).add(Restrictions.ne("id", asset.getId())).add(Restrictions.eq("name", asset.getName())).add(Restrictions.eq("isDeleted", false)).setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
                if (count != null && count.intValue() > 0) {
                    logger.debug("Cannot change name to " + asset.getName() + " - this name is already used");
                    errors.add(new InvalidOperationError("SFC_NAME_IN_USE", "Duplicate name detected, please rename this asset type."));
                    result.setResult(null);
                    ResultUtils.not_acceptable(result);
                    return result;
                }

                // get asset in question
                GlamAsset glamAsset = (GlamAsset) s.createCriteria(GlamAsset.class).add(Restrictions.eq("id", asset.getId())).uniqueResult();

                if (glamAsset == null) {
                    logger.warn("Could not find asset with id: " + asset.getId());
                    ResultUtils.teapot(result);
                    return result;
                }
                if (GeneralUtils.equals(glamAsset.getState(), "APPROVED")) {
                    logger.info("Asset already approved. No need to do anything.");
                    result.setResult(asset);
                    ResultUtils.updated(result);
                    return result;
                }

                ConverterAsset converter = new ConverterAsset();
                converter.updateDBOIntance(asset, glamAsset);

                glamAsset.setLastChangedById(userId);

                glamAsset.setState("APPROVED");
                glamAsset.setApprovedById(userId);
                glamAsset.setApprovedOn(new Date());

                asset.setState(Asset.eAssetState.APPROVED);

                GlamAssetDao dao = new GlamAssetDao();
                dao.setSessionFactory(sessionFactory);
                s.beginTransaction();
                dao.update(glamAsset, s);
                s.getTransaction().commit();

                EventLogStaticLockDao daoELStaticLock = new EventLogStaticLockDao();
                daoELStaticLock.setSessionFactory(sessionFactory);

                // Get key used for creation of asset
                GlamAccessObjectKey glamKey = new GlamAccessObjectKey();
                glamKey.setAccessObjectId(glamAsset.getCreatedByKeyId());
                glamKey.setAccessObjSerialNo(glamAsset.getCreatedByKeySerial());

                daoELStaticLock.logAssetEventMessage(glamAsset, glamAsset.getCreatedById(), glamKey, 202, messageService);

                ActionLogDao daoActionLog = new ActionLogDao();
                daoActionLog.setSessionFactory(sessionFactory);
                daoActionLog.assetApproved(glamAsset, userId);

                result.setResult(asset);
                ResultUtils.updated(result);
                return result;
            } catch (HibernateException ex) {
                logger.error("Could not approve asset " + asset.getId());
                if (s.getTransaction() != null && s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }
            } finally {
                if (s != null) {
                    s.close();
                }
            }
        }
        ResultUtils.internal_error(result);
        return result;
    }

    @Path("/update_asset")
    @RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<Asset, ServiceErrorList> updateAsset(Asset asset) {
        if (logger.isDebugEnabled()) {
            logger.debug("updating asset");
        }

        ServiceResult<Asset, ServiceErrorList> result = new ServiceResult<Asset, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        if (asset != null) {
            Session s = null;

            try {
                s = sessionFactory.openSession();

                //check for duplicate name
                Number count = (Number) s.createCriteria(GlamAsset.class).add(Restrictions.ne("id", asset.getId())).add(Restrictions.eq("name", asset.getName())).add(Restrictions.eq("isDeleted", false)).setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
                if (count != null && count.intValue() > 0) {
                    logger.debug("Cannot change name to " + asset.getName() + " - this name is already used");
                    errors.add(new InvalidOperationError("SFC_NAME_IN_USE", "Duplicate name detected, please rename this asset type."));
                    result.setResult(null);
                    ResultUtils.not_acceptable(result);
                    return result;
                }

                // get asset
                GlamAsset glamAsset = (GlamAsset) s.createCriteria(GlamAsset.class).add(Restrictions.eq("id", asset.getId())).uniqueResult();

                if (glamAsset == null) {
                    logger.warn("Could not find asset with id: " + asset.getId());
                    ResultUtils.teapot(result);
                    return result;
                }

                String userId = SecurityUtils.getUserId();
                ConverterAsset converter = new ConverterAsset();
                converter.updateDBOIntance(asset, glamAsset);
                glamAsset.setLastChangedById(userId);

                GlamAssetDao dao = new GlamAssetDao();
                dao.setSessionFactory(sessionFactory);

                s.beginTransaction();
                dao.update(glamAsset, s);
                s.getTransaction().commit();
                result.setResult(asset);
                ResultUtils.updated(result);
                return result;
            } catch (HibernateException ex) {
                if (s.getTransaction() != null && s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }
                logger.error("Could not update asset " + asset.getId());
                logger.error(ex);
            } finally {
                if (s != null) {
                    s.close();
                }
            }
        }
        return result;
    }

    @Path("/delete_asset/{id}")
    @RolesAllowed("GLAM_ADMIN")
    @DELETE
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<Asset, ServiceErrorList> deleteAsset(@PathParam("id") Integer id) {
        if (logger.isDebugEnabled()) {
            logger.debug("deleting asset");
        }

        ServiceResult<Asset, ServiceErrorList> result = new ServiceResult<Asset, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        if (id != null) {
            GlamAssetDao dao = new GlamAssetDao();
            dao.setSessionFactory(sessionFactory);
            Session s = null;
            try {
                s = sessionFactory.openSession();
                s.beginTransaction();

                // delete asset
                GlamAsset glamAsset = dao.delete(s, id);

                if (glamAsset == null) {
                    logger.warn("Could not find asset with id: " + id);
                    ResultUtils.teapot(result);
                    return result;
                }

                // reset asset device
                Query queryResetAssetDevice = s.createQuery("UPDATE Device SET assetId = null WHERE assetId = :assetId");
                queryResetAssetDevice.setParameter("assetId", glamAsset.getId());
                queryResetAssetDevice.executeUpdate();

                s.getTransaction().commit();

                ConverterAsset conv = new ConverterAsset();
                Asset asset = (Asset) conv.toAPIInstance(glamAsset);
                result.setResult(asset);
                ResultUtils.ok(result);
                return result;
            } catch (HibernateException ex) {
                if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }
                logger.error("Could not delete asset with id: " + id);
                logger.error(ex);
                return result;
            } finally {
                if (s != null) {
                    s.close();
                }
            }
        }
        return result;
    }

    @GET
    @Path("/auto/name")
    @Produces({ MediaType.APPLICATION_JSON })
    public Result<List<String>> autoCompleteName(@DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("") @QueryParam("domainId") String domainId,
            @DefaultValue("true") @QueryParam("descend") boolean descend, @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {
        Result<List<String>> result = new Result<List<String>>();

        List<GlamAsset> filteredAssets = filterAsset("name", filter, match, limit, offset);
        List<String> assetAutoFilter = new ArrayList<String>();
        result.setResult(assetAutoFilter);

        if (filteredAssets != null) {
            for (GlamAsset glamAsset : filteredAssets) {
                assetAutoFilter.add(glamAsset.getName());
            }
        }
        ResultUtils.ok(result);
        return result;
    }

    private List<GlamAsset> filterAsset(String property, String filter, String match, int limit, int offset) {
        List<GlamAsset> assetList = new ArrayList<GlamAsset>();

        Criterion crit = null;
        if (match != null && !match.isEmpty()) {
            if ("bw".equals(match)) {
                crit = Expression.like(property, filter + "%");
            } else if ("ew".equals(match)) {
                crit = Expression.like(property, "%" + filter);
            }
        } else {
            crit = (Expression.like(property, "%" + filter + "%"));
        }

        Session s = null;

        Order order = Order.asc(property);

        try {
            s = sessionFactory.openSession();

            Criteria critMain = s.createCriteria(GlamAsset.class).add(Restrictions.eq("isDeleted", false));
            critMain.add(crit);
            assetList = critMain.setMaxResults(limit).addOrder(order).list();
        } catch (HibernateException ex) {
            logger.error("Could not autocomplete. " + ex);
            return assetList;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return assetList;
    }

    /**
     * Creates a randomly named asset in DISCOVERED state and logs its discovery.
     */
    @POST
    @Path("/fake")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<Asset, ServiceErrorList> fake(Asset asset) {

        ServiceResult<Asset, ServiceErrorList> result = new ServiceResult<Asset, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        Session s = null;

        try {
            String userId = SecurityUtils.getUserId();
            s = sessionFactory.openSession();
            GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class).add(Restrictions.eq("accessObjectId", "013f41ac-d729-69e8-b366-a273b5701a3f")).uniqueResult();
            GlamAsset glamAsset = new GlamAsset();
            glamAsset.setName("The asset " + Math.random());
            glamAsset.setDescription("Some random asset");
            glamAsset.setState("DISCOVERED");
            glamAsset.setCreatedById(userId);
            glamAsset.setCreatedOn(Calendar.getInstance().getTime());
            glamAsset.setCreatedByKeyId("013f41ac-d729-69e8-b366-a273b5701a3f");
            glamAsset.setCreatedByKeySerial(1);
            int randomType = (int) (Math.random() * 3);
            String[] validTypes = {
                    "Lock",
                    "Fibre",
                    "Cabinet"
            };
            GlamAssetType glamAssetType = (GlamAssetType) s.createCriteria(GlamAssetType.class).add(Restrictions.eq("name", validTypes[randomType])).uniqueResult();
            glamAsset.setTypeId(glamAssetType.getId());
            s.save(glamAsset);

            ActionLogDao daoActionLog = new ActionLogDao();
            daoActionLog.setSessionFactory(sessionFactory);
            daoActionLog.assetDiscovered(glamKey, glamAsset, userId);

            EventLogStaticLockDao daoELStaticLock = new EventLogStaticLockDao();
            daoELStaticLock.setSessionFactory(sessionFactory);
            daoELStaticLock.logAssetEventMessage(glamAsset, userId, glamKey, 201, messageService);

        } catch (HibernateException ex) {
            logger.error(ex);
        } finally {
            if (s != null) {
                s.close();
            }
        }

        ResultUtils.ok(result);
        return result;
    }
}
