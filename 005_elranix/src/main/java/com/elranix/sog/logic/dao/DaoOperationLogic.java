/*
 * Manages operation-logic records that hang off schema assets: it lists them with filters and
 * paging, builds operation chains from nested requests, and soft- or hard-deletes operations with
 * their descendants and rules. Each public task has a wrapper that opens its own session, runs a
 * transaction, commits, rolls back on HibernateException and closes the session in finally. Each
 * wrapper delegates to a Session-taking overload that does the work, so several steps can share
 * one caller-owned transaction. Problems with individual rules are added to the BatchOperation's
 * failure list rather than thrown, so the remaining rules are still processed. Most writes are
 * paired with a saved GlamHis* history row and an invalidation of the owning schema.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.AssetGroupBase;
import com.elranix.sog.logic.api.AssetRule;
import com.elranix.sog.logic.api.Operation;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.batch.BatchOperation;
import com.elranix.sog.logic.batch.BatchRuleFailure;
import com.elranix.sog.logic.converter.ConverterOperationLogic;
import com.elranix.sog.logic.dbo.GlamHisSchema;
import com.elranix.sog.logic.dbo.GlamHisSchemaAsset;
import com.elranix.sog.logic.dbo.GlamHisSchemaOperationLogic;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSchemaAssetRule;
import com.elranix.sog.logic.dbo.GlamSchemaOperationLogic;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.InvalidOperationErrorException;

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
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/**
 * The sessionFactory field and the add, isDeleted, like and and helpers used below are not
 * declared here, so they come from DaoNumericId. add returns the generated numeric id of the row
 * it persists.
 */
public class DaoOperationLogic extends DaoNumericId<GlamSchemaOperationLogic> {

  private static final Logger logger = LogManager.getLogger(DaoOperationLogic.class);

  /**
   * Maps a client sort key to a Hibernate property. Both keys map to operationType, which is also
   * the fallback, so every order value sorts by operationType unless getAll switches to the schema
   * ordering.
   */
  private final static Map<String, String> ORDER_MAP;
  static {
    Map<String, String> temp = new HashMap<String, String>();
    temp.put("description", "operationType");
    temp.put("name", "operationType");
    ORDER_MAP = Collections.unmodifiableMap(temp);
  }

  /**
   * sessionFactory is not assigned here, so it must be set before any wrapper method that calls
   * openSession is used.
   */
  public DaoOperationLogic() {
    super();
  }

  public DaoOperationLogic(SessionFactory factory) {
    super();
    this.sessionFactory = factory;
  }

  /**
   * Builds an AND of the conditions for each non-empty argument, starting from null. If nothing
   * applies, null is returned and getAll adds no extra condition. Name and description are matched
   * against the asset-style properties schasName and schasDescription.
   */
  public Criterion buildFilter(String deleted, String operationId, String assetId, String name, String description) {
    Criterion filter = null;

    filter = isDeleted(filter, deleted);
    filter = like(filter, name, "schasName");
    filter = like(filter, description, "schasDescription");

    // An id that does not parse is logged and skipped rather than rejected. For example,
    // operationId "12a" yields a filter with no operation condition, so the result is broader
    // instead of empty.
    if (!GeneralUtils.isNullOrEmpty(operationId)) {
      try {
        int intOperationId = Integer.parseInt(operationId);
        filter = and(filter, Expression.eq("operationId", intOperationId));
      } catch (NumberFormatException ex) {
        logger.error("Could not parse operation id: " + operationId);
      }
    }
    if (!GeneralUtils.isNullOrEmpty(assetId)) {
      try {
        int intAssetId = Integer.parseInt(assetId);
        filter = and(filter, Expression.eq("asset.assetId", intAssetId));
      } catch (NumberFormatException ex) {
        logger.error("Could not parse asset id: " + assetId);
      }
    }

    return filter;
  }

  /**
   * Returns null when schemaId is empty or not numeric. getAll treats a non-null result as the
   * signal to join the asset and schema aliases that the schema.schemaId path needs.
   */
  public Criterion buildSchemaFilter(String schemaId) {
    Criterion filter = null;

    if (!GeneralUtils.isNullOrEmpty(schemaId)) {
      try {
        int intSchemaId = Integer.parseInt(schemaId);
        filter = and(filter, Expression.eq("schema.schemaId", intSchemaId));
      } catch (NumberFormatException ex) {
        logger.error("Could not parse schema id: " + schemaId);
      }
    }

    return filter;
  }

