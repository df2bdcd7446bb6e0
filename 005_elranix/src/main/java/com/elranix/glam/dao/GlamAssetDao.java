/*
 * Queries, soft-deletes and links GlamAsset records. Each public operation opens its own session
 * (and a transaction when it writes) and then delegates to an overload that takes a Session, so
 * the same work can also run inside a caller's session. The build*Filter methods turn request
 * strings into Criterion objects. Their property paths rely either on aliases that all creates
 * (assetType, sites) or on GlamAssetTarget fields for allLinked. Linking two assets first wipes
 * the trigger and target rows of both through clearAssetLink, then writes a trigger pair and a
 * target in each direction; unlinking only runs the wipe.
 */
package com.elranix.glam.dao;

import com.google.common.base.Objects;
import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamAssetTarget;
import com.elranix.glam.dbo.GlamAssetTrigger;
import com.elranix.glam.exception.EntityNotFoundException;
import com.elranix.glam.exception.InvalidOperationErrorException;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.sog.ext.exam.result.CenterResult;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class GlamAssetDao extends DaoNumericId<GlamAsset> {
    private static final Logger logger = Logger.getLogger(GlamAssetDao.class);

    /**
     * Sort keys accepted from callers; all falls back to "name" for any other key, null included.
     */
    private static final Map<String, String> ORDER_MAP;
    static {
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("description", "description");
        temp.put("name", "name");
        temp.put("id", "id");
        ORDER_MAP = Collections.unmodifiableMap(temp);
    }


    /**
     * A '*' in name or description becomes the SQL '%' wildcard, so "pump*" matches names starting
     * with "pump". state is compared exactly. id is parsed as an int, and an id such as "12a" is
     * dropped silently while the other conditions stay. Returns null when nothing applies.
     */
    public Criterion buildFilter(String name, String description, String state, String id) {
        Criterion filter = null;
        if (GeneralUtils.isNotNullOrEmpty(name)) {
            name = name.replace('*', '%');
            filter = and(filter, Expression.like("name", name));
        }

        if (GeneralUtils.isNotNullOrEmpty(description)) {
            description = description.replace('*', '%');
            filter = and(filter, Expression.like("description", description));
        }

        if (GeneralUtils.isNotNullOrEmpty(state)) {
            filter = and(filter, Expression.eq("state", state));
        }

        if (GeneralUtils.isNotNullOrEmpty(id)) {
            try {
                int intId = Integer.parseInt(id);
                filter = and(filter, Expression.eq("id", intId));
            } catch(NumberFormatException e) {
                // a non-numeric id adds no id filter
            }
        }

        return filter;
    }


    /**
     * isDeleted goes through Boolean.parseBoolean, so only "true" in any case selects deleted
     * rows; any other non-empty text, such as "yes", selects isDeleted = false. The path
     * assetType.name needs the assetType alias that all creates when this filter is passed.
     */
    public Criterion buildAssetTypeFilter(String isDeleted, String name) {
        Criterion filter = null;
        if (GeneralUtils.isNotNullOrEmpty(isDeleted)) {
            boolean deletedOnly = Boolean.parseBoolean(isDeleted);
            filter = and(filter, Expression.eq("isDeleted", deletedOnly));
        }

        if (GeneralUtils.isNotNullOrEmpty(name)) {
            name = name.replace('*', '%');
            filter = and(filter, Expression.like("assetType.name", name));
        }

        return filter;
    }


    /**
     * The sites.primaryKey.siteId path needs the sites alias that all adds when this filter is not
     * null.
     */
    public Criterion buildSiteFilter(String siteId) {
        Criterion filter = null;
        if (GeneralUtils.isNotNullOrEmpty(siteId)) {
            filter = and(filter, Expression.eq("sites.primaryKey.siteId", siteId));
        }

        return filter;
    }


    /**
     * The value is parsed as an int and compared with GlamAssetTarget.targetAssetId, which is the
     * entity allLinked queries. A non-numeric value yields null, and allLinked then returns an
     * empty result.
     */
    public Criterion buildLinkedFilter(String siteId) {
        Criterion filter = null;
        if (GeneralUtils.isNotNullOrEmpty(siteId)) {
            try {
                int intId = Integer.parseInt(siteId);

                filter = and(filter, Expression.eq("targetAssetId", intId));
            } catch(NumberFormatException e) {
                // a non-numeric id adds no filter
            }
        }

        return filter;
    }




    /**
     * Opens a session, and closes it in every case, for the Session overload. On a
     * HibernateException the error is logged and the empty result with count 0 is returned.
     */
    public CenterResult<GlamAsset> all(int limit, int offset, String order, String orderBy, Criterion filter,
                                       Criterion filterAssetType, Criterion filterSite, boolean iotEnabled, boolean onlyAssignDevice) {

        CenterResult<GlamAsset> result = new CenterResult<>(0);
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = all(s, limit, offset, order, orderBy, filter, filterAssetType, filterSite, iotEnabled, onlyAssignDevice);
        }
        catch (HibernateException ex) {
            logger.error("Could not retrieve all assets. " + ex);
        }
        finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return result;
    }

    @SuppressWarnings({ "unchecked" })
    public CenterResult<GlamAsset> all(Session s, int limit, int offset, String order, String orderBy,
                                       Criterion filter, Criterion filterAssetType, Criterion filterSite, boolean iotEnabled, boolean onlyAssignDevice) {
        CenterResult<GlamAsset> result = new CenterResult<>();

        Criteria crit = s.createCriteria(GlamAsset.class);
        if (filter != null) {
            crit = crit.add(filter);
        }

        // Each alias is created only when its condition is present, because createAlias is an
        // inner join: joining sites or devices would drop assets that have none of them.
        // onlyAssignDevice uses exactly that join to keep only assets with at least one device.
        if (filterAssetType != null) {
            crit.createAlias("assetType", "assetType");
            crit = crit.add(filterAssetType);
        }

        if (filterSite != null) {
            crit.createAlias("sites", "sites");
            crit = crit.add(filterSite);
        }

        if (onlyAssignDevice){

            crit.createAlias("devices", "devices");
            crit = crit.add(Expression.isNotNull("devices"));

        }

        String hibOrder = (ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "name");

        // The count is over distinct asset ids, so an asset joined to several sites or devices
        // counts once. This total ignores limit and offset.
        Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());

            // The page is taken over distinct asset ids, so an asset joined to several sites or
            // devices takes one place on it, and the assets are then loaded by id in the same order.
            List<Integer> assetIds = (List<Integer>) crit.setProjection(Projections.distinct(Projections.id())).addOrder(SortingUtils.getOrderDirection(orderBy, hibOrder)).setMaxResults(limit).setFirstResult(offset).list();
            // The sort is applied again because an IN lookup does not keep the order of assetIds.
            // An empty page skips this query, which leaves the result list empty.
            List<GlamAsset> glamAssets = assetIds.isEmpty() ? null : (List<GlamAsset>) s.createCriteria(GlamAsset.class).add(Expression.in("id", assetIds)).addOrder(SortingUtils.getOrderDirection(orderBy, hibOrder)).list();
            if (glamAssets != null) {
                result.getList().addAll(glamAssets);
                // Each asset's device collection is read while the session is still open, in the
                // same way that allLinked calls Hibernate.initialize, so that the devices are
                // loaded for callers.
                if (iotEnabled){
                    for (GlamAsset asset:glamAssets){
                        int iotDeviceCount = asset.getDevices().size();
                        if (logger.isDebugEnabled()){
                            logger.debug("IoT devices linked to this device "+iotDeviceCount);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same session handling as the session-opening form of all: on failure the error is logged and
     * an empty result is returned.
     */
    @SuppressWarnings({ "unchecked" })
    public CenterResult<GlamAsset> allLinked(int limit, int offset, String order, String orderBy, Criterion filter, boolean iotEnabled) {
        CenterResult<GlamAsset> result = new CenterResult<>(0);
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = allLinked(s, limit, offset, order, orderBy, filter, iotEnabled);
        }
        catch (HibernateException ex) {
            logger.error("Could not retrieve all assets. " + ex);
        }
        finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return result;
    }

    /**
     * Returns assets, not targets. filter selects GlamAssetTarget rows, the count is over distinct
     * target ids, and each row on the page adds the asset that owns its trigger. Example: a filter
     * of targetAssetId = 7 finds the targets that linkAssets wrote toward asset 7 and returns the
     * assets on the other side of those links.
     */
    @SuppressWarnings({ "unchecked" })
    public CenterResult<GlamAsset> allLinked(Session s, int limit, int offset, String order, String orderBy, Criterion filter, boolean iotEnabled) {
        CenterResult<GlamAsset> result = new CenterResult<>();

        // A null filter gives an empty result instead of listing every target.
        if (filter ==null) {
            logger.warn("Filter null to filter linked assets, returning empty list");
            return result;
        }

        Criteria crit = s.createCriteria(GlamAssetTarget.class);
        crit = crit.add(filter);

        String hibOrder = "id";

        Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());

            // The count projection is still set on the criteria, so it is cleared before entities
            // are fetched. DISTINCT_ROOT_ENTITY then collapses duplicate root rows.
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            List<GlamAssetTarget> glamAssets = (List<GlamAssetTarget>) crit.addOrder(SortingUtils.getOrderDirection(orderBy, hibOrder)).setMaxResults(limit).setFirstResult(offset).list();
            if (glamAssets != null) {
                for (GlamAssetTarget asset : glamAssets) {
                    result.getList().add(asset.getGlamTrigger().getGlamAsset());
                    if (iotEnabled) {
                        Hibernate.initialize(asset.getGlamTrigger().getGlamAsset().getDevices());
                    }
                }
            }
        }

        return result;
    }
    /**
     * Runs the soft delete in a transaction of its own. null comes back both when no asset has the
     * id and when a HibernateException was logged and rolled back.
     */
    public GlamAsset delete(int id) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            GlamAsset glamAsset = delete(s, id);

            s.getTransaction().commit();

            return  glamAsset;
        }
        catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive())
                s.getTransaction().rollback();
            logger.error("Could not delete asset with id: " + id);
            logger.error(ex);
        }
        finally {
            if (s != null) {
                s.close();
            }
        }
        return null;
    }

    /**
     * Marks the row as deleted instead of removing it: the rfId moves to preDeletionRfId and is
     * cleared, and the deleting user and the time are recorded. Example: an asset with rfId 42
     * ends with rfId null, preDeletionRfId 42 and isDeleted true. Nothing is committed here; the
     * caller's session and transaction hold the change.
     */
    public GlamAsset delete(Session s, int id) throws HibernateException {
        GlamAsset glamAsset = (GlamAsset) s.createCriteria(GlamAsset.class).add(Restrictions.eq("id", id)).uniqueResult();
        if (glamAsset == null){
            logger.warn("Could not find asset with id: " + id);
            return null;
        }

        String userId = SecurityUtils.getUserId();
        Long prevRfId = glamAsset.getRfId();

        glamAsset.setRfId(null);
        glamAsset.setPreDeletionRfId(prevRfId);
        glamAsset.setIsDeleted(true);
        glamAsset.setDeletedById(userId);
        glamAsset.setDeletedOn(Calendar.getInstance().getTime());
        s.update(glamAsset);

        return glamAsset;
    }

    /**
     * HibernateExceptions are logged, rolled back and rethrown, as are the not-found and
     * invalid-operation errors.
     */
    public void linkAssets(Integer assetAId, Integer assetBId, String lastChangedBy) throws EntityNotFoundException, InvalidOperationErrorException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            // The clearing of old links and both new directions share this one transaction, so a
            // HibernateException partway through rolls back the whole link.
            linkAssets(s, assetAId, assetBId, lastChangedBy);

            s.getTransaction().commit();
        }
        catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive())
                s.getTransaction().rollback();
            logger.error("Could not link assets to asset. " + ex);
            throw ex;
        }
        finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * A missing id raises EntityNotFoundException, and an asset with no devices raises
     * InvalidOperationErrorException. Both are raised before any row changes.
     */
    private GlamAsset checkAssetDevice(Session s, Integer assetId) throws EntityNotFoundException,  InvalidOperationErrorException  {
        GlamAsset glamAsset = (GlamAsset)s.createCriteria(GlamAsset.class)
                .add(Expression.eq("id", assetId))
                .uniqueResult();

        if (glamAsset == null)
            throw new EntityNotFoundException(new EntityNotFoundError("assetId", Integer.toString(assetId)));

        if (glamAsset.getDevices() == null || glamAsset.getDevices().isEmpty())
            throw new InvalidOperationErrorException(new InvalidOperationError("SFC_INVALID", "SFC_NOT_ASSIGNED", "Asset not assigned to device"));

        return glamAsset;
    }

    /**
     * Removes every link touching the asset, in both directions, with HQL bulk statements that
     * bypass the session cache. For each trigger the asset owns, the targets hanging off it name
     * partner assets, and those partners' triggers are stamped and deleted, which cuts the reverse
     * link. Then the asset's own triggers, and the targets pointing at it, are stamped and
     * deleted, each with lastChangedBy set just before its delete. Example: after linking A and B,
     * clearing A deletes B's triggers, found through A's target toward B, then the target pointing
     * at A, then A's triggers.
     */
    private void clearAssetLink(Session s, GlamAsset glamAsset, String lastChangedBy) {
        Query queryUpdateTrigger = s.createQuery("UPDATE GlamAssetTrigger SET lastChangedBy = :lastChangedBy WHERE sourceAssetId = :assetId");
        Query queryDeleteTrigger = s.createQuery("DELETE FROM GlamAssetTrigger WHERE sourceAssetId = :assetId");

        Query queryUpdateTarget = s.createQuery("UPDATE GlamAssetTarget  SET lastChangedBy = :lastChangedBy WHERE targetAssetId = :assetId");
        Query queryDeleteTarget = s.createQuery("DELETE FROM GlamAssetTarget WHERE targetAssetId = :assetId");

        List<GlamAssetTrigger> triggerList = (List<GlamAssetTrigger>)s.createCriteria(GlamAssetTrigger.class).add(Expression.eq("sourceAssetId", glamAsset.getId())).list();
        if (triggerList != null) {
            for (GlamAssetTrigger trigger : triggerList) {
                List<GlamAssetTarget> targets = (List<GlamAssetTarget>) s.createCriteria(GlamAssetTarget.class).add(Expression.eq("sourceId", trigger.getId())).list();
                if (targets != null) {
                    for (GlamAssetTarget target : targets) {
                        // Both parameters are set again for each partner, because the same Query
                        // objects are reused for every asset id.
                        queryUpdateTrigger.setParameter("lastChangedBy", lastChangedBy);
                        queryUpdateTrigger.setParameter("assetId", target.getTargetAssetId());
                        queryUpdateTrigger.executeUpdate();

                        queryDeleteTrigger.setParameter("assetId", target.getTargetAssetId());
                        queryDeleteTrigger.executeUpdate();
                    }

                    s.evict(targets);
                }
            }

            s.evict(triggerList);
        }

        queryUpdateTrigger.setParameter("lastChangedBy", lastChangedBy);
        queryUpdateTrigger.setParameter("assetId", glamAsset.getId());
        queryUpdateTrigger.executeUpdate();

        queryUpdateTarget.setParameter("lastChangedBy", lastChangedBy);
        queryUpdateTarget.setParameter("assetId", glamAsset.getId());
        queryUpdateTarget.executeUpdate();

        queryDeleteTarget.setParameter("assetId", glamAsset.getId());
        queryDeleteTarget.executeUpdate();

        queryDeleteTrigger.setParameter("assetId", glamAsset.getId());
        queryDeleteTrigger.executeUpdate();
    }

    /**
     * Writes one direction of a link: two signal-strength triggers on the first asset at nodes 256
     * and 257, with rule ids 1 and 2, and a target from the node-257 trigger to node 256 on the
     * second asset. triggerARx must be saved before the target is built, because the target stores
     * its id as sourceId.
     */
    private void linkAssets(Session s, GlamAsset glamAssetA, GlamAsset glamAssetB, String lastChangedBy) {
        GlamAssetTrigger triggerATx = new GlamAssetTrigger();
        triggerATx.setSourceAssetId(glamAssetA.getId());
        triggerATx.setNodeNumber(256);
        triggerATx.setNodeType(IOT_Enums.eNodeSensorType.SIGNAL_STRENGTH);
        triggerATx.setAssetRuleId(1);   // TODO: How to handle default values for trigger on node?
        triggerATx.setLastChangedBy(lastChangedBy);
        s.save(triggerATx);

        GlamAssetTrigger triggerARx = new GlamAssetTrigger();
        triggerARx.setSourceAssetId(glamAssetA.getId());
        triggerARx.setNodeNumber(257);
        triggerARx.setNodeType(IOT_Enums.eNodeSensorType.SIGNAL_STRENGTH);
        triggerARx.setAssetRuleId(2);    // TODO: How to handle default values for trigger on node?
        triggerARx.setLastChangedBy(lastChangedBy);
        s.save(triggerARx);

        GlamAssetTarget target = new GlamAssetTarget();
        target.setSourceId(triggerARx.getId());
        target.setNodeNumber(256);   // TODO: How to handle default values for trigger on node?
        target.setNodeType(IOT_Enums.eNodeSensorType.SIGNAL_STRENGTH);
        target.setLastChangedBy(lastChangedBy);
        target.setTargetAssetId(glamAssetB.getId());
        s.save(target);
    }

    private void linkAssets(Session s, Integer assetAId, Integer assetBId, String lastChangedBy) throws EntityNotFoundException, InvalidOperationErrorException, HibernateException {
        // Objects.equal treats two nulls as equal, so two null ids are rejected as the same asset
        // too.
        if (com.google.common.base.Objects.equal(assetAId, assetBId)){
            logger.error("Trying to link same entity. " + assetAId + " : " + assetBId);
            throw new InvalidOperationErrorException(new InvalidOperationError("SFC_INVALID", "SFC_SAME_ASSET", "Same asset cannot be linked to itself"));
        }

        // Both assets are checked before anything is cleared, so a missing asset, or one without
        // devices, leaves the existing links in place.
        GlamAsset glamAssetA = checkAssetDevice(s, assetAId);
        GlamAsset glamAssetB = checkAssetDevice(s, assetBId);

        // Signal strength links have a single destination, so first clear all previous
        // relations of both assets (as source and as target).

        clearAssetLink(s, glamAssetA, lastChangedBy);
        clearAssetLink(s, glamAssetB, lastChangedBy);

        // The two calls mirror each other, so each asset ends up with its own pair of triggers and
        // one target pointing at the other.
        linkAssets(s, glamAssetA, glamAssetB, lastChangedBy);
        linkAssets(s, glamAssetB, glamAssetA, lastChangedBy);
    }

    /**
     * A missing asset is reported through EntityNotFoundException; HibernateExceptions are logged,
     * rolled back and rethrown.
     */
    public void unlinkAsset(Integer assetId, String lastChangedBy) throws EntityNotFoundException, InvalidOperationErrorException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            unlinkAsset(s, assetId, lastChangedBy);

            s.getTransaction().commit();
        }
        catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive())
                s.getTransaction().rollback();
            logger.error("Could not unlink asset. " + ex);
            throw ex;
        }
        finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Unlike linking, this needs only the asset to exist, not to have devices. Clearing also
     * deletes the partner's triggers, so the partner loses its side of the link too.
     */
    private void unlinkAsset(Session s, Integer assetId, String lastChangedBy) throws EntityNotFoundException, InvalidOperationErrorException, HibernateException {
        GlamAsset glamAsset = (GlamAsset)s.createCriteria(GlamAsset.class)
                .add(Expression.eq("id", assetId))
                .uniqueResult();

        if (glamAsset == null)
            throw new EntityNotFoundException(new EntityNotFoundError("assetId", Integer.toString(assetId)));

        clearAssetLink(s, glamAsset, lastChangedBy);
    }
}
