/*
 * Data access for asset rules, which link a schema asset to an operation logic entry, with paged
 * listing, create-or-update, and soft or hard delete. Each session-owning overload opens and
 * closes its own Hibernate session and delegates to the overload that takes a caller's session, so
 * the same logic can run inside a larger unit of work. Each create or update also saves a history
 * record through the same session. Errors are collected into a ServiceErrorList rather than
 * thrown, except where a HibernateException must reach the transaction-owning caller.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.AssetRule;
import com.elranix.sog.logic.converter.ConverterAssetRule;
import com.elranix.sog.logic.dbo.GlamHisSchemaAssetRule;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSchemaAssetRule;
import com.elranix.sog.logic.dbo.GlamSchemaOperationLogic;
import com.elranix.sog.logic.exception.InvalidOperationErrorException;

import java.sql.SQLException;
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
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class DaoAssetRule
        extends DaoNumericId<GlamSchemaAssetRule>
{

    private static final Logger logger = LogManager
            .getLogger(DaoAssetRule.class);

    /**
     * Maps client sort keys to entity properties for getAll; both accepted keys resolve to
     * assetRuleId, and any other key, including null, falls back to assetRuleId as well.
     */
    private static final Map<String, String> ORDER_MAP;
    static
    {
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("description", "assetRuleId");
        temp.put("name", "assetRuleId");
        ORDER_MAP = Collections.unmodifiableMap(temp);
    }

    public DaoAssetRule()
    {
    }

    public DaoAssetRule(SessionFactory factory)
    {
        this.sessionFactory = factory;
    }

    /**
     * Builds a conjunction of optional criteria, starting from null so the helper methods can
     * create or extend it; a null result means no filtering.
     */
    public Criterion buildFilter(
            String deleted,
            String operationId,
            String assetId,
            String name,
            String description)
    {
        Criterion filter = null;
        filter = this.isDeleted(filter, deleted);
        filter = this.like(filter, name, "schasName");
        filter = this.like(filter, description, "schasDescription");

        // A non-numeric id is logged and skipped, so the filter widens rather than failing: "12"
        // adds operation.operationId = 12, while "abc" adds no constraint.
        if (!GeneralUtils.isNullOrEmpty(operationId))
        {
            try
            {
                int intOperationId = Integer.parseInt(operationId);
                filter = this.and(filter, Expression.eq("operation.operationId",
                        intOperationId));
            } catch (NumberFormatException ex)
            {
                logger.error("Could not parse operation id: " + operationId);
            }
        }

        // Same parsing rule as for the operation id, applied to the joined asset's id.
        if (!GeneralUtils.isNullOrEmpty(assetId))
        {
            try
            {
                int intAssetId = Integer.parseInt(assetId);
                filter = this.and(filter, Expression.eq("asset.assetId",
                        intAssetId));
            } catch (NumberFormatException ex)
            {
                logger.error("Could not parse asset id: " + assetId);
            }
        }

        return filter;
    }

    /**
     * Owns the session. A HibernateException is logged and yields an empty result with no count
     * set, so callers cannot tell a failure from an empty page.
     */
    public CenterResult<AssetRule> getAll(int limit, int offset, String order,
            Criterion filter)
    {
        CenterResult<AssetRule> result = new CenterResult<>();
        Session s = null;
        try
        {
            s = this.sessionFactory.openSession();
            result = this.getAll(s, limit, offset, order, filter);
        } catch (HibernateException ex)
        {
            logger.error("Could not retrieve all operation logic. " + ex);
        } finally
        {
            if (s != null)
            {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * The caller owns the session, which stays open. The same Criteria is first used for a count
     * and then reused for the page, so the filter is applied to both.
     */
    public CenterResult<AssetRule> getAll(Session s, int limit, int offset,
            String order, Criterion filter)
    {
        CenterResult<AssetRule> result = new CenterResult<>();

        Criteria crit = s.createCriteria(GlamSchemaAssetRule.class);

        if (filter != null)
        {
            crit = crit.add(filter);
        }

        // Resolves the sort property before the count projection is set so the same value is used
        // for ordering the page.
        String hibOrder = (ORDER_MAP.containsKey(order)) ? ORDER_MAP.get(order)
                : "assetRuleId";

        // The total count is taken before limit and offset are applied; if the count comes back
        // null, the result stays empty.
        Number num = (Number) crit.setProjection(Projections
                .countDistinct(Projections.id().toString()))
                .uniqueResult();

        if (num != null)
        {
            result.setCount(num.intValue());

            // Clearing the projection turns the criteria back into an entity query, and the
            // distinct-root transformer is set afterwards so rows repeated by joins collapse to
            // one entity each.
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

            // Ascending order on the mapped property, then paging: limit 10 and offset 20 return
            // rows 21 to 30 of the filtered set.
            List<GlamSchemaAssetRule> assetRules = crit.addOrder(Order.asc(
                    hibOrder)).setMaxResults(limit).setFirstResult(offset)
                    .list();

            if (assetRules != null)
            {
                for (GlamSchemaAssetRule assetRule : assetRules)
                {
                    result.getList().add(
                            ConverterAssetRule.fromDbo(assetRule));
                }
            }
        }

        return result;
    }

    /**
     * Runs the session-taking create in its own transaction. Validation problems are only added to
     * errors and do not throw, so the transaction still commits in those cases.
     */
    public void create(AssetRule rule, ServiceErrorList errors)
    {
        Session s = null;
        try
        {
            s = this.sessionFactory.openSession();
            s.beginTransaction();
            this.create(s, rule, errors);
            // A HibernateException, including one raised on commit, is caught below, where any
            // active transaction is rolled back before it is mapped to service errors.
            s.getTransaction().commit();
        } catch (HibernateException ex)
        {
            if (s != null && s.getTransaction() != null && s.getTransaction()
                    .isActive())
            {
                s.getTransaction().rollback();
            }

            logger.error("Could not add new site schema asset. " + ex);
            // Only an SQLException cause is inspected for a driver error code; every other failure
            // becomes a generic internal server error.
            if (ex.getCause() != null
                    && ex.getCause() instanceof SQLException)
            {
                SQLException sqlEx = (SQLException) ex
                        .getCause();
                // Code 1062 is treated as a duplicate-entry violation. Because the uniqueness
                // covers the asset and operation pair, it is reported as two UniquenessErrors, one
                // for each field.
                if (sqlEx.getErrorCode() == 1062)
                {
                    // duplicate entry error found
                    logger.error(
                            "Duplicate operation and asset rule was found!");
                    UniquenessError error = new UniquenessError();
                    error.setFieldName("assetId");
                    error.setIsRequired(true);
                    errors.add(error);

                    error = new UniquenessError();
                    error.setFieldName("operationId");
                    error.setIsRequired(true);
                    errors.add(error);
                }
                else
                {
                    errors.add(new InternalServerError(ex.getMessage(),
                            "SFC_ERROR"));
                }
            }
            else
            {

                // unknown error
                errors.add(new InternalServerError(ex.getMessage(),
                        "SFC_ERROR"));
            }
        } finally
        {
            if (s != null)
            {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Resolves both referenced entities before delegating. A missing asset or operation adds an
     * EntityNotFoundError and returns without saving anything. HibernateException propagates to
     * the transaction owner.
     */
    public void create(Session s, AssetRule rule, ServiceErrorList errors)
            throws HibernateException
    {
        // first load the asset and operation
        GlamSchemaAsset glamAsset = (GlamSchemaAsset) s.createCriteria(
                GlamSchemaAsset.class)
                .add(Expression.eq("assetId", rule.getAssetId()))
                .uniqueResult();

        // The asset is checked first, so when both are missing, only the asset error is reported.
        if (glamAsset == null)
        {
            EntityNotFoundError enf = new EntityNotFoundError("assetId",
                    rule.getAssetId().toString());
            errors.add(enf);
            // we cannot continue as asset was not found
            return;
        }

        GlamSchemaOperationLogic glamOpLogic = (GlamSchemaOperationLogic) s
                .createCriteria(GlamSchemaOperationLogic.class)
                .add(Expression.eq("operationId", rule.getOperationId()))
                .uniqueResult();

        if (glamOpLogic == null)
        {
            EntityNotFoundError enf = new EntityNotFoundError("operationId",
                    rule.getOperationId().toString());
            errors.add(enf);
            // we cannot continue as operation logic was not found
            return;
        }

        // A self-assignment rejection is turned into a collected error instead of an exception,
        // matching the not-found cases above.
        try
        {
            this.createAsset(s, rule, glamAsset, glamOpLogic, errors);
        } catch (InvalidOperationErrorException ex)
        {
            errors.add(ex.getError());
        }
    }

    /**
     * Upserts the rule for the asset and operation pair and records an audit entry for either
     * outcome. It throws InvalidOperationErrorException when the operation belongs to the asset
     * named in the rule.
     */
    public void createAsset(Session s, AssetRule rule,
            GlamSchemaAsset glamAsset,
            GlamSchemaOperationLogic glamOpLogic, ServiceErrorList errors)
            throws HibernateException, InvalidOperationErrorException
    {
        // continue only if the operation is not assigned to the asset itself.
        boolean ownAsset = glamOpLogic.getAsset() != null && GeneralUtils
                .equals(glamOpLogic.getAsset().getAssetId(), rule.getAssetId());

        // The lookup has no deleted filter, so a soft-deleted rule for the same pair is found and
        // reused instead of inserting a second row.
        if (!ownAsset)
        {
            // look for an existing rule of this asset and operation to update

            GlamSchemaAssetRule existingRule = (GlamSchemaAssetRule) s.
                    createCriteria(GlamSchemaAssetRule.class)
                    .add(Expression.and(
                            Expression.eq("asset.assetId", rule.getAssetId()),
                            Expression.eq("operation.operationId", rule
                                    .getOperationId()))
                    ).uniqueResult();

            // No rule exists yet, so a new entity is built from the API object and bound to the
            // already-loaded asset and operation entities.
            if (existingRule == null)
            {
                // add a new asset rule to the database
                if (logger.isDebugEnabled())
                {
                    logger.debug("Existing rule not found for assetId: "
                            + rule.getAssetId() + " and operatinoId: "
                            + rule.getOperationId());
                }

                GlamSchemaAssetRule glamRule = ConverterAssetRule.toDbo(rule);

                // assign asset and operation and save
                glamRule.setAsset(glamAsset);
                glamRule.setOperation(glamOpLogic);
                glamRule.setIsDeleted(false);
                String userId = SecurityUtils.getUserId();
                glamRule.setLastChangedBy(userId);
                // save returns the generated identifier, which is copied onto the entity after the
                // history record has been built from it.
                Integer id = (Integer) s.save(glamRule);

                // make security audits
                GlamHisSchemaAssetRule hisGlamRule = GlamHisSchemaAssetRule
                        .added(glamRule);

                // set id of the asset rule for later use
                // save audit object
                glamRule.setAssetRuleId(id);
                // The history record is saved in the same session, so it commits or rolls back
                // together with the rule.
                s.save(hisGlamRule);
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Found existing rule for  assetId: "
                            + rule.getAssetId() + " and operatinoId: "
                            + rule.getOperationId());
                }

                // change the rule
                existingRule.setRuleState(rule.getRule());
                String userId = SecurityUtils.getUserId();
                existingRule.setLastChangedBy(userId);
                // Updating a previously soft-deleted rule also restores it, and the history record
                // below marks this as an update.
                existingRule.setIsDeleted(false);
                s.saveOrUpdate(existingRule);

                // make security audits
                GlamHisSchemaAssetRule hisGlamRule = GlamHisSchemaAssetRule
                        .updated(existingRule);
                s.save(hisGlamRule);
            }
        }
        else
        {
            // assign to self is not allowed
            throw new InvalidOperationErrorException(new InvalidOperationError(
                    "SFC_ASSIGN_SELF", "SFC_ASSIGN_SELF",
                    "Cannot assign rule to self."));
        }
    }

    /**
     * The caller supplies the session and the user id. The flag is updated and a history record is
     * written first, so the audit trail survives even when the row is then removed.
     */
    public void deleteRestore(Session s, String userId,
            GlamSchemaAssetRule assetRule,
            boolean delete, boolean hardDelete)
    {
        assetRule.setIsDeleted(delete);
        assetRule.setLastChangedBy(userId);
        s.update(assetRule);

        // make security audits
        GlamHisSchemaAssetRule hisRule = GlamHisSchemaAssetRule.deleteRestor(
                assetRule, delete);
        s.save(hisRule);

        // Hard delete applies only when deleting; a restore with hardDelete set just clears the
        // flag.
        if (delete && hardDelete)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Hard delete schema asset rule!");
            }
            s.delete(assetRule);
        }
    }
}