  /**
   * Read-only, so no transaction is started. On HibernateException the error is logged and an
   * empty CenterResult is returned instead of an exception.
   */
  public CenterResult<Operation> getAll(int limit, int offset, String order, Criterion filter, Criterion filterSchema) {
    CenterResult<Operation> result = new CenterResult<Operation>();

    Session s = null;
    try {
      s = this.sessionFactory.openSession();
      result = getAll(s, limit, offset, order, filter, filterSchema);
    } catch (HibernateException ex) {
      logger.error("Could not retrieve all operation logic. " + ex);
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }

    return result;
  }

  /**
   * Runs two queries on one Criteria. The first counts the matches without paging, so the count
   * covers every match. The second lists one page: for example, limit 20 and offset 40 return
   * matches 41 to 60. Rows flagged isDeleted are always excluded, whatever filter is given.
   */
  public CenterResult<Operation> getAll(Session s, int limit, int offset, String order, Criterion filter, Criterion filterSchema) {
    CenterResult<Operation> result = new CenterResult<Operation>();

    Criteria crit = s.createCriteria(GlamSchemaOperationLogic.class).add(Expression.eq("isDeleted", false));

    if (filter != null) {
      crit = crit.add(filter);
    }

    String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "operationType";

    // The aliases let filterSchema reference schema.schemaId. With a schema filter the page is
    // sorted by asset name instead of by ORDER_MAP.
    if (filterSchema != null) {
      crit = crit.createAlias("asset", "asset", Criteria.LEFT_JOIN);
      crit = crit.createAlias("asset.schema", "schema", Criteria.LEFT_JOIN);
      crit = crit.add(filterSchema);
      hibOrder = "asset.schasName";
    }

    // The count runs before paging is set on the Criteria, so maxResults and firstResult cannot
    // shrink the total.
    Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();

    if (num != null) {
      result.setCount(num.intValue());
      // Clearing the projection makes the Criteria return entities again. In Hibernate a
      // projection also changes the result transformer, so DISTINCT_ROOT_ENTITY is set explicitly
      // to collapse duplicate roots produced by the joins.
      crit.setProjection(null);

      crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
      List<GlamSchemaOperationLogic> logicList = crit.addOrder(Order.asc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list();

      if (logicList != null) {
        for (GlamSchemaOperationLogic operationLogic : logicList) {
          Operation op = ConverterOperationLogic.fromDbo(operationLogic);
          // One extra query per listed operation loads its rules, sorted by the rule asset's name.
          // The left join keeps rules whose asset is missing in the result.
          List<GlamSchemaAssetRule> assetRules = s.createCriteria(GlamSchemaAssetRule.class).add(Expression.eq("operation.operationId", operationLogic.getOperationId()))
              .createAlias("asset", "asset", Criteria.LEFT_JOIN).addOrder(Order.asc("asset.schasName")).list();
          for (GlamSchemaAssetRule glamRule : assetRules) {
            AssetRule rule = new AssetRule();
            // assetId is copied only when the rule has an asset.
            if (glamRule.getAsset() != null) {
              rule.setAssetId(glamRule.getAsset().getAssetId());
            }
            rule.setAssetRuleId(glamRule.getAssetRuleId());
            rule.setRuleAssetName(glamRule.getAsset().getSchasName());
            rule.setRule(glamRule.getRuleState());
            op.getRules().add(rule);
          }
          result.getList().add(op);
        }
      }
    }

    return result;
  }

  /**
   * Passes a null asset so the inner create looks up the asset from operation.getAssetId().
   */
  public void create(Operation operation, BatchOperation batch, ServiceErrorList errors) throws EntityNotFoundException {
    Session s = null;
    try {
      s = this.sessionFactory.openSession();
      s.beginTransaction();
      create(s, operation, batch, errors, null);
      s.getTransaction().commit();
    } catch (HibernateException ex) {
      // HibernateException is rolled back, logged and passed on to the caller.
      // EntityNotFoundException escapes the method without a commit.
      if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
        s.getTransaction().rollback();
      }
      logger.error("Could not add new site schema asset. " + ex);
      // The inner create records the operation in the batch before commit. Clearing it keeps
      // callers from seeing an operation whose rows were rolled back.
      batch.setOperation(null);
      throw ex;
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
  }

  /**
   * Inserts this operation first, then recurses into its parent, then links the parent row. The
   * parent lookup works only because the recursive call writes the generated id into the parent
   * Operation before returning. Unlike create, this path sets no asset and saves no history rows.
   */
  public void createParent(Session s, Operation operation, BatchOperation batch, ServiceErrorList errors) throws HibernateException, EntityNotFoundException {
    GlamSchemaOperationLogic glamLogic = ConverterOperationLogic.toDbo(operation);
    glamLogic.setIsDeleted(false);
    String userId = SecurityUtils.getUserId();
    glamLogic.setLastChangedBy(userId);
    // This generated id becomes the default operationId for this operation's rules and is written
    // back to the Operation below.
    int id = add(glamLogic, s);

    if (operation.getParent() != null) {
      createParent(s, operation.getParent(), batch, errors);
      GlamSchemaOperationLogic glamParentLogic = (GlamSchemaOperationLogic) s.createCriteria(GlamSchemaOperationLogic.class).add(Expression.eq("operationId", operation.getParent().getOperationId())).uniqueResult();
      glamLogic.setParentOperation(glamParentLogic);
    } else if (operation.getParentId() != null) {
    }

    // Each rule is checked in a fixed order: missing asset id, missing rule state, asset not in
    // the database, and then createAsset. The first failure is recorded and the loop moves on, so
    // one bad rule does not stop the rest. InvalidOperationErrorException from createAsset is
    // reported as cannotAssignToSelf.
    if (operation.getRules() != null) {
      DaoAssetRule daoRule = new DaoAssetRule();
      for (AssetRule assetRule : operation.getRules()) {
        if (assetRule.getOperationId() == null) {
          assetRule.setOperationId(id);
        }
        if (assetRule.getAssetId() == null) {
          batch.getFailures().add(BatchRuleFailure.noAssetDefined(assetRule));
          continue;
        }
        if (assetRule.getRule() == null) {
          batch.getFailures().add(BatchRuleFailure.noRuleDefined(assetRule));
          continue;
        }

        GlamSchemaAsset checkGlamAsset = (GlamSchemaAsset) s.createCriteria(GlamSchemaAsset.class).add(Expression.eq("assetId", assetRule.getAssetId())).uniqueResult();
        if (checkGlamAsset == null) {
          batch.getFailures().add(BatchRuleFailure.assetNotFound(assetRule));
          continue;
        }
        try {
          daoRule.createAsset(s, assetRule, checkGlamAsset, glamLogic, errors);
        } catch (InvalidOperationErrorException ex) {
          batch.getFailures().add(BatchRuleFailure.cannotAssignToSelf(assetRule));
        }
      }
    }
    // Writing the id back lets a caller one level down find this row by operationId.
    operation.setOperationId(id);
    batch.setOperation(operation);

  }

  /**
   * Esta funcion se llama recursivamente para procesar primero las operaciones padre.
   */
  public void create(Session s, Operation operation, BatchOperation batch, ServiceErrorList errors, GlamSchemaAsset glamAsset) throws HibernateException,
      EntityNotFoundException {

    // Only the outermost call looks the asset up. Recursive calls for parents receive the same
    // glamAsset, so every operation in the chain is attached to one asset.
    if (glamAsset == null) {
      glamAsset = (GlamSchemaAsset) s.createCriteria(GlamSchemaAsset.class).add(Expression.eq("assetId", operation.getAssetId())).uniqueResult();
    }
    if (glamAsset == null) {
      EntityNotFoundError enf = new EntityNotFoundError("assetId", operation.getAssetId().toString());
      throw new EntityNotFoundException(enf);
    }

    GlamSchemaOperationLogic existingOpLogic = null;

    // A root check is made only when this operation has no parent, neither as an object nor as a
    // parent id.
    if (operation.getParent() == null && operation.getParentId() == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("This is this asset root operation...it has to be the only one!");
      }

      // Counts the asset's non-deleted operations that have no parent operation. If any exist, the
      // first one listed is reused instead of inserting a second root. No order is added, so which
      // row is first is left to the database.
      Conjunction con = Expression.conjunction();
      con.add(Expression.eq("asset.assetId", glamAsset.getAssetId()));
      con.add(Expression.isNull("parentOperation"));
      con.add(Expression.eq("isDeleted", false));

      Criteria crit = s.createCriteria(GlamSchemaOperationLogic.class).add(con);

      Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
      if (num != null) {
        if (num.intValue() > 0) {
          // Si tenemos una operacion principal, se reutiliza
          logger.warn("Asset already has main operation defined!");
          // Dropping the projection turns the same Criteria back into an entity query, so the
          // existing root rows can be listed.
          crit.setProjection(null).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
          List<GlamSchemaOperationLogic> existinList = crit.list();
          if (existinList != null && !existinList.isEmpty()) {
            existingOpLogic = existinList.get(0);
          }
        }
      }
    }
    String userId = SecurityUtils.getUserId();

    GlamSchemaOperationLogic glamParentLogic = null;

    // A parent given as an object is created first, with the same asset. After it returns, its
    // operationId has been set, which the lookup by id needs. A parent given only by id must
    // already exist, otherwise EntityNotFoundException is thrown. That existing parent is then
    // moved onto this asset.
    if (operation.getParent() != null) {
      create(s, operation.getParent(), batch, errors, glamAsset);
      glamParentLogic = (GlamSchemaOperationLogic) s.createCriteria(GlamSchemaOperationLogic.class).add(Expression.eq("operationId", operation.getParent().getOperationId())).uniqueResult();

    } else if (operation.getParentId() != null) {
      glamParentLogic = (GlamSchemaOperationLogic) s.createCriteria(GlamSchemaOperationLogic.class).add(Expression.eq("operationId", operation.getParentId())).uniqueResult();
      if (glamParentLogic == null) {
        logger.warn("Request parent does not exist. [" + operation.getParentId() + "]");
        EntityNotFoundError enf = new EntityNotFoundError("parentId", operation.getParentId().toString());
        throw new EntityNotFoundException(enf);
      }
      glamParentLogic.setAsset(glamAsset);
      glamParentLogic.setLastChangedBy(userId);
      s.update(glamParentLogic);
    }

    GlamSchemaOperationLogic glamLogic = null;
    int id = 0;

    // existingOpLogic can only be set when both parent checks were null, so glamParentLogic is
    // null whenever the reuse branch runs. In that branch the request's own fields are not
    // applied: toDbo is not called, and only lastChangedBy and the history rows change.
    if (existingOpLogic == null) {
      glamLogic = ConverterOperationLogic.toDbo(operation);
      glamLogic.setIsDeleted(false);
      glamLogic.setLastChangedBy(userId);
      glamLogic.setParentOperation(glamParentLogic);
      glamLogic.setAsset(glamAsset);

      id = add(glamLogic, s);

      GlamHisSchemaOperationLogic hisOpLogic = GlamHisSchemaOperationLogic.added(glamLogic);
      // The history row receives the id returned by add, so it points at the operation just
      // inserted.
      hisOpLogic.setOperationId(id);
      s.save(hisOpLogic);

      glamAsset.setLastChangedBy(userId);
      logger.debug("Updating glamAsset.");
      s.update(glamAsset);
      logger.debug("Updated glamAsset.");

      GlamHisSchemaAsset hisAsset = GlamHisSchemaAsset.updated(glamAsset);
      s.save(hisAsset);
    } else {
      id = existingOpLogic.getOperationId();
      glamLogic = existingOpLogic;
      glamLogic.setLastChangedBy(userId);

      s.update(glamLogic);

      GlamHisSchemaOperationLogic hisOpLogic = GlamHisSchemaOperationLogic.updated(glamLogic);
      hisOpLogic.setOperationId(id);
      s.save(hisOpLogic);

      glamLogic.getAsset().setLastChangedBy(userId);
      s.update(glamLogic.getAsset());

      GlamHisSchemaAsset hisAsset = GlamHisSchemaAsset.updated(glamLogic.getAsset());
      s.save(hisAsset);
    }

    // Invalidate the schema of this asset
    DaoSiteSchema daoSchema = new DaoSiteSchema();
    // Runs in the same session, so the invalidation commits or rolls back together with the
    // operation rows.
    daoSchema.invalidate(s, glamAsset.getSchema(), userId);

    // Add asset rules
    if (operation.getRules() != null) {
      DaoAssetRule daoRule = new DaoAssetRule();
      // Uses the same rule checks as createParent. The rules are attached to glamLogic, which is
      // the reused root when one was found. A rule's operationId is filled in only when the
      // request left it null.
      for (AssetRule assetRule : operation.getRules()) {
        if (assetRule.getOperationId() == null) {
          assetRule.setOperationId(id);
        }
        logger.debug("assetrule: " + assetRule.getAssetId());
        if (assetRule.getAssetId() == null) {
          batch.getFailures().add(BatchRuleFailure.noAssetDefined(assetRule));
          continue;
        }
        if (assetRule.getRule() == null) {
          batch.getFailures().add(BatchRuleFailure.noRuleDefined(assetRule));
          continue;
        }

        GlamSchemaAsset checkGlamAsset = (GlamSchemaAsset) s.createCriteria(GlamSchemaAsset.class).add(Expression.eq("assetId", assetRule.getAssetId())).uniqueResult();
        if (checkGlamAsset == null) {
          batch.getFailures().add(BatchRuleFailure.assetNotFound(assetRule));
          continue;
        }

        try {
          daoRule.createAsset(s, assetRule, checkGlamAsset, glamLogic, errors);
        } catch (InvalidOperationErrorException ex) {
          logger.error("Cannot assign rules containing the asset itself.");
          batch.getFailures().add(BatchRuleFailure.cannotAssignToSelf(assetRule));
        }
      }
    }

    // The batch is overwritten at every level and the outermost call finishes last. For example,
    // for A with parent P, create(P) sets the batch to P, and then A replaces it, so the batch
    // ends holding A.
    operation.setOperationId(id);
    batch.setOperation(operation);
  }

