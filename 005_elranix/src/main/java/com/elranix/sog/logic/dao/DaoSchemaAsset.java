/*
 * Builds Hibernate Criteria filters over schema assets, then lists, creates, updates, deletes and
 * restores those assets. Each public operation comes as a pair. One method opens its own session
 * and, for writes, a transaction, then calls the session-taking overload. It commits, rolls back
 * an active transaction on HibernateException, and clears and closes the session in a finally
 * block. The overloads let a caller run several steps in one transaction. Criteria from
 * buildFilter and buildSiteApFilter are passed to getAll. Every write also saves a history row,
 * and create, delete and restore can mark the owning schema invalid.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.api.Lock;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.dao.DaoAssetFeature;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.AssetGroup;
import com.elranix.sog.logic.api.AssetGroupBase;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.api.SchemaAssetCreate;
import com.elranix.sog.logic.converter.ConverterLogicFeature;
import com.elranix.sog.logic.converter.ConverterSchemaAsset;
import com.elranix.sog.logic.dbo.GlamHisSchema;
import com.elranix.sog.logic.dbo.GlamHisSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSchemaAssetGroup;
import com.elranix.sog.logic.dbo.GlamSchemaAssetRule;
import com.elranix.sog.logic.dbo.GlamSchemaOperationLogic;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.rules.ICashMangementEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;

/**
 * Implements access to the GLAM_SCHEMA_ASSET table.
 */
public class DaoSchemaAsset extends DaoNumericId<GlamSchemaAsset> {

    private static final Logger logger = LogManager.getLogger(DaoSchemaAsset.class);

    /**
     * Maps the sort keys that callers pass to entity property names. getAll falls back to
     * schasName for any key that is not in this map.
     */
    private static final Map<String, String> ORDER_MAP;

    /**
     * Used as the name suffix of the pre-lock asset and as the enter name of its group, both built
     * in create.
     */
    private static final String DROPSAFE_PRE_LOCK = "Pre lock";

    /**
     * Used as the name suffix of the renamed main asset and as the exit name of the pre-lock
     * group.
     */
    private static final String DROPSAFE_MAIN_LOCK = "Main lock";

    static {
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("description", "schasDescription");
        temp.put("name", "schasName");
        // Wrapped as unmodifiable so the shared static map cannot be changed after class
        // initialisation.
        ORDER_MAP = Collections.unmodifiableMap(temp);
    }

    public DaoSchemaAsset() {
    }

