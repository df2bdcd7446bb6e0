/*
 * Creates, updates and deletes safe-door asset groups, each tied to a schema and owning one enter
 * asset and one exit asset. Every public action comes as a pair. The overload without a session
 * opens a session and transaction, delegates to the Session overload, commits, and on a
 * HibernateException rolls back and reports an InternalServerError. The Session overloads report a
 * missing schema or group, a duplicate name or a foreign asset id by adding to errors and
 * returning early. Each change also saves history rows for the group and its assets, and create
 * and delete invalidate the owning schema.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.dao.DaoAssetFeature;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.sog.logic.api.AssetGroup;
import com.elranix.sog.logic.api.AssetGroupBase;
import com.elranix.sog.logic.api.AssetGroupCreate;
import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.converter.ConverterAssetGroup;
import com.elranix.sog.logic.converter.ConverterSchemaAsset;
import com.elranix.sog.logic.dbo.GlamHisSchemaAsset;
import com.elranix.sog.logic.dbo.GlamHisSchemaAssetGroup;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSchemaAssetGroup;
import com.elranix.sog.logic.rules.ICashMangementEngine;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;

public class DaoAssetGroup extends DaoNumericId<GlamSchemaAssetGroup> {
    
    private static final Logger logger = LogManager.getLogger(DaoAssetGroup.class);
    
    /**
     * When true, delete only flags the group and its assets as deleted; with the default false the
     * rows are removed.
     */
    private boolean softDeleteOnly = false;

    protected StringBuilder buildAssetName(String group, String assetName) {
        // Joins the two parts with a dash, e.g. group "Vault" and asset "In" give "Vault-In"; a
        // null part is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append(group);
        sb.append("-");
        sb.append(assetName);
        return sb;
    }
    
    /**
     * Opens its own session and transaction; on a Hibernate error the transaction is rolled back,
     * logged and reported in errors, so callers see no exception.
     */
    public void create(AssetGroupCreate group, ICashMangementEngine ruleEngine, ServiceErrorList errors) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            create(s, group, ruleEngine, errors);
            // The commit runs even when the inner create returned early with a validation error;
            // since its checks come before any save, nothing is written in that case.
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not add new asset group. " + ex);
            errors.add(new InternalServerError("Could not add new asset group.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                // Clearing drops all entities from the session before it closes, whether the work
                // succeeded or failed.
                s.clear();
                s.close();
            }
        }

    }

    //-------------------------------------------------------------------------------------------
    private GlamSchemaAsset createSchemaAsset(Session s, AssetGroupCreate group, String assetName, GlamSchema glamSchema, String userId, SchemaAssetBase.eAssetType assetType) throws HibernateException {
        // New assets start as not deleted and not a clearing device, and the entry type falls back
        // to MULTIPLE when the request gives none.
        GlamSchemaAsset glamGroupedAsset = new GlamSchemaAsset();
        glamGroupedAsset.setSchasName(buildAssetName(group.getName(), assetName).toString());
        glamGroupedAsset.setSchema(glamSchema);
        glamGroupedAsset.setIsDeleted(false);
        glamGroupedAsset.setLastChangedBy(userId);
        glamGroupedAsset.setAssetType(assetType);

        if (group.getEntryType() == null) {
            glamGroupedAsset.setAssetEntryType(ICommonEnums.eEntryType.MULTIPLE);
        } else {
            glamGroupedAsset.setAssetEntryType(group.getEntryType());
        }
        glamGroupedAsset.setIsClearingDevice(false);
        // save returns the generated key as a Serializable, which is read through Number and
        // stored back on the entity so callers can use getAssetId at once.
        int groupAssetId = ((Number) s.save(glamGroupedAsset)).intValue();
        glamGroupedAsset.setAssetId(groupAssetId);
        return glamGroupedAsset;
    }

    //-------------------------------------------------------------------------------------------
    public void create(Session s, AssetGroupCreate group, ICashMangementEngine ruleEngine, ServiceErrorList errors) throws HibernateException {
        // uniqueResult gives null when no schema matches, and Hibernate throws if more than one
        // does.
        GlamSchema glamSchema = (GlamSchema) s.createCriteria(GlamSchema.class).add(Expression.eq("schemaId", group.getSchemaId())).uniqueResult();
        if (glamSchema == null) {
            EntityNotFoundError enf = new EntityNotFoundError("schemaId", group.getSchemaId().toString());
            errors.add(enf);
            return;
        }

        //.First make sure the group name has not been used
        Criteria critSchemaNameCheck = s.createCriteria(GlamSchemaAssetGroup.class)
                .add(Expression.and(Expression.eq("groupName", group.getName()),
                        Expression.eq("schema.schemaId", group.getSchemaId())));
        // Counts existing groups with this name in the same schema; any count above zero ends the
        // create before anything is saved.
        Number num = (Number) critSchemaNameCheck.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if (num != null && num.intValue() > 0) {
            UniquenessError unq = new UniquenessError();
            unq.setFieldName("name");
            unq.setIsRequired(true);
            errors.add(unq);
            return;
        }

        String userId = SecurityUtils.getUserId();
        
        // Both assets are named after the group, e.g. group "Vault" with enter "In" and exit "Out"
        // gives "Vault-In" and "Vault-Out", and both get the same asset type.
        GlamSchemaAsset glamAssetEnter = createSchemaAsset(s, group, group.getEnterName(), glamSchema, userId, SchemaAssetBase.eAssetType.SAFE_DOOR_GATE_DUAL);
        int enterAssetId = glamAssetEnter.getAssetId();
        GlamSchemaAsset glamAssetExit  = createSchemaAsset(s, group, group.getExitName(),  glamSchema, userId, SchemaAssetBase.eAssetType.SAFE_DOOR_GATE_DUAL);
        int exitAssetId = glamAssetExit.getAssetId();

        //. Create group entity
        GlamSchemaAssetGroup glamAssetGroup = ConverterAssetGroup.toDbo(group);
        glamAssetGroup.setGroupType(AssetGroupBase.eGroupType.SAFE_DOOR);
        glamAssetGroup.setSchema(glamSchema);
        glamAssetGroup.setLastChangedBy(userId);
        glamAssetGroup.setAssetEnter(glamAssetEnter);
        glamAssetGroup.setAssetExit(glamAssetExit);
        // The assets are saved first because the group points at them, and only once the group is
        // saved is its id known, so the assets get their groupId afterwards.
        int assetGroupId = add(glamAssetGroup, s);

        glamAssetEnter.setGroupId(assetGroupId);
        s.update(glamAssetEnter);
        glamAssetExit.setGroupId(assetGroupId);
        s.update(glamAssetExit);

        List<LogicFeature> features = null;
        // Features are added only for a non-empty array, and always to the enter asset.
        if (group.getFeatures() != null)
        {
            if (group.getFeatures().length > 0)
            {
                final DaoAssetFeature daoAssetFeature = new DaoAssetFeature(sessionFactory);
                features = daoAssetFeature.addSchemAssetFeature(s, userId, group.getFeatures(), enterAssetId);
            }
        }

        //.Invalidate the schema to force an refresh
        DaoSiteSchema daoSchema = new DaoSiteSchema();
        // The schema is invalidated inside the same transaction, so a rollback undoes it together
        // with the new rows.
        daoSchema.invalidate(s, glamSchema, userId);

        // Now, add his new records
        glamAssetEnter.setAssetId(enterAssetId); // Restore ID
        // The history rows are snapshots taken only after every id is set, so each one records the
        // final asset and group ids.
        GlamHisSchemaAsset hisAsset = GlamHisSchemaAsset.added(glamAssetEnter);
        s.save(hisAsset);
        glamAssetExit.setAssetId(exitAssetId);
        GlamHisSchemaAsset hisAssetExit = GlamHisSchemaAsset.added(glamAssetExit);
        s.save(hisAssetExit);
        glamAssetGroup.setGroupId(assetGroupId);
        GlamHisSchemaAssetGroup hisAssetGroup = GlamHisSchemaAssetGroup.added(glamAssetGroup);
        s.save(hisAssetGroup);

        //.Update group
        group.setGroupId(assetGroupId);
        // The caller's group object doubles as the response: it gets the new group id and both
        // converted assets, and the added features show on the enter asset.
        SchemaAsset apiEnterAsset = ConverterSchemaAsset.fromDbo(glamAssetEnter);
        group.setEnterAsset(apiEnterAsset);
        group.setExitAsset(ConverterSchemaAsset.fromDbo(glamAssetExit));
        if (features != null && !features.isEmpty()){
            apiEnterAsset.setFeatures(features.toArray(new LogicFeature[0]));
        }
    }

    //-------------------------------------------------------------------------------------------
    public void update(AssetGroupCreate group, ICashMangementEngine ruleEngine, ServiceErrorList errors) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            update(s, group, ruleEngine, errors);
            // As in create, a validation error from the inner update still ends in a commit; its
            // checks come before any write.
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not update asset group. " + ex);
            errors.add(new InternalServerError("Could not update asset group.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    //-------------------------------------------------------------------------------------------
    public void update(Session s, AssetGroupCreate group, ICashMangementEngine ruleEngine, ServiceErrorList errors) throws HibernateException {
        GlamSchemaAssetGroup glamAssetGroup = (GlamSchemaAssetGroup) s.createCriteria(GlamSchemaAssetGroup.class).add(Expression.eq("groupId", group.getGroupId())).uniqueResult();

        // A groupId with no matching row is reported as not found and nothing is changed.
        if (glamAssetGroup == null) {
            EntityNotFoundError enf = new EntityNotFoundError("group", group.getGroupId().toString());
            errors.add(enf);
            return;
        }

        //.The given asset must be the enter or exit asset of this group
        if (group.getAssetId() != null
                && group.getAssetId().intValue() != glamAssetGroup.getAssetEnter().getAssetId()
                && group.getAssetId().intValue() != glamAssetGroup.getAssetExit().getAssetId()) {
            EntityNotFoundError enf = new EntityNotFoundError("assetId", group.getAssetId().toString());
            errors.add(enf);
            return;
        }

        // The name check is limited to the group's own schema and leaves out the group itself, so
        // keeping the current name does not count as a duplicate.
        Conjunction and = Expression.conjunction();
        and.add(Expression.eq("groupName", group.getName()));
        and.add(Expression.eq("schema.schemaId", glamAssetGroup.getSchema().getSchemaId()));
        and.add(Expression.ne("groupId", group.getGroupId()));

        //.First make sure the group name has not been used
        Criteria critSchemaNameCheck = s.createCriteria(GlamSchemaAssetGroup.class).add(and);

        Number num = (Number) critSchemaNameCheck.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if (num != null && num.intValue() > 0) {
            UniquenessError unq = new UniquenessError();
            unq.setFieldName("name");
            unq.setIsRequired(true);
            errors.add(unq);
            return;
        }

        String userId = SecurityUtils.getUserId();
        boolean update = false;

        // Only names that are non-empty and differ from the stored ones are copied; a null or
        // empty name keeps the stored value.
        if (!GeneralUtils.isNullOrEmpty(group.getName()) && !GeneralUtils.equals(group.getName(), glamAssetGroup.getGroupName())) {
            update = true;
            glamAssetGroup.setGroupName(group.getName());
        }
        if (!GeneralUtils.isNullOrEmpty(group.getEnterName()) && !GeneralUtils.equals(group.getEnterName(), glamAssetGroup.getGroupEnterName())) {
            update = true;
            glamAssetGroup.setGroupEnterName(group.getEnterName());
        }
        if (!GeneralUtils.isNullOrEmpty(group.getExitName()) && !GeneralUtils.equals(group.getExitName(), glamAssetGroup.getGroupExitName())) {
            update = true;
            glamAssetGroup.setGroupExitName(group.getExitName());
        }
        // A group stored without a type is given SAFE_DOOR, and that alone counts as a change.
        if (glamAssetGroup.getGroupType() == null) {
            update = true;
            glamAssetGroup.setGroupType(AssetGroupBase.eGroupType.SAFE_DOOR);
        }

        GlamSchemaAsset glamAssetEnter = glamAssetGroup.getAssetEnter();
        GlamSchemaAsset glamAssetExit = glamAssetGroup.getAssetExit();

        // Entry type and clearing device only raise the change flag here; their values are written
        // to both assets in the block below.
        if (group.getEntryType() != null) {
            if (!GeneralUtils.equals(group.getEntryType(), glamAssetEnter.getAssetEntryType())) {
                update = true;
            }
        }
        if (group.getClearingDevice() != null) {
            if (!GeneralUtils.equals(group.getClearingDevice(), glamAssetEnter.getIsClearingDevice())) {
                update = true;
            }
        }

        // When anything changed, the group and both assets are rewritten together, each with an
        // updated history row, so an update never touches one without the others.
        if (update) {
            glamAssetGroup.setLastChangedBy(userId);
            s.update(glamAssetGroup);
            GlamHisSchemaAssetGroup hisAssetGroup = GlamHisSchemaAssetGroup.updated(glamAssetGroup);
            s.save(hisAssetGroup);
            // Update enter
            glamAssetEnter.setLastChangedBy(userId);
            // Asset names are rebuilt from the group name as it stands after the copies above, so
            // renaming the group renames both assets.
            glamAssetEnter.setSchasName(buildAssetName(glamAssetGroup.getGroupName(), glamAssetGroup.getGroupEnterName()).toString());
            if (glamAssetEnter.getAssetType() == null) {
                glamAssetEnter.setAssetType(SchemaAssetBase.eAssetType.SAFE_DOOR_GATE_DUAL);
            }
            glamAssetEnter.setIsClearingDevice(group.getClearingDevice());
            if (group.getEntryType() == null) {
                glamAssetEnter.setAssetEntryType(ICommonEnums.eEntryType.MULTIPLE);
            } else {
                glamAssetEnter.setAssetEntryType(group.getEntryType());
            }

            s.update(glamAssetEnter);
            GlamHisSchemaAsset hisAsset = GlamHisSchemaAsset.updated(glamAssetEnter);
            s.save(hisAsset);

            // Update exit
            glamAssetExit.setLastChangedBy(userId);
            glamAssetExit.setSchasName(buildAssetName(glamAssetGroup.getGroupName(), glamAssetGroup.getGroupExitName()).toString());
            if (glamAssetExit.getAssetType() == null) {
                glamAssetExit.setAssetType(SchemaAssetBase.eAssetType.SAFE_DOOR_GATE_DUAL);
            }
            glamAssetExit.setIsClearingDevice(group.getClearingDevice());
            if (group.getEntryType() == null) {
                glamAssetExit.setAssetEntryType(ICommonEnums.eEntryType.MULTIPLE);
            } else {
                glamAssetExit.setAssetEntryType(group.getEntryType());
            }
            s.update(glamAssetExit);
            GlamHisSchemaAsset hisAssetExit = GlamHisSchemaAsset.updated(glamAssetExit);
            s.save(hisAssetExit);
        }

        // Features are updated whether or not the group itself changed.
        final DaoAssetFeature daoAssetFeature = new DaoAssetFeature(sessionFactory);

        // Features go to the given asset of this group, or to the enter asset when none is given
        Integer featureForAssetId = group.getAssetId() == null ? glamAssetEnter.getAssetId() : group.getAssetId();
        // The features are passed on as given, and the list returned is what the response shows.
        List<LogicFeature> features = daoAssetFeature.updateAssetFeatures(s, userId, featureForAssetId, group.getFeatures());
        
        //.Update response group
        SchemaAsset apiEnterAsset = ConverterSchemaAsset.fromDbo(glamAssetEnter);
        group.setEnterAsset(apiEnterAsset);
        group.setExitAsset(ConverterSchemaAsset.fromDbo(glamAssetExit));
        if (!features.isEmpty()) {
            apiEnterAsset.setFeatures(features.toArray(new LogicFeature[0]));
        }
    }
    
    public void delete(AssetGroup group, GlamSchemaAssetGroup glamAssetGroup, ServiceErrorList errors) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            // glamAssetGroup may be passed already loaded or as null; a null is looked up by the
            // id in group.
            delete(s, group, glamAssetGroup, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not delete asset group. " + ex);
            errors.add(new InternalServerError("Could not delete asset group.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    //-------------------------------------------------------------------------------------------
    public void delete(Session s, AssetGroup group, GlamSchemaAssetGroup glamAssetGroup, ServiceErrorList errors) throws HibernateException {
        // group may be null only when the loaded entity is passed in, since the lookup and the
        // not-found error both read its group id.
        if (glamAssetGroup == null) {
            glamAssetGroup = (GlamSchemaAssetGroup) s.createCriteria(GlamSchemaAssetGroup.class).add(Expression.eq("groupId", group.getGroupId())).uniqueResult();
        }

        if (glamAssetGroup == null) {
            EntityNotFoundError enf = new EntityNotFoundError("group", group.getGroupId().toString());
            errors.add(enf);
            return;
        }

        String userId = SecurityUtils.getUserId();

        //.Invalidate the schema to force an refresh
        DaoSiteSchema daoSchema = new DaoSiteSchema();
        // The schema is invalidated before anything is deleted, while the group still leads to its
        // schema.
        daoSchema.invalidate(s, glamAssetGroup.getSchema(), userId);

        // Add to his
        glamAssetGroup.setLastChangedBy(userId);
        GlamHisSchemaAssetGroup hisAssetGroup = GlamHisSchemaAssetGroup.deleted(glamAssetGroup);
        s.save(hisAssetGroup);

        GlamSchemaAsset glamAssetEnter = glamAssetGroup.getAssetEnter();
        glamAssetEnter.setLastChangedBy(userId);
        GlamHisSchemaAsset hisAsset = GlamHisSchemaAsset.deleted(glamAssetEnter);
        s.save(hisAsset);

        GlamSchemaAsset glamAssetExit = glamAssetGroup.getAssetExit();
        glamAssetExit.setLastChangedBy(userId);
        GlamHisSchemaAsset hisAssetExit = GlamHisSchemaAsset.deleted(glamAssetExit);
        s.save(hisAssetExit);

        // Fill group result
        if (group != null) {
            group.setEnterAsset(ConverterSchemaAsset.fromDbo(glamAssetGroup.getAssetEnter()));
            group.setExitAsset(ConverterSchemaAsset.fromDbo(glamAssetGroup.getAssetExit()));
        }

        if (softDeleteOnly) {
            // Set soft delete
            glamAssetGroup.setIsDeleted(true);
            s.update(glamAssetGroup);
            glamAssetEnter.setIsDeleted(true);
            s.update(glamAssetEnter);
            glamAssetExit.setIsDeleted(true);
            s.update(glamAssetExit);
        } else {
            // Delete rows
            if (logger.isDebugEnabled()) {
                logger.debug("Hard delete asset group: " + glamAssetGroup.getGroupName() + " [" + glamAssetGroup.getGroupId() + "]");
            }

            // Each asset holds the group's id and the group holds both assets, so the assets'
            // links to the group are cleared first. Then the group is deleted, then the enter
            // asset, then the exit asset. The flush after each step sends that step's SQL in this
            // order, and the clear empties the session before the next delete.
            glamAssetEnter.setGroupId(null);
            s.update(glamAssetEnter);
            glamAssetExit.setGroupId(null);
            s.update(glamAssetExit);

            s.flush();
            s.clear();
            s.delete(glamAssetGroup);

            s.flush();
            s.clear();
            s.delete(glamAssetEnter);

            s.flush();
            s.clear();
            s.delete(glamAssetExit);

            s.flush();
            s.clear();
        }
    }
}