  /**
   * Unlike create, a HibernateException here is logged and swallowed after rollback, and the batch
   * is not cleared. An EntityNotFoundException leaves the method without a commit, and the finally
   * block still closes the session.
   */
  public void createFromChild(Operation operation, BatchOperation batch, ServiceErrorList errors) throws EntityNotFoundException {
    Session s = null;
    try {
      s = this.sessionFactory.openSession();
      s.beginTransaction();
      createFromChild(s, operation, batch, errors, null, null);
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
  }

  /**
   * Builds a chain from the top down: each level persists its operation and passes that row as the
   * parent for its child. If the asset is PRE_LOCK, the method returns before saving anything, so
   * neither this operation, its child chain nor its rules are processed.
   */
  public void createFromChild(Session s, Operation operation, BatchOperation batch, ServiceErrorList errors, GlamSchemaAsset glamAsset, GlamSchemaOperationLogic parent) throws HibernateException,
      EntityNotFoundException {
    if (glamAsset == null) {
      glamAsset = (GlamSchemaAsset) s.createCriteria(GlamSchemaAsset.class).add(Expression.eq("assetId", operation.getAssetId())).uniqueResult();
    }
    if (glamAsset == null) {
      EntityNotFoundError enf = new EntityNotFoundError("assetId", operation.getAssetId().toString());
      throw new EntityNotFoundException(enf);
    }
    if (glamAsset.getAssetType() == SchemaAssetBase.eAssetType.PRE_LOCK) {
      if (logger.isDebugEnabled()) {
        logger.debug("This is a pre-lock asset!");
      }
      return;
    }

    String userId = SecurityUtils.getUserId();
    // The row is built before the reuse check. If an existing root is reused, this object is
    // discarded.
    GlamSchemaOperationLogic glamLogic = ConverterOperationLogic.toDbo(operation);
    glamLogic.setIsDeleted(false);
    glamLogic.setLastChangedBy(userId);
    glamLogic.setParentOperation(parent);

    GlamSchemaOperationLogic existingOpLogic = null;

    // parent is null only on the outermost call, because recursive calls pass glamLogic. Only the
    // top of the chain can therefore reuse an existing root.
    if (parent == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("This is this asset root operation...it has to be the only one!");
      }

      Conjunction con = Expression.conjunction();
      con.add(Expression.eq("asset.assetId", glamAsset.getAssetId()));
      con.add(Expression.isNull("parentOperation"));
      con.add(Expression.eq("isDeleted", false));

      Criteria crit = s.createCriteria(GlamSchemaOperationLogic.class).add(con);

      Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
      if (num != null) {
        if (num.intValue() > 0) {
          // Si tenemos una operacion principal, se reutiliza
          logger.warn("Asset already has main operation defined!");
          crit.setProjection(null).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
          List<GlamSchemaOperationLogic> existinList = crit.list();
          if (existinList != null && !existinList.isEmpty()) {
            existingOpLogic = existinList.get(0);
          }
        }
      }
    }

    int id = 0;

    if (existingOpLogic == null) {
      glamLogic.setAsset(glamAsset);
      id = add(glamLogic, s);

      GlamHisSchemaOperationLogic hisLogic = GlamHisSchemaOperationLogic.added(glamLogic);
      hisLogic.setOperationId(id);
      s.save(hisLogic);

    } else {
      id = existingOpLogic.getOperationId();
      existingOpLogic.setLastChangedBy(userId);
      glamLogic = existingOpLogic;

      s.update(existingOpLogic);

      GlamHisSchemaOperationLogic hisLogic = GlamHisSchemaOperationLogic.updated(existingOpLogic);
      hisLogic.setOperationId(id);
      s.save(hisLogic);

    }

    // The child is handled before this level's asset update, schema invalidation and rules. For a
    // chain A to B, B's rules are added first and the batch is set to B, then A's rules are added
    // and the batch ends holding A. The schema is invalidated once per level.
    if (operation.getChild() != null) {
      createFromChild(s, operation.getChild(), batch, errors, glamAsset, glamLogic);
    }

    // Only lastChangedBy is updated on the asset here. No asset history row is saved on this path.
    if (existingOpLogic == null) {
      glamAsset.setLastChangedBy(userId);
      s.update(glamAsset);
    } else {
      existingOpLogic.getAsset().setLastChangedBy(userId);
      s.update(existingOpLogic.getAsset());
    }

    // Invalidate the schema of this asset
    DaoSiteSchema daoSchema = new DaoSiteSchema();
    daoSchema.invalidate(s, glamAsset.getSchema(), userId);

    // Add asset rules
    if (operation.getRules() != null) {
      DaoAssetRule daoRule = new DaoAssetRule();
      for (AssetRule assetRule : operation.getRules()) {
        if (assetRule.getOperationId() == null) {
          assetRule.setOperationId(id);
        }
        if (assetRule.getAssetId() == null) {
          batch.getFailures().add(BatchRuleFailure.noAssetDefined(assetRule));
          continue;
        }
        if (assetRule.getRule() == null) {
          batch.getFailures().add(BatchRuleFailure.noRuleDefined(assetRule));
          continue;
        }

        GlamSchemaAsset checkGlamAsset = (GlamSchemaAsset) s.createCriteria(GlamSchemaAsset.class).add(Expression.eq("assetId", assetRule.getAssetId())).uniqueResult();
        if (checkGlamAsset == null) {
          batch.getFailures().add(BatchRuleFailure.assetNotFound(assetRule));
          continue;
        }

        // Pre-lock asset type
        if (checkGlamAsset.getAssetType() == SchemaAssetBase.eAssetType.PRE_LOCK) {
          if (logger.isDebugEnabled()) {
            logger.debug("Pre-lock asset types do NOT require rules.");
          }
          batch.getFailures().add(BatchRuleFailure.assetPreLockType(assetRule));
          continue;
        } else if (checkGlamAsset.getAssetGroup() != null && (glamAsset.getAssetGroup() != null) && (glamAsset.getAssetGroup().getGroupType() == AssetGroupBase.eGroupType.SAFE_DOOR)
            && glamAsset.getAssetGroup().equals(checkGlamAsset.getAssetGroup())) {
          if (logger.isDebugEnabled()) {
            logger.debug("Main asset and defined rule asset are in the same group.");
          }
          batch.getFailures().add(BatchRuleFailure.assetPartofOwnGroup(assetRule));
          continue;
        }

        try {
          daoRule.createAsset(s, assetRule, checkGlamAsset, glamLogic, errors);
        } catch (InvalidOperationErrorException ex) {
          logger.error("Cannot assign rules containing the asset itself.");
          batch.getFailures().add(BatchRuleFailure.cannotAssignToSelf(assetRule));
        }
      }
    }

    operation.setOperationId(id);
    batch.setOperation(operation);
  }

