/*
 * Reads and soft-deletes asset types through Hibernate criteria queries. Callers build a criterion
 * with buildFilter and pass it to all, which counts the matching rows and then fetches one ordered
 * page. softDelete flags a type as deleted only when no non-deleted asset still refers to it. Both
 * all and softDelete come in pairs: one opens its own session (and, for the delete, its own
 * transaction), while the other runs inside a session that the caller supplies and manages.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamAssetType;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class GlamAssetTypeDao  extends DaoNumericId<GlamAssetType> {
    private static final Logger logger = Logger.getLogger(GlamAssetType.class);
    /**
     * Lists the sort keys that all accepts and the entity property each one orders on; any other
     * key falls back to name. The map is wrapped as unmodifiable so the shared static copy cannot
     * change.
     */
    private static final Map<String, String> ORDER_MAP;

    static {
        Map<String, String> temp = new HashMap<String, String>();

        temp.put("name", "name");
        temp.put("id", "id");

        ORDER_MAP = Collections.unmodifiableMap(temp);
    }

    /**
     * A wrapper for building the search filter for listing operation.
     */
    public Criterion buildFilter(String isDeleted, String name) {
        Criterion filter = null;

        // Any non-empty value is parsed, so only "true" (in any case) selects deleted types;
        // values such as "yes" or "1" select non-deleted types instead.
        if (GeneralUtils.isNotNullOrEmpty(isDeleted)) {
            boolean deletedOnly = Boolean.parseBoolean(isDeleted);
            filter = and(filter, Expression.eq("isDeleted", deletedOnly));
        }
        if (GeneralUtils.isNotNullOrEmpty(name)) {
            // Turns the user-facing '*' wildcard into SQL LIKE's '%', so "Lap*" becomes "Lap%" and
            // matches names that start with Lap; a name without '*' behaves as an equality match.
            name = name.replace('*', '%');
            filter = and(filter, Expression.like("name", name));
        }

        // Null when neither argument is set, which all treats as no restriction.
        return filter;
    }

    /**
     * Gets the asset types matching the filter, using a new session.
     */
    public CenterResult<GlamAssetType> all(int limit, int offset, String order, Criterion filter) {
        CenterResult<GlamAssetType> result = new CenterResult<GlamAssetType>(0);

        Session s = null;
        try {
            s = sessionFactory.openSession();

            result = all(s, limit, offset, order, filter);        
        } catch (HibernateException ex) {    
            logger.error("Could not retrieve all asset types. " + ex);
            // A Hibernate failure is logged and the initial empty result is returned, so the
            // caller sees it as zero matches.
            return result;
        } finally {
            // Runs on every path, including the early return above, so the opened session is
            // always cleared and closed.
            if (s != null) {
                s.clear();
                s.close();
            }    
        }  
        
        return result;
    }

    /**
     * Gets the asset types matching the filter within the given session.
     */ 
    public CenterResult<GlamAssetType> all(Session s, int limit, int offset, String order, Criterion filter) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting all asset types...");
        }
        CenterResult<GlamAssetType> result = new CenterResult<GlamAssetType>();

        Criteria crit = s.createCriteria(GlamAssetType.class);
        if (filter != null) {
            crit = crit.add(filter);
        }

        // An unknown or null key falls back to name, so "id" orders by id but "date" orders by
        // name; the order is always ascending.
        String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "name";

        // The first query uses the criteria as a distinct-id count, which gives the total
        // regardless of limit and offset.
        Number num = (Number) crit
            .setProjection(Projections.countDistinct(
                Projections.id().toString()))
            .uniqueResult();
        // If the count comes back null, the page is never fetched and the result stays empty.
        if (num != null) {
            result.setCount(num.intValue());

            // Clearing the projection turns the same criteria, which still carries the filter,
            // back into an entity query for the page; DISTINCT_ROOT_ENTITY removes duplicate root
            // rows.
            crit.setProjection(null);

            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);           
            List<GlamAssetType> glamAssetTypes = crit

                .addOrder(Order.asc(hibOrder))

                .setMaxResults(limit).setFirstResult(offset).list();
            if (glamAssetTypes != null) {
                result.getList().addAll(glamAssetTypes);
            }
        }
        return result;    
    }

    /**
     * Deletes the asset type with the given asset type id.
     * @return the GlamAssetType object or null.
     */
    public GlamAssetType softDelete(Integer id, String userId, ServiceErrorList errors) {
        GlamAssetType result = null;

        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            result = softDelete(s, id, userId, errors);

            // The commit runs even when the inner call only recorded an in-use error, because in
            // that case nothing was changed.
            s.getTransaction().commit();
        } catch (HibernateException ex) {    
            logger.error("Could not retrieve all asset types. " + ex);
            // Returns null here, which is the same value callers get when the id is not found.
            return null;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return result;
    }

    /**
     * Soft-deletes the asset type with the given id by setting its isDeleted
     * flag, unless non-deleted assets still use it.
     */
    public GlamAssetType softDelete(Session s, Integer id, String userId, ServiceErrorList errors)
    throws HibernateException {
        logger.debug("Deleting asset type with id " + id);
        // The type is loaded before the usage check so that it can be returned in both branches.
        GlamAssetType glamAssetType = (GlamAssetType) s
                .createCriteria(GlamAssetType.class)
                .add(Expression.eq("id", id))
                .uniqueResult();

        // check if there are active assets
        Criteria critGlamAsset = s
                .createCriteria(GlamAsset.class)
                .add(Restrictions.eq("typeId", id))
                .add(Restrictions.eq("isDeleted", false));

        Number num = (Number) critGlamAsset
                .setProjection(Projections.countDistinct(
                    Projections.id().toString()))
                .uniqueResult();

        // When the type is in use, the error is added and the type is returned unchanged, so
        // callers must check errors rather than the return value.
        if (num != null && num.intValue() > 0) {
            logger.warn("This asset type with id: " + id + " is still in use.");
            errors.add(new InvalidOperationError("SFC_TYPE_IN_USE",
                "This asset type is still in use."));
        } else {
            if (glamAssetType != null) {
                glamAssetType.setIsDeleted(true);
                glamAssetType.setDeletedOn(Calendar.getInstance().getTime());
                glamAssetType.setDeletedById(userId);
                // This only schedules the change in the session; it is written when the caller
                // commits, as the wrapper above does.
                s.update(glamAssetType);
            } else {
                logger.warn("Did not find asset type with id: " + id);
            }
        }
    
        return glamAssetType;
    }
}
