/*
 * Stores, lists and changes site schemas through Hibernate, converting between the GlamSchema
 * table row and the Schema API object with ConverterSchema. Most operations come in pairs: one
 * opens its own session (and a transaction for writes), calls the session-taking form, then
 * commits or rolls back and closes. The session-taking form can therefore share a caller's session
 * and transaction. Listing methods count the matches, fetch one ordered page and can add user
 * details and per-type asset counts to each result. Create, update, invalidate, delete/restore and
 * validate save a GlamHisSchema history entry next to the change in the same session, except where
 * they return early.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.converter.ConverterSystemuser;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamSystemuser;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.sog.ext.exam.converter.ConverterExamCenter;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.Schema;
import com.elranix.sog.logic.api.SchemaAssetBase.eAssetType;
import com.elranix.sog.logic.bean.SchemaAssetCount;
import com.elranix.sog.logic.converter.ConverterSchema;
import com.elranix.sog.logic.dbo.GlamHisSchema;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSchemaAssetGroup;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteCashManagement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.Transformers;

public class DaoSiteSchema extends DaoNumericId<GlamSchema>
{
    private final static Logger logger = LogManager.getLogger(DaoSiteSchema.class);
    /**
     * Maps the order keys accepted by the list methods to GlamSchema property names. Any key not
     * in the map, including null, falls back to schemaName. It is wrapped unmodifiable so the
     * shared static map stays fixed after class initialisation.
     */
    private static final Map<String, String> ORDER_MAP;  
    //<editor-fold defaultstate="collapsed" desc="Order map definition">    
    static
    {
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("description", "schemaDescription");
        temp.put("name", "schemaName");
        ORDER_MAP = Collections.unmodifiableMap(temp);
    }
    //</editor-fold>
    
    public DaoSiteSchema() 
    {
        
    }

    /**
     * Sets the inherited session factory that the wrapper methods open their sessions from; the
     * no-argument constructor leaves it unset here.
     */
    public DaoSiteSchema(SessionFactory factory) 
    {
        this.sessionFactory = factory;
    }

        
    /**
     * Builds the schema filter
     *
     * @param deleted
     * @param name
     * @param description
     * @return The filter
     */
    public Criterion buildFilter(String deleted, String name, 
                                 String description) 
    {
        // Starts with no criterion and lets each inherited helper fold in its condition, passing
        // the filter built so far and keeping the returned combination. For example, a deleted
        // flag plus a name yields the deleted condition combined with a like on schemaName.
        Criterion filter = null;
        filter = isDeleted(filter, deleted);
        filter = like(filter, name, "schemaName");
        filter = like(filter, description, "schemaDescription");
        return filter;
    }
    
    /**
     * Gets a list of all site schemas.if no results found empty list is 
     * returned.
     * 
     * @param limit The result limit
     * @param offset The offset to return
     * @param order
     * @param filter
     * @param includeUserInfo
     * @param includeCount
     * @return The list of site schemas matching the criteria
     */    
    public CenterResult<Schema> getAll(int limit, int offset, String order, 
                                       Criterion filter, 
                                       boolean includeUserInfo, 
                                       boolean includeCount) 
    {
        // Starts as an empty result, so a failed query returns no rows and no count instead of
        // null.
        CenterResult<Schema> result = new CenterResult<Schema>();
        Session s = null;
        try 
        {
            // This is read-only, so no transaction is opened. A HibernateException from the
            // session form, including one from uniqueResult matching several rows, is logged and
            // swallowed here.
            s = sessionFactory.openSession();
            result = getAll(s, limit, offset, order, filter, includeUserInfo, 
                            includeCount);
        }
        catch (HibernateException ex)
        {
            logger.error("Could not retrieve all schemas. " + ex);
        }
        finally
        {
            if (s != null)
            {
                // Runs on success and failure alike. Clearing detaches everything loaded before
                // the session is closed.
                s.clear();
                s.close();
            }
        }
        return result;
    }
    
    /**
     * Populate user details in the {@link Schema}
     *
     * @param s
     * @param schema
     * @param sch
     * @param convSysUser
     */
    private void populateUserDetails(Session s, GlamSchema schema, Schema sch, 
                                     ConverterSystemuser convSysUser) 
    {
        // Creator, validator A and validator B are each looked up on their own. An empty id, or an
        // id with no matching GlamSystemuser, leaves that field unset on the API object. Each
        // lookup is a separate query, so this costs up to three queries per schema.
        if (!GeneralUtils.isNullOrEmpty(schema.getSchemaCreatedBy())) 
        {
            GlamSystemuser userOnly = (GlamSystemuser)s.createCriteria(GlamSystemuser.class)
                    .add(Expression.eq("usrId", schema.getSchemaCreatedBy()))
                    .uniqueResult();
            if (userOnly != null) 
            {                    
                sch.setCreatedBy(convSysUser.toAPIInstance(userOnly));
            }
        }

        if (!GeneralUtils.isNullOrEmpty(schema.getSchemaValidatedByUserIdA())) 
        {
            GlamSystemuser userOnly = (GlamSystemuser)s.createCriteria(GlamSystemuser.class)
                    .add(Expression.eq("usrId", schema.getSchemaValidatedByUserIdA()))
                    .uniqueResult();
            if (userOnly != null) 
            {                    
                sch.setValidatedByA(convSysUser.toAPIInstance(userOnly));
            }
        }

        if (!GeneralUtils.isNullOrEmpty(schema.getSchemaValidatedByUserIdB())) 
        {
            GlamSystemuser userOnly = (GlamSystemuser)s.createCriteria(GlamSystemuser.class)
                    .add(Expression.eq("usrId", schema.getSchemaValidatedByUserIdB()))
                    .uniqueResult();
            if (userOnly != null) 
            {
                sch.setValidatedByB(convSysUser.toAPIInstance(userOnly));
            }
        }
    }
       
    /**
     * Gets a list of all site schemas
     * if no results found empty list is returned.
     * 
     * @param s The session
     * @param limit The result limit
     * @param offset The offset to return
     * @param order The order
     * @param filter The filter of the search
     * @param includeUserInfo
     * @param includeCount
     * @return The list of site schemas matching the criteria
     */
    @SuppressWarnings("unchecked")    
    public CenterResult<Schema> getAll(Session s, int limit, int offset, 
                                       String order, Criterion filter,
                                       boolean includeUserInfo, 
                                       boolean includeCount) 
    {
        CenterResult<Schema> result = new CenterResult<Schema>();
        // Each call builds a fresh Criteria and a fresh user converter, so nothing is shared
        // between calls.
        Criteria crit = s.createCriteria(GlamSchema.class);
        ConverterSystemuser convSysUser = new ConverterSystemuser();
        
        // With no filter, every GlamSchema row is counted and listed, whatever its deleted flag.
        if ((filter != null)) 
        {
            crit = crit.add(filter);
        }
        
        // For example, "description" becomes schemaDescription, while "created" or null falls back
        // to schemaName.
        String hibOrder = (ORDER_MAP.containsKey(order)) ? 
                           ORDER_MAP.get(order) : "schemaName";
        
        // The total is counted before paging, so the result count covers all matches and not just
        // the returned page.
        Number num = (Number)crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if (num != null)
        {
            result.setCount(num.intValue());
            // Removing the projection also replaces the result transformer, so a root-entity
            // transformer is set again before the same criteria lists whole rows.
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            // Sorts ascending, then takes limit rows starting at offset. For example, limit 20 and
            // offset 40 yields the 41st through 60th schemas in name order.
            List<GlamSchema> glamSchemas = crit.addOrder(Order.asc(hibOrder))
                                             .setMaxResults(limit)
                                             .setFirstResult(offset)
                                             .list();
            if (glamSchemas != null)
            {
                for (GlamSchema schema : glamSchemas)
                {
                    // User and asset-count enrichment each add queries per schema, so they run
                    // only when their flags are set.
                    Schema sch = ConverterSchema.fromDbo(schema);
                    if (includeUserInfo)
                        populateUserDetails(s, schema, sch, convSysUser);
                    
                    if (includeCount)
                        populateSchemaCount(s, sch);

                    result.getList().add(sch);
                }
            }
        }
        return result;
    }
    
    
    /**
     * Populate the schema with the asset counts per asset type
     * @param s
     * @param schema
     */
    
    @SuppressWarnings("unchecked")
    protected void populateSchemaCount(Session s, Schema schema) throws HibernateException
    {
        // Groups this schema's asset rows by asset type and reads back each group's size under the
        // aliases count and assetType.
        ProjectionList list = Projections.projectionList();
        
        list.add(Projections.rowCount());
        list.add(Projections.groupProperty("assetType"));
        
        list.add(Projections.alias(Projections.rowCount(), "count"));
        list.add(Projections.groupProperty("assetType"), "assetType");
                
        Criteria crit = s.createCriteria(GlamSchemaAsset.class)
                          .add(Expression.eq("schema.schemaId", schema.getSchemaId()))
                          .setProjection(list)
                          .setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        // ALIAS_TO_ENTITY_MAP turns each grouped row into a map keyed by the aliases. A row
        // lacking either key is skipped.
        List<HashMap> items = crit.list();
        for (Map sa : items)
        {
            if (sa.containsKey("count") && sa.containsKey("assetType"))
            {
                // An asset type with no rows for this schema produces no group, so its setter is
                // never called.
                int count = (Integer)sa.get("count");
                eAssetType assetType = (eAssetType)sa.get("assetType");

                // Asset types not listed in the switch, such as PRE_LOCK, are counted by the query
                // but not stored on the schema.
                switch (assetType)
                {
                    case ATM:
                        schema.setCntAtm(count);
                        break;
                    case BCR:
                        schema.setCntBcr(count);
                        break;
                    case CASH_ACCEPTOR:
                        schema.setCntCashAcceptor(count);
                        break;
                    case DNR:
                        schema.setCntDnr(count);
                        break;
                    case DROP_N_GO:
                        schema.setCntDropNGo(count);
                        break;
                    case DROPSAFE:
                        schema.setCntDropSafe(count);
                        break;
                    case FAILSAFE:
                        schema.setCntFailSafe(count);
                        break;
                    case SAFE_DOOR_GATE_DUAL:
                        // Halved with integer division; for example, 6 rows give 3 and 5 rows give
                        // 2.
                        schema.setCntSafeDoor((count / 2));
                        break;
                }
            }
        }
        
    }

    /**
     * Gets a list of all suggested site schemas.
     * if no results found empty list is returned.
     *
     * @param limit The result limit
     * @param offset The offset to return
     * @param order
     * @param sitePointId
     * @param includeUserInfo
     * @param includeCount
     * @return The list of site schemas matching the criteria
     */    
    public CenterResult<Schema> getSuggestedSchemas(int limit, int offset, 
                                               String order, String sitePointId,
                                               boolean includeUserInfo,
                                               boolean includeCount) 
    {
        // Follows the same session handling as getAll: no transaction, errors logged, and an empty
        // result on failure.
        CenterResult<Schema> result = new CenterResult<Schema>();
        Session s = null;
        try 
        {
            s = this.sessionFactory.openSession();
            result = getSuggestedSchemas(s, limit, offset, order, sitePointId, 
                                         includeUserInfo, includeCount);        
        }
        catch (HibernateException ex)
        {
            logger.error("Could not retrieve all schemas. " + ex);
        }
        finally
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
     * Gets a list of all suggested site schemas.
     * if no results found empty list is returned.
     *
     * @param s
     * @param limit The result limit
     * @param offset The offset to return
     * @param order
     * @param sitePointId
     * @param includeUserInfo
     * @param includeCount
     * @return The list of site schemas matching the record
     */
    @SuppressWarnings("unchecked")    
    public CenterResult<Schema> getSuggestedSchemas(Session s, int limit, 
                                               int offset, String order, 
                                               String sitePointId, 
                                               boolean includeUserInfo, 
                                               boolean includeCount) 
    {
        // The result stays empty, with its count untouched, on every early return below.
        CenterResult<Schema> result = new CenterResult<Schema>();
        ConverterSystemuser convSysUser = new ConverterSystemuser();
        
        // uniqueResult throws if several sites share the point id; the wrapper then logs the error
        // and returns an empty result.
        GlamSite glamSite = (GlamSite)s.createCriteria(GlamSite.class)
                .add(Expression.eq("sitePointId", sitePointId)).uniqueResult();
        
        // Without a site or its site number nothing can be matched, so an empty result is
        // returned.
        if (glamSite == null || (glamSite.getSiteNumber() == null))
        {
            if (logger.isInfoEnabled())
                logger.info("Site not found or site number not set so we cannot " +
                            "use this service call.");
            return result; 
        }

        // Selects the cash management rows whose composite key carries this site's number. Only
        // how many there are is used below.
        List<GlamSiteCashManagement> atmList = s.createCriteria(GlamSiteCashManagement.class)
                                  .add(Expression.eq("glamSiteCashManagementPK.siteNumber",
                                                     glamSite.getSiteNumber())).list();
        
        // No such rows means no suggestions, so the empty result is returned.
        if (!GeneralUtils.isNotNullOrEmpty(atmList)) return result;
        
        int atmCount = atmList.size();
        
        // Only these five endpoint types are passed to the named query. Other types, such as
        // SAFE_DOOR_GATE_DUAL or PRE_LOCK, are not in the list.
        eAssetType[] endpointTypes = new eAssetType[]{eAssetType.ATM,
                                                      eAssetType.DROPSAFE,
                                                      eAssetType.CASH_ACCEPTOR,
                                                      eAssetType.DNR,
                                                      eAssetType.BCR};
        
        // The named query is bound with the type list and the row count; for example, a site with
        // 3 cash management rows binds assetCount 3. Each SchemaAssetCount it returns supplies one
        // schemaId.
        Query critAssetCount = s.getNamedQuery("GlamSchema.assetCountByType");
        critAssetCount.setParameterList("assetType", endpointTypes);
        critAssetCount.setInteger("assetCount", atmCount);
        critAssetCount.setResultTransformer(Transformers.aliasToBean(SchemaAssetCount.class));
        List<SchemaAssetCount> assetCountList = critAssetCount.list();
        
        // A set is used, so a schema returned in several rows is listed once.
        HashSet<Integer> schemaIds = new HashSet<Integer>();
        for (SchemaAssetCount match : assetCountList)
        {
            schemaIds.add(match.getSchemaId());
            System.out.println(match.getSchemaId() + ") " + match.getAssetCount());
        }
        
        // From here the counting, paging, ordering and enrichment mirror getAll. The difference is
        // that the schema ids collected above replace the caller's filter.
        Criteria crit = s.createCriteria(GlamSchema.class);
        
        crit.add(Expression.in("schemaId", schemaIds));
        
        String hibOrder = (ORDER_MAP.containsKey(order)) ? 
                           ORDER_MAP.get(order) : "schemaName";
        
        Number num = (Number)crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if (num != null)
        {
            result.setCount(num.intValue());
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            List<GlamSchema> glamSchemas = crit.addOrder(Order.asc(hibOrder))
                                             .setMaxResults(limit)
                                             .setFirstResult(offset)
                                             .list();
            if (glamSchemas != null)
            {
                for (GlamSchema schema : glamSchemas)
                {
                    Schema sch = ConverterSchema.fromDbo(schema);
                    if (includeUserInfo)
                        populateUserDetails(s, schema, sch, convSysUser);
                    
                    if (includeCount)
                        populateSchemaCount(s, sch);
                    
                    result.getList().add(sch);
                }
            }
        }
        return result;
    }
    
    
    /**
     * Gets the schemas defined by the desc parameter.
     * if no results found empty list is returned.
     * 
     * Matches:
     * "ew" - ends with
     * "bw" - begins with
     * null or empty - contains
     * 
     * @param desc
     * @param match
     * @param limit
     * @param isDeleted
     * @return 
     */
    public List<GlamSchema> getAutoCompleteDesc(String desc, String match, 
                                                int limit, boolean isDeleted) 
    {
        // Starts as an empty list, so a HibernateException is logged and an empty list is returned
        // rather than null.
        List<GlamSchema> result = new ArrayList<GlamSchema>();
        Session s = null;
        try 
        {
            s = this.sessionFactory.openSession();
            result = getAutoCompleteDesc(s, desc, match, limit, isDeleted);        
        }
        catch (HibernateException ex) 
        {
            logger.error("Could not retrieve all glam sites. " + ex);
        }
        finally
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
     * Gets the schemas defined by the desc parameter.
     * if no results found empty list is returned.
     * 
     * Matches:
     * "ew" - ends with
     * "bw" - begins with
     * null or empty - contains
     * 
     * @param s
     * @param desc
     * @param match
     * @param limit
     * @param isDeleted
     * @return 
     */
    @SuppressWarnings("unchecked")
    public List<GlamSchema> getAutoCompleteDesc(Session s, String desc, 
                                               String match, int limit, 
                                               boolean isDeleted) 
    {
        Criterion crit = null;
        
        // The match mode decides where the wildcards go on schemaName. For example, desc "ab"
        // gives "%ab%" for a null or empty match, "ab%" for bw and "%ab" for ew.
        if (match == null || match.isEmpty())
            crit = Expression.like("schemaName", "%" + desc + "%");
        else
        {
            if ("bw".equals(match))
                crit = Expression.like("schemaName", desc + "%");
            else if ("ew".equals(match))
                crit = Expression.like("schemaName", "%" + desc);
        }
        
        // Non-deleted means isDeleted is null or false, so rows whose flag was never set still
        // appear. Asking for deleted rows matches only an explicit true.
        if (!isDeleted)
        {        
            crit = and(crit, or(Expression.isNull("isDeleted"), Expression.eq("isDeleted", false)));
        }
        else
            crit = and(crit, Expression.eq("isDeleted", true));
            
	// Sorts descending by name, so with limit 10 the ten matching names that sort last are
	// returned.
	Order order = Order.desc("schemaName");
	if (logger.isDebugEnabled())
            logger.debug("Getting schemaName...");
        
	List<GlamSchema> schemas = new ArrayList<GlamSchema>();
	// Results are not paged by offset; only the first limit rows in this order come back.
	Criteria mainCrit = s.createCriteria(GlamSchema.class);
	mainCrit.add(crit);        
	boolean useDistinct = false;
        if (useDistinct)
        {	
            mainCrit.setProjection(Projections.distinct(Projections.id()));
            List<String> lockIds = mainCrit.setMaxResults(limit)
					.addOrder(order)
					.list();
            if (lockIds.size() > 0)
            {
                Criteria critLockId = s.createCriteria(GlamAccessPoint.class);	
                schemas = critLockId.add(Expression.in("accessPointId", lockIds)) //NOPMD
                        .list();
            }
        }
        else
         schemas = mainCrit.setMaxResults(limit)  //NOPMD
					.addOrder(order)
					.list();         	

	if (logger.isDebugEnabled())
            logger.debug("Number of schemaName: " + schemas.size());
	
	return schemas;
    }    
        
    /**
     * Saves a new site schema to the database
     * 
     * @param schema The schema to add to the database
     * @param errors Errors that occurred
     */
    public void create(Schema schema, ServiceErrorList errors) 
    {
        // A single transaction covers the uniqueness check, the insert and the history row. A
        // uniqueness failure returns normally, so the commit still runs with nothing written.
        Session s = null;
        try 
        {
            s = sessionFactory.openSession();
            s.beginTransaction();
            
            create(s, schema, errors);

            s.getTransaction().commit();
        }
        catch (HibernateException ex)
        {
            // The rollback runs only while the transaction is still active, and DB_ERROR is then
            // reported through errors so the caller sees the failure.
            if ((s != null) && (s.getTransaction() != null) &&
                (s.getTransaction().isActive()))
            {
                s.getTransaction().rollback();
            }            
            logger.error("Could not add new site schema. " + ex);
            errors.add(new InvalidOperationError("DB_ERROR", "Could not add new site schema."));
        }
        finally
        {
            if (s != null)
            {
                s.clear();
                s.close();
            }
        }        
    }    
    
    /**
     * Saves a new site schema to the database
     * 
     * @param s
     * @param schema The schema to add to the database
     * @param errors Errors that occurred
     */
    public void create(Session s, Schema schema, ServiceErrorList errors) 
                                                  throws HibernateException 
    {
        // The name must be unique among rows whose isDeleted is false, so a deleted schema may
        // share a name with a new one.
        Number num = (Number)s.createCriteria(GlamSchema.class)
                .add(Expression.and(Expression.eq("isDeleted", false),
                                    Expression.eq("schemaName", schema.getName())))
                .setProjection(Projections.count(Projections.id().toString())).uniqueResult();
        if (num != null && num.intValue() > 0)
        {
            UniquenessError uq = new UniquenessError();
            uq.setFieldName("name");
            errors.add(uq);
            return;
        }

        String userId = SecurityUtils.getUserId();
        GlamSchema glamSchema = ConverterSchema.toDbo(schema);
        // New schemas are never templates, are not deleted and start invalidated, whatever the
        // request carried.
        glamSchema.setSchemaIsTemplate(false);
        // Seconds since the epoch truncated to an int; for example, 1,700,000,000,123 ms becomes
        // 1,700,000,000.
        int timeNow = (int)(Calendar.getInstance().getTimeInMillis() / 1000);
        glamSchema.setSchemaCreatedBy(userId);
        glamSchema.setSchemaCreatedOn(timeNow);
        glamSchema.setIsDeleted(false);
        glamSchema.invalidate();
        glamSchema.setLastChangedBy(userId);
        // The id returned by add is written back onto the row before the history entry is built
        // from it.
        int id = add(glamSchema, s);
        glamSchema.setSchemaId(id);
                
        //Save history!
        GlamHisSchema hisSchema = GlamHisSchema.added(glamSchema);
        s.save(hisSchema);        
                
        // fill out update information
        if (schema.getDescription().contains("\n"))
            schema.setDescription(schema.getDescription().replace("\n", "\\n"));
        // Fills the caller's Schema with the server-assigned id, state and creation time so it can
        // stand as the created result.
        schema.setSchemaId(id);
        schema.setIsValidated(false);
        schema.setCreatedOn(timeNow);

        // The creator is looked up by the current user id; if no user row matches, createdBy is
        // left unset.
        GlamSystemuser userOnly = (GlamSystemuser)s.createCriteria(GlamSystemuser.class)
                .add(Expression.eq("usrId", userId))
                .uniqueResult();
        if (userOnly != null)
        {
            ConverterSystemuser convSysUser = new ConverterSystemuser();
            schema.setCreatedBy(convSysUser.toAPIInstance(userOnly));
        }
    }
    
    /**
     * Edit a site schema by changing info from the request
     * 
     * @param schema
     * @param errors Errors that occurred
     */
    public void update(Schema schema, ServiceErrorList errors) 
    {
        // Transaction handling matches create, except that a HibernateException is only logged and
        // nothing is added to errors.
        Session s = null;
        try 
        {                        
            s = sessionFactory.openSession();
            s.beginTransaction();
            
            update(s, schema, errors);

            s.getTransaction().commit();
        }
        catch (HibernateException ex)
        {
            if ((s != null) && (s.getTransaction() != null) &&
                (s.getTransaction().isActive()))
            {
                s.getTransaction().rollback();
            }            
            logger.error("Could not update glam site. " + ex);
        }
        finally
        {
            if (s != null)
            {
                s.clear();
                s.close();
            }
        }        
    }

    /**
     * Edit a site schema by changing info from the request
     * 
     * @param s
     * @param schema
     * @param errors Errors that occurred
     */
    public void update(Session s, Schema schema, ServiceErrorList errors) 
                                                  throws HibernateException 
    {        
        // The row is loaded by id first, so an unknown id adds EntityNotFoundError and changes
        // nothing.
        GlamSchema glamSchema = (GlamSchema)s.createCriteria(GlamSchema.class)
                            .add(Expression.eq("schemaId", schema.getSchemaId())).uniqueResult();
        if (glamSchema == null)
        {
            EntityNotFoundError nf = new EntityNotFoundError("schemaId", schema.getSchemaId().toString());
            errors.add(nf);
            return;
        }        
        
        // The uniqueness check leaves out the schema itself, so keeping the same name passes while
        // taking another live schema's name fails.
        Junction and = Expression.conjunction();
        and.add(Expression.eq("isDeleted", false))
           .add(Expression.ne("schemaId", schema.getSchemaId()))
           .add(Expression.eq("schemaName", schema.getName()));
        
        Number num = (Number)s.createCriteria(GlamSchema.class).add(and)
                .setProjection(Projections.count(Projections.id().toString())).uniqueResult();
        if (num != null && num.intValue() > 0)
        {
            UniquenessError uq = new UniquenessError();
            uq.setFieldName("name");
            errors.add(uq);
            return;
        }
        
        String userId = SecurityUtils.getUserId();
        // Request fields are copied onto the loaded row first; lastChangedBy is set afterwards so
        // it always names the current user.
        ConverterSchema.updateDbo(glamSchema, schema);
        glamSchema.setLastChangedBy(userId);
        s.update(glamSchema);
        // The caller's description gets the same newline escaping as in create, after the row has
        // been updated.
        if (schema.getDescription().contains("\n"))
            schema.setDescription(schema.getDescription().replace("\n", "\\n"));
                        
        //Do history!    
        GlamHisSchema hisSchema = GlamHisSchema.updated(glamSchema);
        s.save(hisSchema);
    }
    
    
    /**
     * Invalidates the site schema
     * 
     * @param schema The schema to invalidate
     * @param userId
     */    
    public void invalidate(GlamSchema schema, String userId)
    {
        // Opens its own transaction around the session form; a HibernateException rolls back if
        // active and is only logged.
        Session s = null;
        try
        {                        
            s = sessionFactory.openSession();
            s.beginTransaction();
            
            invalidate(s, schema, userId);
            
            s.getTransaction().commit();
        }
        catch (HibernateException ex)
        {
            if ((s != null) && (s.getTransaction() != null) &&
                (s.getTransaction().isActive()))
            {
                s.getTransaction().rollback();
            }            
            logger.error("Could not add new site schema. " + ex);
        }
        finally
        {
            if (s != null)
            {
                s.clear();
                s.close();
            }
        }        
    }     
    
    /**
     * Invalidates the site schema
     * 
     * @param s The session
     * @param glamSchema The schema to invalidate
     * @param userId
     */    
    public void invalidate(Session s, GlamSchema glamSchema, String userId) throws HibernateException
    {
        // Only a schema currently marked valid is changed. When valid is null or false, nothing is
        // updated and no history entry is written.
        if (glamSchema.getSchemaValid() != null && glamSchema.getSchemaValid())
        {
            if (logger.isDebugEnabled())
                logger.debug("New asset invalidates schema.");

            glamSchema.setLastChangedBy(userId);
            glamSchema.invalidate();
            s.update(glamSchema);

            //Save history!                    
            GlamHisSchema hisSchema = GlamHisSchema.invalidated(glamSchema);
            s.save(hisSchema);      
        }    
    }
    
    /**
     * Deletes a site schema.
     *
     * @param schemaId The schema we want to delete
     * @param errors 
     * @return Deleted schema
     */
    public Schema delete(String schemaId, ServiceErrorList errors)
    {
        // Delete and restore share one path and differ only in the flag passed.
        return deleteRestore(schemaId, errors, true);
    }
    
    /**
     * Restores a site schema.
     *
     * @param schemaId The schema we want to restore
     * @param errors
     * @return Restored schema
     */
    public Schema restore(String schemaId, ServiceErrorList errors)
    {
        return deleteRestore(schemaId, errors, false);
    }    
    
    /**
     * Implements deletion and restoring of site schemas.
     * 
     * @param schemaId The schema we want to delete or restore
     * @param errors
     * @param delete Set to true to delete schema.
     * @return Deleted or restored schema
     */
    public Schema deleteRestore(String schemaId, ServiceErrorList errors, boolean delete)
    {
        // Returns null when the id can't be parsed, the schema isn't found, deletion is refused,
        // or a HibernateException rolls back the transaction.
        Session s = null;
        Schema schema = null;
        try
        {                        
            s = sessionFactory.openSession();
            s.beginTransaction();
            
            schema = deleteRestore(s, schemaId, errors, delete);
            
            s.getTransaction().commit();
            
        }
        catch (HibernateException ex)
        {
            if ((s != null) && (s.getTransaction() != null) &&
                (s.getTransaction().isActive()))
            {
                s.getTransaction().rollback();
            }            
            logger.error("Could not delete schema. " + ex);
        }
        finally
        {
            if (s != null)
            {
                s.clear();
                s.close();
            }
        }        
        return schema;
    }    
    
    /**
     * Implements the deletion or restoration of a site schema.
     *
     * @param s
     * @param schemaId The schema we want to delete or restore
     * @param errors
     * @param delete true to delete record.
     * @return The {@link Schema} object
     * @throws HibernateException
     */
    @SuppressWarnings("unchecked")
    public Schema deleteRestore(Session s, String schemaId, 
                                ServiceErrorList errors, boolean delete) 
            throws HibernateException
    {
        Schema schema = null;
        // This is fixed to true, so every delete that passes the site check also removes the
        // schema row at the end. A restore never reaches that step.
        boolean hardDelete = true;

        int intSchemaId = 0;
        try
        {
            // A non-numeric id returns null without adding anything to errors.
            intSchemaId = Integer.parseInt(schemaId);
        }
        catch (NumberFormatException ex)
        {
            logger.error("Could not parse schema id from: " + schemaId); 
            return schema;
        }        
        
        GlamSchema glamSchema = (GlamSchema)s.createCriteria(GlamSchema.class)
                .add(Expression.eq("schemaId", intSchemaId)).uniqueResult();        
        new ConverterExamCenter();
        if (glamSchema != null)
        {
            if (delete)
            {
                // Counts the distinct sites linked to this schema whose isDeleted is not true.
                // Deletion is refused only above one, so a schema used by a single site can still
                // be deleted. A restore skips this check entirely.
                Criteria crit = s.createCriteria(GlamSite.class)
                        .add(Expression.eq("schema.schemaId", glamSchema.getSchemaId()))
                        .add(Expression.ne("isDeleted", true));
                
                Number num = (Number)crit.setProjection(Projections.countDistinct(Projections.id().toString()))
                                          .uniqueResult();
                if (num != null && num.intValue() > 1)
                {
                    logger.warn("Cannot delete schema as it is used by more than one site!");
                    InvalidOperationError err = new InvalidOperationError("SCHEMA_IN_USE", 
                                                                          "Schema in use by more than one site.");
                    errors.add(err);
                    return schema;
                }                
            }
            
            // The deleted flag and the history entry are written first; for a restore, this is the
            // whole change to the schema row itself.
            String userId = SecurityUtils.getUserId();
            glamSchema.setLastChangedBy(userId);
            glamSchema.setIsDeleted(delete);
            s.update(glamSchema);

            //Do history for deleting schema  
            GlamHisSchema hisSchema = null;
            if (delete)
                hisSchema = GlamHisSchema.deleted(glamSchema);
            else
                hisSchema = GlamHisSchema.restored(glamSchema);
            s.save(hisSchema);  

            // Delete or restore the schema assets that are not in a group
            List<GlamSchemaAsset> schemaAssets = s.createCriteria(GlamSchemaAsset.class)
                        .add(Expression.eq("schema.schemaId", glamSchema.getSchemaId()))
                        .add(Expression.isNull("assetGroup"))
                        .list();

            if ((schemaAssets != null) && (!schemaAssets.isEmpty()))
            {
                DaoSchemaAsset daoAsset = new DaoSchemaAsset();
                for (GlamSchemaAsset schemaAsset : schemaAssets)
                {
                    // Each asset is processed in the same session, then flushed and cleared, so
                    // its writes are sent and the session is emptied before the next asset.
                    daoAsset.deleteRestore(s, schemaAsset, delete, hardDelete);
                    s.flush();
                    s.clear();
                }
            }

            // Fetches all groups of the schema, whatever their own state; the list is queried on
            // restore too but only used on delete.
            List<GlamSchemaAssetGroup> groupAssets = s.createCriteria(GlamSchemaAssetGroup.class)
                        .add(Expression.eq("schema.schemaId", glamSchema.getSchemaId())).list();

            if (delete && (groupAssets != null) && (!groupAssets.isEmpty()))
            {
                DaoAssetGroup daoGroup = new DaoAssetGroup();
                for (GlamSchemaAssetGroup groupAsset : groupAssets)
                {
                    logger.warn("Delete group: " + groupAsset.getGroupId());

                    // Groups are only deleted on delete, because this call does not get the
                    // delete flag.
                    daoGroup.delete(s, null, groupAsset, errors);
                    s.flush();
                    s.clear();
                }
            }

            // With hardDelete set, the row is removed after its flag change and history entry, all
            // inside the same transaction.
            if (delete && hardDelete)
            {
                if (logger.isDebugEnabled())
                    logger.debug("Hard delete schema!");
                
                s.delete(glamSchema);
            }

            // Converted from the in-memory object, so the returned Schema carries the deleted or
            // restored flag even after a hard delete.
            schema = ConverterSchema.fromDbo(glamSchema);
        }

        return schema;
    }    
    
    /**
     * Validate the schema object
     * 
     * @param schemaId Schema id of the schema we want to validate
     * @param validationStrictness
     * @param force 
     * @param errors
     * @return The validated schema
     */
    public Schema validate(Integer schemaId, String validationStrictness, 
                           boolean force, ServiceErrorList errors)
    {
        // Opens its own transaction around the session form; a HibernateException rolls back if
        // active, is logged, and null is returned.
        Session s = null;
        Schema schema = null;
        try
        {                        
            s = sessionFactory.openSession();
            s.beginTransaction();
            
            schema = validate(s, schemaId, validationStrictness, force, errors);
            
            s.getTransaction().commit();
        }
        catch (HibernateException ex)
        {
            if ((s != null) && (s.getTransaction() != null) &&
                (s.getTransaction().isActive()))
            {
                s.getTransaction().rollback();
            }            
            logger.error("Could not vlidate glam site. " + ex);
        }
        finally
        {
            if (s != null)
            {
                s.clear();
                s.close();
            }
        }        
        return schema;
    }
    
    
    /**
     * Records a validation by the given user for the "semi" and "strict" 
     * strictness modes. Two different people have to validate; the schema
     * becomes valid when both validations are set.
     * 
     * @param glamSchema The schema in concern
     * @param userId
     * @param timeNow
     * @param errors
     * @return True if successfully validated
     */
    private boolean validatedSchema(GlamSchema glamSchema, String userId, 
                                    int timeNow, ServiceErrorList errors) 
    {
        // Returns false only when the same user tries to fill the second slot; every other path
        // returns true, even if no slot changed.
        boolean validated = false;
        
        // Slot A is filled first when both slots are empty. When only B is filled, A takes the new
        // validator; when only A is filled, B does.
        if (GeneralUtils.isNullOrEmpty(glamSchema.getSchemaValidatedByUserIdA()))
        {
            if (GeneralUtils.isNullOrEmpty(glamSchema.getSchemaValidatedByUserIdB()))
            {
                glamSchema.setSchemaValidatedByUserIdA(userId);
                glamSchema.setSchemaValidatedOnByUserA(timeNow);
            }
            else
            {
                // Make sure that same man does not validate two times
                boolean seVe = sameUserValidationError(glamSchema.getSchemaValidatedByUserIdB(), 
                                                       userId, errors);
                
                // A repeat by the validator already recorded stops here with SU_VE added and false
                // returned, so the caller saves nothing.
                if (seVe)
                    return validated;
                    
                glamSchema.setSchemaValidatedByUserIdA(userId);
                glamSchema.setSchemaValidatedOnByUserA(timeNow);
            }
        }
        else
        {
            if (GeneralUtils.isNullOrEmpty(glamSchema.getSchemaValidatedByUserIdB()))
            {
                // Make sure that same man does not validate two times
                boolean seVe = sameUserValidationError(glamSchema.getSchemaValidatedByUserIdA(), 
                                                      userId, errors);
                
                if (seVe)
                    return validated;
                
                glamSchema.setSchemaValidatedByUserIdB(userId);
                glamSchema.setSchemaValidatedOnByUserB(timeNow);    
            }
        }

        // The schema becomes valid only once both slots hold users. For example, u1 validates and
        // fills A, which returns true but the schema is not yet valid; u2 then fills B and it
        // becomes valid. If both slots were already set, nothing changes and true is still
        // returned.
        if (!GeneralUtils.isNullOrEmpty(glamSchema.getSchemaValidatedByUserIdA()) &&
            !GeneralUtils.isNullOrEmpty(glamSchema.getSchemaValidatedByUserIdB()))
        {
            if (logger.isDebugEnabled())
                logger.debug("Two different people validated. Schema is now valid");

            glamSchema.setSchemaValid(true);
        }
        
        validated = true;
        return validated;
    }    

    
    /**
     * Reports whether userId equals the validator already recorded, adding an SU_VE error when it
     * does. The comparison is a case-sensitive String equals.
     */
    private boolean sameUserValidationError(String existingUserId, String userId, ServiceErrorList errors) 
    {
        boolean suVe = false;
            
        if (userId.equals(existingUserId))
        {
            InvalidOperationError inv = new InvalidOperationError("SU_VE", 
                                            "Same user cannot validate again.");
            errors.add(inv);
            suVe = true;
        }
        
        return suVe;
    }    
    
    /**
     * Validate the schema object.
     * 
     * Strictness modes:
     * none or empty - schema is set valid directly
     * relaxed - schema is set valid by a single validation
     * semi - two different people have to validate
     * strict - like semi, but the creator of the schema cannot validate
     * 
     * @param s
     * @param schemaId Schema id of the schema we want to validate
     * @param validationStrictness
     * @param force 
     * @param errors
     * @return The validated schema
     */
    @SuppressWarnings("unchecked")
    public Schema validate(Session s, Integer schemaId, 
                           String validationStrictness, boolean force, 
                           ServiceErrorList errors) throws HibernateException
    {
        Schema schema = null;

        // The schema is looked up by id; an unknown id returns null without adding an error.
        GlamSchema glamSchema = (GlamSchema)s.createCriteria(GlamSchema.class)
                .add(Expression.eq("schemaId", schemaId)).uniqueResult();        
        if (glamSchema != null)
        {
            // If no assets then can't be vailidated
            if (glamSchema.getGlamSchemaAssetCollection() == null ||
                glamSchema.getGlamSchemaAssetCollection().isEmpty())
            {
                logger.warn("No assets defined for schema.");
                InvalidOperationError inv = new InvalidOperationError("REQ_ASSETS",
                                                                      "Schema requires assets.");
                errors.add(inv);
                return schema;
            }
                        
            // An asset fails the check when it is not PRE_LOCK, is not deleted (a null flag counts
            // as not deleted) and has no operation logic. The first such asset ends the loop.
            boolean valid = true;            
            // Check if all assets have logic defined!
            for (GlamSchemaAsset glamAsset : glamSchema.getGlamSchemaAssetCollection())
            {
                if (glamAsset.getAssetType() != eAssetType.PRE_LOCK)
                {
                    if ((glamAsset.getGlamSchemaOperationLogicCollection() == null ||
                         glamAsset.getGlamSchemaOperationLogicCollection().isEmpty()) &&
                        (glamAsset.getIsDeleted() == null || !glamAsset.getIsDeleted()))
                    {
                        valid = false;
                        break;
                    }
                }
            }
            
            // force bypasses only the logic check; a schema with no assets was already refused
            // above.
            if (!valid && !force)
            {
                logger.warn("Not all locks defined for schema assets.");
                InvalidOperationError inv = new InvalidOperationError("REQ_ASSET_LOGIC",
                                                                      "All assets require a logic ruleset.");
                errors.add(inv);
                return schema;           
            }            
            
            // The timestamp uses the same seconds-since-epoch int as create, and lastChangedBy is
            // set before any mode is chosen.
            String userId = SecurityUtils.getUserId();
            int timeNow = 	(int)(Calendar.getInstance().getTimeInMillis() / 1000);
            glamSchema.setLastChangedBy(userId);
            
            // Strictness is compared lower-cased, so "Semi" and "SEMI" behave like "semi". A value
            // matching no mode changes only lastChangedBy, yet the update and history entry below
            // still run.
            if (GeneralUtils.isNullOrEmpty(validationStrictness) ||
                "none".equals(validationStrictness.toLowerCase()))
            {
                if (logger.isDebugEnabled())
                    logger.debug("We do not care just set the site to be valid!");

                // None mode marks the schema valid without recording any validator or time.
                glamSchema.setSchemaValid(true);                 
            }
            else if ("relaxed".equals(validationStrictness.toLowerCase()))
            {
                // A single validation is enough; the validator goes into slot A, overwriting
                // whoever was there.
                glamSchema.setSchemaValid(true); 
                glamSchema.setSchemaValidatedByUserIdA(userId);
                glamSchema.setSchemaValidatedOnByUserA(timeNow);
            }
            else if("semi".equals(validationStrictness.toLowerCase()))
            {
                boolean validatedSchema = validatedSchema(glamSchema, userId, 
                                                          timeNow, errors);
                
                if (!validatedSchema)
                    return schema;
            }
            else if ("strict".equals(validationStrictness.toLowerCase()))
            {
                // Double check that person that created the schema CANNOT validate it as well!
                if (GeneralUtils.equals(glamSchema.getSchemaCreatedBy(), userId))
                {
                    logger.error("Person that created schema CANNOT validate it as well!");
                    InvalidOperationError inv = new InvalidOperationError("SC_CV",
                                    "Schema creator cannot validate.");
                    errors.add(inv);
                    return schema;
                }
                
                boolean validatedSchema = validatedSchema(glamSchema, userId, 
                                                          timeNow, errors);
                
                if (!validatedSchema)
                    return schema;
            }
            
            // This is reached on every path that did not return early, so the saved history
            // reflects the state after this call, valid or not yet valid.
            s.update(glamSchema);

            //Do history!
            GlamHisSchema hisSchema = GlamHisSchema.validated(glamSchema);
            s.save(hisSchema);

            // The returned Schema is filled with user details for the creator and both validators,
            // which costs up to three more queries.
            schema = ConverterSchema.fromDbo(glamSchema);
            populateUserDetails(s, glamSchema, schema, new ConverterSystemuser());
        }

        return schema;
    }    
    
}