  /**
   * Returns null on a HibernateException, an unparsable id or an unknown id. The exception is
   * logged and not rethrown.
   */
  public Operation deleteOperation(String operationId, ServiceErrorList errors, boolean delete) {
    Session s = null;
    Operation operation = null;
    try {
      s = this.sessionFactory.openSession();
      s.beginTransaction();
      operation = deleteOperation(s, operationId, errors, delete);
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

    return operation;
  }

  /**
   * The lookup ignores the isDeleted flag, so a deleted operation can be restored by passing
   * delete=false. The schema is invalidated directly on the entity with a history row, not through
   * DaoSiteSchema.
   */
  public Operation deleteOperation(Session s, String operationId, ServiceErrorList errors, boolean delete) throws HibernateException {
    Operation operation = null;
    int intOperationId = 0;
    try {
      intOperationId = Integer.parseInt(operationId);
    } catch (NumberFormatException ex) {
      logger.error("Could not parse schema id from: " + operationId);
      return operation;
    }

    GlamSchemaOperationLogic glamOpLogic = (GlamSchemaOperationLogic) s.createCriteria(GlamSchemaOperationLogic.class).add(Expression.eq("operationId", intOperationId)).uniqueResult();
    if (glamOpLogic != null) {
      String userId = SecurityUtils.getUserId();

      /* Now invalidate the schema */
      GlamSchemaAsset glamSchemaAsset = glamOpLogic.getAsset();
      GlamSchema glamSchema = glamSchemaAsset.getSchema();
      if (glamSchema != null) {
        glamSchema.setLastChangedBy(userId);
        glamSchema.invalidate();
        s.update(glamSchema);
        GlamHisSchema hisSchema = GlamHisSchema.invalidated(glamSchema);
        s.save(hisSchema);
      }

      // Now mark this deleted
      deleteRestoreOperation(s, userId, glamOpLogic, delete, true);

      // Converted after deleteRestoreOperation, so the returned Operation reflects the new
      // isDeleted value. After a hard delete it is built from the in-memory entity.
      operation = ConverterOperationLogic.fromDbo(glamOpLogic);
    } else {
      logger.warn("Not found?!");
    }

    return operation;
  }

  /**
   * Sets the flag and saves a history row. It then recurses into every child whose parentOperation
   * is this row and updates this row's rules through DaoAssetRule. The row is removed last, so
   * children and rules are handled before their parent row goes. A row is removed only when delete
   * and hardDelete are both true, so a restore never removes rows.
   */
  public void deleteRestoreOperation(Session s, String userId, GlamSchemaOperationLogic assetLogic, boolean delete, boolean hardDelete) {
    assetLogic.setIsDeleted(delete);
    assetLogic.setLastChangedBy(userId);
    s.update(assetLogic);

    GlamHisSchemaOperationLogic hisLogic = GlamHisSchemaOperationLogic.deleteRestor(assetLogic, delete);
    s.save(hisLogic);

    // Children are found whatever their own isDeleted flag, so a delete or a restore reaches the
    // whole subtree.
    List<GlamSchemaOperationLogic> children = s.createCriteria(GlamSchemaOperationLogic.class).add(Expression.eq("parentOperation.operationId", assetLogic.getOperationId())).list();
    if (children != null && !children.isEmpty()) {
      for (GlamSchemaOperationLogic child : children) {
        deleteRestoreOperation(s, userId, child, delete, hardDelete);
      }
    }

    List<GlamSchemaAssetRule> assetRules = s.createCriteria(GlamSchemaAssetRule.class).add(Expression.eq("operation.operationId", assetLogic.getOperationId())).list();
    if (assetRules != null && !assetRules.isEmpty()) {
      DaoAssetRule daoRule = new DaoAssetRule();
      for (GlamSchemaAssetRule assetRule : assetRules) {
        daoRule.deleteRestore(s, userId, assetRule, delete, hardDelete);
      }
    }

    if (delete && hardDelete) {
      if (logger.isDebugEnabled()) {
        logger.debug("Hard delete enabled.");
      }
      s.delete(assetLogic);
    }
  }

  /**
   * Swallows HibernateException after rollback and returns null, like deleteOperation.
   */
  public Operation deleteOperationRule(String ruleId, ServiceErrorList errors, boolean delete) {
    Session s = null;
    Operation operation = null;
    try {
      s = this.sessionFactory.openSession();
      s.beginTransaction();
      operation = deleteOperationRule(s, ruleId, errors, delete);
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

    return operation;
  }

  /**
   * Returns null when the id does not parse, the rule is not found, or the rule has no operation.
   * Otherwise it returns the rule's owning operation, converted after the change.
   */
  public Operation deleteOperationRule(Session s, String ruleId, ServiceErrorList errors, boolean delete) throws HibernateException {
    Operation operation = null;
    int intRuleId = 0;
    try {
      intRuleId = Integer.parseInt(ruleId);
    } catch (NumberFormatException ex) {
      logger.error("Could not parse schema id from: " + ruleId);
      return operation;
    }

    String userId = SecurityUtils.getUserId();
    GlamSchemaAssetRule singleOperationRule = (GlamSchemaAssetRule) s.createCriteria(GlamSchemaAssetRule.class).add(Expression.eq("assetRuleId", intRuleId)).uniqueResult();
    if (singleOperationRule != null) {
      // The schema is invalidated only when the whole chain from rule to operation to asset to
      // schema is non-null. A rule without a schema is still deleted or restored.
      if (singleOperationRule.getOperation() != null && singleOperationRule.getOperation().getAsset() != null && singleOperationRule.getOperation().getAsset().getSchema() != null) {
        GlamSchema glamSchema = singleOperationRule.getOperation().getAsset().getSchema();
        glamSchema.setLastChangedBy(userId);
        glamSchema.invalidate();
        s.update(glamSchema);

        GlamHisSchema hisSchema = GlamHisSchema.invalidated(glamSchema);
        s.save(hisSchema);
      }

      DaoAssetRule daoRule = new DaoAssetRule();
      // hardDelete is fixed to true here, so whether the rule row is removed depends only on
      // delete.
      daoRule.deleteRestore(s, userId, singleOperationRule, delete, true);
      if (singleOperationRule.getOperation() != null) {
        operation = ConverterOperationLogic.fromDbo(singleOperationRule.getOperation());
      }
      return operation;
    }

    logger.error("Could not find rule: " + intRuleId);
    return operation;
  }

  /**
   * Runs every deletion for the schema in one transaction, so a HibernateException rolls all of
   * them back.
   */
  public Operation deleteForSchemaId(int schemaId, ServiceErrorList errors, boolean delete) {
    Session s = null;
    Operation operation = null;
    try {
      s = this.sessionFactory.openSession();
      s.beginTransaction();
      operation = deleteForSchemaId(s, schemaId, errors, delete);
      s.getTransaction().commit();
    } catch (HibernateException ex) {
      if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
        s.getTransaction().rollback();
      }
      logger.error("Could not delete all operations for schema. " + ex);
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }

    return operation;
  }

  /**
   * createAlias defaults to an inner join, so only operations with both an asset and a schema are
   * selected. Deleted operations are included. Each one goes through deleteOperation by its id in
   * string form, which parses it back, loads the row again and invalidates the schema once more.
   */
  public Operation deleteForSchemaId(Session s, int schemaId, ServiceErrorList errors, boolean delete) throws HibernateException {

    Operation operation = null;

    List<GlamSchemaOperationLogic> schemaOperations = s.createCriteria(GlamSchemaOperationLogic.class).createAlias("asset", "asset").createAlias("asset.schema", "schema")
        .add(Expression.eq("schema.schemaId", schemaId)).list();
    if (schemaOperations != null && !schemaOperations.isEmpty()) {
      for (GlamSchemaOperationLogic opLogic : schemaOperations) {
        if (logger.isDebugEnabled()) {
          logger.debug("Delete operation: " + opLogic.toString());
        }
        deleteOperation(s, opLogic.getOperationId().toString(), errors, delete);
      }
    }

    return operation;
  }
}