    /**
     * Sets the inherited sessionFactory field. Every wrapper method that opens its own session
     * reads this field.
     */
    public DaoSchemaAsset(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Each non-empty argument adds one more criterion, joined with AND. A null return means no
     * restriction at all. Numeric arguments that do not parse are logged and skipped, so the
     * filter gets wider instead of failing. For example, assetId "abc" drops the asset-id
     * condition completely.
     */
    public Criterion buildFilter(String deleted, String schemaId, String name,
            String description, String assetId, String notAssetId, String noRulesDefined,
            String notAssetType) {
        Criterion filter = null;

        // Handled by the inherited isDeleted helper, which also takes the current filter so the
        // deleted condition is combined with it.
        filter = isDeleted(filter, deleted);

        // like
        filter = like(filter, name, "schasName");
        filter = like(filter, description, "schasDescription");

        // equals
        if (!GeneralUtils.isNullOrEmpty(schemaId)) {
            try {
                int intSchemaId = Integer.parseInt(schemaId);
                // schema.schemaId follows the association to the owning schema, so this matches
                // assets by their schema's id.
                filter = and(filter, Expression.eq("schema.schemaId", intSchemaId));
            } catch (NumberFormatException ex) {
                logger.error("SchemaId was not numeric.");
            }
        }
        if (!GeneralUtils.isNullOrEmpty(assetId)) {
            try {
                int intAssetId = Integer.parseInt(assetId);
                filter = and(filter, Expression.eq("assetId", intAssetId));
            } catch (NumberFormatException ex) {
                logger.error("intAssetId was not numeric: " + assetId);
            }
        }
        if (!GeneralUtils.isNullOrEmpty(notAssetId)) {
            try {
                int intNotAssetId = Integer.parseInt(notAssetId);
                // Excludes a single asset. For example, notAssetId "7" keeps every asset whose
                // assetId is not 7.
                filter = and(filter, Expression.ne("assetId", intNotAssetId));
            } catch (NumberFormatException ex) {
                logger.error("intNotAssetId was not numeric: " + notAssetId);
            }
        }
        if (!GeneralUtils.isNullOrEmpty(noRulesDefined)) {
            // The value of noRulesDefined is not inspected. Any non-empty string keeps only assets
            // whose operation logic collection is empty or null.
            filter = and(
                    filter,
                    Expression
                            .disjunction()
                            .add(Expression.isEmpty("glamSchemaOperationLogicCollection"))
                            .add(Expression.isNull("glamSchemaOperationLogicCollection")));
        }
        if (!GeneralUtils.isNullOrEmpty(notAssetType)) {
            Conjunction con = null;
            // Each entry returned by FilterUtils.getStringIdRange is upper-cased and matched
            // against the eAssetType values.
            String[] types = FilterUtils.getStringIdRange(notAssetType);

            for (String type : types) {
                try {
                    // An unknown type throws IllegalArgumentException. It is logged and skipped,
                    // so the remaining types in the list still apply.
                    SchemaAssetBase.eAssetType assetType = SchemaAssetBase.eAssetType.fromValue(type.toUpperCase());
                    // The conjunction is created lazily. If no type converts, nothing is added to
                    // the filter.
                    if (con == null) {
                        con = Expression.conjunction();
                    }
                    // The ne criteria are ANDed together, so an asset matches only if its type
                    // differs from every listed type.
                    con.add(Expression.ne("assetType", assetType));
                } catch (final IllegalArgumentException ex) {
                    logger.error("Could not convert asset type: " + notAssetType);
                }
            }

            if (con != null) {
                filter = and(filter, con);
            }
        }

        return filter;
    }

    /**
     * The properties here use the alias siteApAsset. getAll creates that alias only when this
     * criterion is passed as its filterSiteApAsset argument. If both ids are given, assets at the
     * point and assets with no access-point row (nulls from the left join) both match. schemaId is
     * only checked for presence. If only pointId is given, the match must be exact. If pointId is
     * empty, the result is null.
     */
    public Criterion buildSiteApFilter(String pointId, String schemaId) {
        Criterion filter = null;

        if (!GeneralUtils.isNullOrEmpty(pointId) && !GeneralUtils.isNullOrEmpty(schemaId)) {
            try {
                // assets at the given point or not bound to any point
                Disjunction dis = Expression.disjunction();
                dis.add(Expression.eq("siteApAsset.glamSiteApAssetPK.sitePointId", pointId));
                dis.add(Expression.isNull("siteApAsset.glamSiteApAssetPK.sitePointId"));

                filter = and(filter, dis);
            } catch (NumberFormatException ex) {
                logger.error("Could not parse schemaId: " + schemaId);
            }
        } else if (!GeneralUtils.isNullOrEmpty(pointId)) {
            filter = and(filter, Expression.eq("siteApAsset.glamSiteApAssetPK.sitePointId", pointId));
        }
        return filter;
    }

    /**
     * Opens a read-only session with no transaction. On HibernateException it logs and returns the
     * empty CenterResult created here, with no count set.
     */
    public CenterResult<SchemaAsset> getAll(int limit, int offset, String order, String orderBy,
            Criterion filter, Criterion filterSiteApAsset, boolean retrieveLock,
            boolean retrieveFeatures) {
        CenterResult<SchemaAsset> result = new CenterResult<SchemaAsset>();
        Session s = null;

        try {
            s = sessionFactory.openSession();
            result = getAll(s, limit, offset, order, orderBy, filter, filterSiteApAsset, retrieveLock,
                    retrieveFeatures);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve all schemas. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return result;
    }

    /**
     * Works in two queries. The first counts distinct ids and fetches one page of ids. The second
     * reloads the full entities for that page with the same joins. The entities are then
     * converted, with the lock, features and group added when present. If the count query returns
     * null, the result stays empty.
     */
    @SuppressWarnings("unchecked")
    public CenterResult<SchemaAsset> getAll(Session s, int limit, int offset, String order, String orderBy,
            Criterion filter, Criterion filterSiteApAsset, boolean retrieveLock,
            boolean retrieveFeatures) {
        CenterResult<SchemaAsset> result = new CenterResult<SchemaAsset>();
        Criteria crit = s.createCriteria(GlamSchemaAsset.class);

        if (filter != null) {
            crit = crit.add(filter);
        }
        if (filterSiteApAsset != null) {
            // A left join keeps assets that have no access-point row, which the is-null branch of
            // buildSiteApFilter depends on.
            crit = crit.createAlias("glamSiteApAssetCollection", "siteApAsset",
                    Criteria.LEFT_JOIN);
            crit.add(filterSiteApAsset);
        }
        if (retrieveFeatures) {
            crit = crit.createAlias("glamLogicFeatures", "glamLogicFeatures", 1);
        }

        // For example, order "description" sorts by schasDescription, while a null or unknown
        // order such as "id" sorts by schasName.
        String hibOrder = (ORDER_MAP.containsKey(order)) ? ORDER_MAP.get(order) : "schasName";

        // Counts distinct ids, so the joined access-point and feature rows do not inflate the
        // total used for paging.
        Number num = (Number) crit.setProjection(
                Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());
            // Paging runs on distinct asset ids, so the joins to access points and features cannot
            // shorten a page; the assets of that page are then loaded with the same joins, and the
            // distinct transformer stops them from being listed several times.
            List<Object[]> idRows = crit.setProjection(Projections.distinct(Projections.projectionList()
                    .add(Projections.id()).add(Projections.property(hibOrder))))
                    .addOrder(SortingUtils.getOrderDirection(orderBy, hibOrder)).setMaxResults(limit).setFirstResult(offset).list();
            // The sort property is projected beside the id so the distinct query can order by it.
            // Only the first column, the id, is kept.
            List<Object> assetIds = new ArrayList<Object>();
            for (Object[] idRow : idRows) {
                assetIds.add(idRow[0]);
            }
            List<GlamSchemaAsset> glamSchemaAssets = null;
            // An empty page skips the second query, so no IN restriction with an empty list is
            // ever built.
            if (!assetIds.isEmpty()) {
                Criteria pageCrit = s.createCriteria(GlamSchemaAsset.class).add(
                        Expression.in("assetId", assetIds));
                if (filterSiteApAsset != null) {
                    pageCrit.createAlias("glamSiteApAssetCollection", "siteApAsset",
                            Criteria.LEFT_JOIN);
                    pageCrit.add(filterSiteApAsset);
                }
                if (retrieveFeatures) {
                    pageCrit.createAlias("glamLogicFeatures", "glamLogicFeatures", 1);
                }
                pageCrit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
                // Ordering is applied again because an IN query does not keep the order of the id
                // page.
                glamSchemaAssets = pageCrit.addOrder(SortingUtils.getOrderDirection(orderBy, hibOrder)).list();
            }
            if (glamSchemaAssets != null) {
                for (GlamSchemaAsset schemaAsset : glamSchemaAssets) {
                    SchemaAsset sa = ConverterSchemaAsset.fromDbo(schemaAsset);
                    ConverterLock lc = new ConverterLock();

                    // When retrieveLock is set, only the first access-point row of the asset is
                    // used. An asset with several rows reports just that one lock.
                    if (retrieveLock && schemaAsset.getGlamSiteApAssetCollection() != null
                            && !schemaAsset.getGlamSiteApAssetCollection().isEmpty()) {
                        GlamSiteApAsset siteApAsset = schemaAsset
                                .getGlamSiteApAssetCollection().iterator().next();
                        // Rows without an access point id leave both apId and lock unset on the
                        // returned asset.
                        if (siteApAsset.getAccessPointId() != null) {
                            sa.setApId(siteApAsset.getAccessPointId());
                            GlamAccessPoint glamAp = siteApAsset.getGlamAccessPoint();
                            // The Lock is filled from the access point's id, RFID, description,
                            // status and commission status.
                            Lock lock = new Lock();
                            lock.setLockId(glamAp.getAccessPointId());
                            lock.setLockTagId(glamAp.getAccessPointRfId());
                            lock.setLockDescription(glamAp.getAccessPointDescription());
                            lock.setLockState(glamAp.getAccessPointStatus());
                            lock.setLockCommissionState(glamAp.getAccessPointComStatus());
                            sa.setLock(lock);
                        }
                    }
                    if (retrieveFeatures) {
                        // Features are taken from the asset's glamLogicFeatures collection, which
                        // the alias above joins when retrieveFeatures is set.
                        LogicFeature[] temp = ConverterLogicFeature.getFeatures((Collection) schemaAsset
                                .getGlamLogicFeatures());
                        sa.setFeatures(temp);
                    }

                    // The group fields come from the group row. The entry type and the clearing
                    // flag come from the asset itself, because they belong to each member.
                    if (schemaAsset.getAssetGroup() != null) {
                        GlamSchemaAssetGroup glamAssetGroup = schemaAsset.getAssetGroup();
                        // set the group
                        if (logger.isDebugEnabled()) {
                            logger.debug("This asset belongs to a group.");
                        }
                        AssetGroup group = new AssetGroup();
                        group.setGroupId(glamAssetGroup.getGroupId());
                        group.setName(glamAssetGroup.getGroupName());
                        group.setEnterName(glamAssetGroup.getGroupEnterName());
                        group.setExitName(glamAssetGroup.getGroupExitName());
                        group.setEntryType(schemaAsset.getAssetEntryType());
                        group.setGroupType(glamAssetGroup.getGroupType());
                        group.setClearingDevice(schemaAsset.getIsClearingDevice());

                        sa.setGroup(group);
                    }
                    result.getList().add(sa);
                }
            }
        }

        return result;
    }

    /**
     * Returns null on HibernateException after rolling back. It also returns null when validation
     * fails: then errors is filled and the transaction commits with nothing written, because the
     * inner method returns before any save.
     */
    public SchemaAsset create(SchemaAssetCreate asset, ICashMangementEngine ruleEngine,
            ServiceErrorList errors) {
        SchemaAsset createdAsset = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            createdAsset = create(s, asset, ruleEngine, errors);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not add new site schema asset. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return createdAsset;
    }

    /**
     * Returns the builder, not a string, so callers call toString. For example, group "Safe A"
     * with "Pre lock" gives "Safe A-Pre lock".
     */
    protected StringBuilder buildAssetName(String group, String assetName) {
        StringBuilder sb = new StringBuilder();
        sb.append(group);
        sb.append("-"); //$NON-NLS-1$
        sb.append(assetName);
        return sb;
    }

    /**
     * Checks that the schema exists and that the name is unused in it. It then saves the asset,
     * builds an optional pre-lock pair with its group, and adds features. If the schema was valid
     * it marks it invalid, then saves a history row. Errors are reported through errors with a
     * null return.
     */
    public SchemaAsset create(Session s, SchemaAssetCreate asset, ICashMangementEngine ruleEngine,
            ServiceErrorList errors) throws HibernateException {
        SchemaAsset createdAsset = null;

        // uniqueResult throws a HibernateException if more than one row matches, and the wrapper
        // then rolls back.
        GlamSchema glamSchema = (GlamSchema) s.createCriteria(GlamSchema.class)
                .add(Expression.eq("schemaId", asset.getSchemaId())).uniqueResult();

        if (glamSchema == null) {
            EntityNotFoundError enf = new EntityNotFoundError("schemaId", asset.getSchemaId()
                    .toString());
            errors.add(enf);
            return createdAsset;
        }
        // Names only have to be unique within one schema. Deleted assets are counted too, because
        // there is no isDeleted restriction.
        Criteria critSchemaNameCheck = s
                .createCriteria(GlamSchemaAsset.class)
                .add(Expression.and(Expression.eq("schasName", asset.getName()),
                        Expression.eq("schema.schemaId", asset.getSchemaId())));
        Number num = (Number) critSchemaNameCheck.setProjection(
                Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if (num != null && num.intValue() > 0) {
            UniquenessError unq = new UniquenessError();
            unq.setFieldName("name");
            unq.setIsRequired(true);
            errors.add(unq);
            return createdAsset;
        }

        GlamSchemaAsset glamAssetSchema = ConverterSchemaAsset.toDbo(asset);
        glamAssetSchema.setSchema(glamSchema);
        glamAssetSchema.setIsDeleted(false);

        String userId = SecurityUtils.getUserId();
        glamAssetSchema.setLastChangedBy(userId);

        // With no rule engine, the clearing flag keeps whatever ConverterSchemaAsset.toDbo set
        // from the request.
        if (ruleEngine != null) {
            if (ruleEngine.isNonClearingDevice(glamAssetSchema.getAssetType())) {
                glamAssetSchema.setIsClearingDevice(false);
            } else {
                glamAssetSchema.setIsClearingDevice(true);
            }
        }

        // Save the site asset to get the ID first
        int id = add(glamAssetSchema, s);

        // an asset using a pre-lock becomes the main lock; a pre-lock asset
        // and a group joining both are created next to it
        if (glamAssetSchema.usesPreLock()) {
            if (logger.isDebugEnabled()) {
                logger.debug("This asset requires a pre-lock...creating it.");
            }
            // The name is read before the main asset is renamed. For example, "Safe A" becomes
            // group "Safe A", pre-lock "Safe A-Pre lock" and main asset "Safe A-Main lock".
            String groupName = glamAssetSchema.getSchasName();

            // create the pre-locking asset
            GlamSchemaAsset preLockAsset = new GlamSchemaAsset();
            preLockAsset.setSchema(glamSchema);
            preLockAsset.setIsDeleted(false);
            preLockAsset.setLastChangedBy(userId);
            preLockAsset.setAssetType(SchemaAssetBase.eAssetType.PRE_LOCK);
            preLockAsset.setSchasName(buildAssetName(groupName, DROPSAFE_PRE_LOCK).toString());
            // the main asset is renamed after the group as the exit asset
            glamAssetSchema.setSchasName(buildAssetName(groupName, DROPSAFE_MAIN_LOCK).toString());
            // This uses the main asset's new name, so it must run after the rename above.
            preLockAsset.setSchasDescription("Pre-lock to : " + glamAssetSchema.getSchasName());
            // The pre-lock asset gets neither the features nor a history row below; only the main
            // asset does.
            add(preLockAsset, s);

            // create the group
            GlamSchemaAssetGroup preLockGroup = new GlamSchemaAssetGroup();
            preLockGroup.setGroupName(groupName);
            preLockGroup.setGroupType(AssetGroupBase.eGroupType.PRE_LOCK);
            preLockGroup.setSchema(glamSchema);

            // set the entry type
            preLockGroup.setAssetEnter(preLockAsset);
            preLockGroup.setGroupEnterName(DROPSAFE_PRE_LOCK);

            // set the exit type
            preLockGroup.setAssetExit(glamAssetSchema);
            preLockGroup.setGroupExitName(DROPSAFE_MAIN_LOCK);

            preLockGroup.setLastChangedBy(userId);
            // The group's generated id is needed before both member assets can reference it, which
            // is why the assets are updated after this save.
            int groupId = (Integer) s.save(preLockGroup);
            preLockAsset.setGroupId(groupId);
            glamAssetSchema.setGroupId(groupId);

            // Writes the group id onto both assets, which were saved before the group existed.
            s.update(preLockAsset);
            s.update(glamAssetSchema);
        }

        // populate the return object
        createdAsset = ConverterSchemaAsset.fromDbo(glamAssetSchema);

        // convert and add the features
        if ((asset.getFeatures() != null) && (asset.getFeatures().length > 0)) {
            // Add the features to schema asset
            DaoAssetFeature daoAssetFeature = new DaoAssetFeature();
            // The features are attached to id, the main asset. With a pre-lock, that is the asset
            // renamed to the Main lock name.
            List<LogicFeature> features = daoAssetFeature.addSchemAssetFeature(s, userId,
                    asset.getFeatures(), id);
            // An empty result leaves the features as the converter set them.
            if (!features.isEmpty()) {
                createdAsset.setFeatures(features.toArray(new LogicFeature[0]));
            }
        }

        // if the schema has been valid previously this actions
        // invalidates that status
        if ((glamSchema.getSchemaValid() != null) && glamSchema.getSchemaValid()) {
            if (logger.isDebugEnabled()) {
                logger.debug("New asset invalidates schema.");
            }
            // Only a schema marked valid is changed. A schema whose flag is null or false is left
            // alone and gets no history row.
            glamSchema.setLastChangedBy(userId);
            glamSchema.invalidate();

            s.update(glamSchema);
            // store the invalidation in the schema history
            GlamHisSchema hisSchema = GlamHisSchema.invalidated(glamSchema);
            s.save(hisSchema);
        }

        // Sets the generated id on the entity explicitly before it is copied into the history row.
        glamAssetSchema.setAssetId(id);

        // add to history
        GlamHisSchemaAsset hisAsset = GlamHisSchemaAsset.added(glamAssetSchema);
        s.save(hisAsset);

        // hand the id of the main asset back to the caller
        asset.setAssetId(id);

        // The returned asset was converted after the pre-lock step, so it carries the renamed name
        // and any group id.
        return createdAsset;
    }

    /**
     * Returns null after a rollback on HibernateException, and also when the asset is not found,
     * with errors filled.
     */
    public SchemaAsset update(SchemaAssetCreate asset, ICashMangementEngine ruleEngine,
            ServiceErrorList errors) {
        SchemaAsset updatedAsset = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            updatedAsset = update(s, asset, ruleEngine, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not update glam site. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return updatedAsset;
    }

    /**
     * Loads the asset by id and copies the request fields onto it. It sets the clearing flag,
     * replaces the features, then saves an updated history row. Nothing is written if the id is
     * unknown.
     */
    public SchemaAsset update(Session s, SchemaAssetCreate asset, ICashMangementEngine ruleEngine,
            ServiceErrorList errors) throws HibernateException {
        SchemaAsset updatedAsset = null;

        // The variable is named glamSchema but holds the schema asset row.
        GlamSchemaAsset glamSchema = (GlamSchemaAsset) s.createCriteria(GlamSchemaAsset.class)
                .add(Expression.eq("assetId", asset.getAssetId())).uniqueResult();
        if (glamSchema == null) {
            EntityNotFoundError nf = new EntityNotFoundError("assetId", asset.getAssetId()
                    .toString());
            errors.add(nf);
            return updatedAsset;
        }
        final String userId = SecurityUtils.getUserId();
        // Request fields overwrite the loaded row in place, and s.update below writes them.
        ConverterSchemaAsset.updateDbo(glamSchema, asset);

        // The request's clearing flag is applied only when an engine is present and says the type
        // can clear. Otherwise the value left by updateDbo stays.
        if (ruleEngine != null && !ruleEngine.isNonClearingDevice(glamSchema.getAssetType())) {
            glamSchema.setIsClearingDevice(asset.getClearingDevice());
        }

        glamSchema.setLastChangedBy(userId);
        s.update(glamSchema);

        // Add the features to schema asset
        DaoAssetFeature daoAssetFeature = new DaoAssetFeature(sessionFactory);
        // The request's feature array replaces the asset's features through DaoAssetFeature, in
        // the same session and transaction.
        List<LogicFeature> features = daoAssetFeature.updateAssetFeatures(s, userId,
                glamSchema.getAssetId(), asset.getFeatures());

        updatedAsset = ConverterSchemaAsset.fromDbo(glamSchema);
        // An empty feature list leaves the features as the converter set them on the returned
        // asset.
        if (!features.isEmpty()) {
            updatedAsset.setFeatures(features.toArray(new LogicFeature[0]));
        }

        GlamHisSchemaAsset hisAsset = GlamHisSchemaAsset.updated(glamSchema);
        s.save(hisAsset);

        return updatedAsset;
    }

    /**
     * Delete a schema asset
     * 
     * @param assetId
     * @param errors
     * @return the deleted asset, or null
     */
    public SchemaAsset delete(String assetId, ServiceErrorList errors) {
        // Passing true also makes the session overload do a hard delete, so the asset row is
        // removed.
        return deleteRestore(assetId, errors, true);
    }

    /**
     * Restore a deleted schema asset
     * 
     * @param assetId
     * @param errors
     * @return the restored asset, or null
     */
    public SchemaAsset restore(String assetId, ServiceErrorList errors) {
        // Passing false keeps the row and clears its deleted flag, and dependent rows are restored
        // the same way.
        return deleteRestore(assetId, errors, false);
    }

    /**
     * Delete or restore the schema asset
     * 
     * @param assetId
     * @param errors
     * @param delete
     * @return the affected asset, or null
     */
    public SchemaAsset deleteRestore(String assetId, ServiceErrorList errors, boolean delete) {
        Session s = null;
        SchemaAsset schemaAsset = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            // A parse failure, a missing asset or a grouped asset returns null. The transaction
            // still commits, because nothing was written.
            schemaAsset = deleteRestore(s, assetId, errors, delete);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not delete glam site. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return schemaAsset;
    }

    /**
     * Delete or restore the schema asset
     * 
     * @param s
     * @param assetId
     * @param errors
     * @param delete
     * @return the affected asset, or null
     * @throws HibernateException
     */
    public SchemaAsset deleteRestore(Session s, String assetId, ServiceErrorList errors,
            boolean delete) throws HibernateException {
        SchemaAsset schemaAsset = null;
        // Every delete that goes through this path is a hard delete, so the asset row is removed
        // after its history entry has been written. A restore passes false here.
        boolean hardDelete = delete;

        // parse the id
        int intAssetId = 0;
        // An id that is not numeric is logged and returns null without adding anything to errors.
        try {
            intAssetId = Integer.parseInt(assetId);
        } catch (NumberFormatException ex) {
            logger.error("Could not parse schema id from: " + assetId);
            return schemaAsset;
        }

        GlamSchemaAsset glamAsset = (GlamSchemaAsset) s.createCriteria(GlamSchemaAsset.class)
                .add(Expression.eq("assetId", intAssetId)).uniqueResult();

        // An unknown id returns null with no entry in errors.
        if (glamAsset != null) {
            // send back an is in group error
            if (glamAsset.getGroupId() != null) {
                logger.error("This asset belongs to a group and needs to be deleted this way.");
                InvalidOperationError err = new InvalidOperationError("ASSET_IN_GROUP",
                        "Asset belongs to group. Mangage from there.");
                errors.add(err);
                return schemaAsset;
            }

            // delete is passed twice, as the delete flag and as the hard-delete flag.
            schemaAsset = deleteRestore(s, glamAsset, delete, hardDelete);
        }
        return schemaAsset;
    }

    /**
     * The steps run in a fixed order. It sets the flag and updates the row, invalidates the
     * schema, then saves a history row. Next it cascades to operation logic and asset rules, and
     * it removes the row last if hardDelete is set. Dependents and history are handled while the
     * asset row still exists.
     */
    public SchemaAsset deleteRestore(Session s, GlamSchemaAsset glamAsset, boolean delete,
            boolean hardDelete) {
        SchemaAsset schemaAsset = null;
        String userId = SecurityUtils.getUserId();
        glamAsset.setLastChangedBy(userId);
        // A restore passes false here, which clears the deleted flag.
        glamAsset.setIsDeleted(delete);
        s.update(glamAsset);

        // Invalidate the schema
        DaoSiteSchema daoSchema = new DaoSiteSchema();
        // Any delete or restore through this method invalidates the owning schema through
        // DaoSiteSchema.
        daoSchema.invalidate(s, glamAsset.getSchema(), userId);

        // log it in the history table
        GlamHisSchemaAsset hisGlamAsset = GlamHisSchemaAsset.deleteRestore(glamAsset, delete);
        s.save(hisGlamAsset);

        // Ensure all operations for this asset are deleted/restored
        final List<GlamSchemaOperationLogic> assetLogicList =
                s.createCriteria(GlamSchemaOperationLogic.class)
                        .add(Expression.eq("asset.assetId", glamAsset.getAssetId())).list();
        // Each operation logic row of the asset gets the same delete and hard-delete flags as the
        // asset.
        if (assetLogicList != null && !assetLogicList.isEmpty()) {
            final DaoOperationLogic daoOpLogic = new DaoOperationLogic();
            for (final GlamSchemaOperationLogic assetLogic : assetLogicList) {
                daoOpLogic.deleteRestoreOperation(s, userId, assetLogic, delete, hardDelete);
            }
        }

        // Ensure all rules for this asset are deleted/restored
        final List<GlamSchemaAssetRule> assetRules =
                s.createCriteria(GlamSchemaAssetRule.class)
                        .add(Expression.eq("asset.assetId", glamAsset.getAssetId())).list();
        // Asset rules are handled like operation logic, with the same delete and hard-delete
        // flags.
        if (assetRules != null && !assetRules.isEmpty()) {
            final DaoAssetRule daoRule = new DaoAssetRule();
            for (final GlamSchemaAssetRule assetRule : assetRules) {
                daoRule.deleteRestore(s, userId, assetRule, delete, hardDelete);
            }
        }

        // hard delete if required
        if (hardDelete) {
            if (logger.isDebugEnabled()) {
                logger.debug("Hard delete the complete schema asset as well.");
            }
            // After this, the returned SchemaAsset is converted from the in-memory entity, which
            // still holds its values.
            s.delete(glamAsset);
        }

        // return the converted asset
        schemaAsset = ConverterSchemaAsset.fromDbo(glamAsset);
        return schemaAsset;
    }

    /**
     * Lists every asset of the schema, deleted ones included, because there is no isDeleted
     * restriction. The session is cleared and closed before the list is used, so the returned
     * entities are detached. Returns null on HibernateException.
     */
    public List<GlamSchemaAsset> findForSchema(Integer schemaId) {
        Session s = null;
        SchemaAsset schemaAsset = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            Criteria crit =
                    s.createCriteria(GlamSchemaAsset.class).add(Expression.eq("schema.schemaId", schemaId));

            // A schemaId that matches no assets gives an empty list, not null.
            List<GlamSchemaAsset> schemaAssetList = crit.list();

            s.getTransaction().commit();
            return schemaAssetList;

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not delete glam site. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        // Reached only after a HibernateException, because the success path returns inside the try
        // block.
        return null;
    }

}
