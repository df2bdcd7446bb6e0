/*
 * Reads firmware records (GlamAccessObjectFirmware) through Hibernate criteria. buildFilter turns
 * request strings into a Criterion, and getCount and list apply it to count rows and fetch an
 * ordered page, with sort keys checked against a fixed map. The find methods either build their
 * own conditions and reuse list with an unbounded limit, or call the inherited findBy helpers.
 * getCompatibleKeyFirmware looks up a key by its access object id, then counts and pages the
 * firmware whose type row matches the key type read from the key's software version. Every query
 * goes through the sessionFactory field, which only the one-argument constructor assigns.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.Firmware;
import com.elranix.glam.api.Firmware.eFirmwareType;
import com.elranix.glam.dbo.GlamAccessObjectFirmware;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessObjectType;
import com.elranix.glam.domain.Pagination;
import com.elranix.glam.utils.HibernateUtils;
import com.elranix.glam.utils.VersionUtils;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.GlamException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;

public class FirmwareDao extends DaoNumericId<GlamAccessObjectFirmware> {
    private static final Logger logger = Logger.getLogger(FirmwareDao.class);

    private static final String DEFAULT_FIRMWARE_ORDER_ON = "firmwareName";
    /**
     * Maps the sort keys a caller may send to entity properties, with "name" as an alias of
     * firmwareName. A key not in the map is sorted on DEFAULT_FIRMWARE_ORDER_ON instead, so
     * request text never names a property directly.
     */
    private static final Map<String, String> STATIC_FIRMWARE_ORDER_ON;
    static {
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("firmwareName", "firmwareName");
        temp.put("name", "firmwareName");
        temp.put("firmwareVersion", "firmwareVersion");

        STATIC_FIRMWARE_ORDER_ON = Collections.unmodifiableMap(temp);
    }

    /**
     * Each present condition is joined to the earlier ones with and, starting from null, so null
     * comes back when nothing applies. The name is used as a LIKE pattern unchanged. type must not
     * be null, because it is lowercased without a check; it matches case-insensitively in hyphen
     * or underscore form, and any other value adds no type condition. Example: ("fw%", "Key-2012",
     * "yes") gives firmwareName like "fw%" and firmwareType = KEY_2012, with no active condition.
     */
    public Criterion buildFilter(String name, String type, String isActive) {
        Criterion filter = null;
        if (name != null && !name.isEmpty())
            filter = and(filter, Expression.like("firmwareName", name));

        if (type.toLowerCase().equals("key-2010") || type.toLowerCase().equals("key_2010")) {
            filter = and(filter, Expression.eq("firmwareType", Firmware.eFirmwareType.KEY_2010));
        }
        else if (type.toLowerCase().equals("key-2012") || type.toLowerCase().equals("key_2012")) {
            filter = and(filter, Expression.eq("firmwareType", Firmware.eFirmwareType.KEY_2012));
        }
        else if (type.toLowerCase().equals("key-bt-2012") || type.toLowerCase().equals("key_bt_2012")) {
            filter = and(filter, Expression.eq("firmwareType", Firmware.eFirmwareType.KEY_BT_2012));
        }

        if (isActive != null && !isActive.isEmpty()) {
            if ("true".equals(isActive.toLowerCase()))
                filter = and(filter, Expression.eq("firmwareIsActive", true));
            else if ("false".equals(isActive.toLowerCase()))
                filter = and(filter, Expression.eq("firmwareIsActive", false));
        }

        return filter;
    }


    /**
     * Counts with a row-count projection on a session of its own. A HibernateException is logged
     * and 0 is returned, so 0 can mean either no rows or a failed query.
     */
    public int getCount(Criterion crit) {
        if (logger.isDebugEnabled())
            logger.debug("getUserCount");

        int count = 0;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            Number num = null;
            Criteria critMain = s.createCriteria(GlamAccessObjectFirmware.class);
            if (crit != null)
                critMain.add(crit);
            num = (Number) critMain.setProjection(Projections.rowCount()).uniqueResult();

            if (num != null)
                count = num.intValue();
        }
        catch (HibernateException ex) {
            logger.error("DAO getCount error: " + ex);
        }
        finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return count;
    }

    /**
     * orderon must not be null; an empty or unknown orderon sorts on firmwareName, and
     * SortingUtils reads the direction from orderby. Example: orderon "name" with orderby "desc"
     * sorts on firmwareName in the direction given by "desc". limit and offset go straight to
     * setMaxResults and setFirstResult. On a HibernateException the error is logged and the empty
     * list is returned.
     */
    public List<GlamAccessObjectFirmware> list(int limit, int offset, String orderon, String orderby, Criterion filter) {
        if (logger.isDebugEnabled())
            logger.debug("Getting keys...");
        Session s = null;
        Order order = null;

        List<GlamAccessObjectFirmware> firmware = new ArrayList<GlamAccessObjectFirmware>();
        try {
            s = sessionFactory.openSession();
            Criteria critMain = s.createCriteria(GlamAccessObjectFirmware.class);

            if (order == null) {
                if (!orderon.isEmpty())
                {
                    if (STATIC_FIRMWARE_ORDER_ON.containsKey(orderon))
                        order = SortingUtils.getOrderDirection(orderby, STATIC_FIRMWARE_ORDER_ON.get(orderon));
                    else
                        order = SortingUtils.getOrderDirection(orderby, DEFAULT_FIRMWARE_ORDER_ON);
                }
                else
                    order = SortingUtils.getOrderDirection(orderby, DEFAULT_FIRMWARE_ORDER_ON);

                critMain.addOrder(order);
            }

            if (filter == null)
                firmware = critMain.setMaxResults(limit).setFirstResult(offset).list();
            else
                firmware = critMain.setMaxResults(limit).setFirstResult(offset).add(filter).list();

            if (logger.isDebugEnabled())
                logger.debug("Number of keyholders: " + firmware.size());
        }
        catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive())
                s.getTransaction().rollback();
        }
        finally {
            if (s != null) {
                s.close();
            }
        }
        return firmware;
    }

    public GlamAccessObjectFirmware findByTypeAndVersion(eFirmwareType type, String version) {
        Criterion critType = Expression.eq("firmwareType", type);
        // The version must equal the stored string exactly, and both conditions must hold.
        Criterion critVersion = Expression.eq("firmwareVersion", version);
        
        return findByFirst(GlamAccessObjectFirmware.class, Expression.conjunction().add(critType).add(critVersion));
    }

    /**
     * Takes the first row of all active firmware of this type, sorted by firmwareVersion
     * descending, so "highest" follows how the database orders that property. Returns null when no
     * such row exists.
     */
    public GlamAccessObjectFirmware findHighestVersion(eFirmwareType type) {
        Criterion critType = Expression.eq("firmwareType", type);
        Criterion critActive = Expression.eq("firmwareIsActive", true);

        List<GlamAccessObjectFirmware> highest = list(Integer.MAX_VALUE, 0, "firmwareVersion", "desc", Expression.conjunction().add(critActive).add(critType));
        if (highest == null || highest.isEmpty())
            return null;
        
        return highest.get(0);
    }

    public GlamAccessObjectFirmware findById(int id) {
        Criterion critType = Expression.eq("firmwareId", id);

        return findBy(GlamAccessObjectFirmware.class, critType);

    }

    /**
     * Includes inactive firmware as well, sorted by firmwareVersion descending with no practical
     * limit.
     */
    public List<GlamAccessObjectFirmware> findByType(eFirmwareType type) {
        Criterion critType = Expression.eq("firmwareType", type);
        
        return list(Integer.MAX_VALUE, 0, "firmwareVersion", "desc", critType);
    }

    public List<GlamAccessObjectFirmware> findByTypeActive(eFirmwareType type) {
        Criterion critType = Expression.eq("firmwareType", type);
        Criterion critActive = Expression.eq("firmwareIsActive", true);
        
        return list(Integer.MAX_VALUE, 0, "firmwareVersion", "desc", Expression.conjunction().add(critActive).add(critType));
    }
    
    /**
     * Matches several types at once through an IN condition. Unlike the single-type form, it sorts
     * by firmwareName ascending.
     */
    public List<GlamAccessObjectFirmware> findByTypeActive(eFirmwareType[] type) {
        Criterion critType = Expression.in("firmwareType", type);
        Criterion critActive = Expression.eq("firmwareIsActive", true);

        return list(Integer.MAX_VALUE, 0, "firmwareName", "asc", Expression.conjunction().add(critActive).add(critType));

    }


    /**
     * The no-argument form does not assign sessionFactory, and every query method reads that
     * field.
     */
    public FirmwareDao() {
    }

    public FirmwareDao(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * One page of the firmware matching the filter, ordered as the pagination asks.
     */
    public List<GlamAccessObjectFirmware> list(Pagination pagination, Criterion filter) {
        return list(pagination.getLimit(), pagination.getOffset(), pagination.getOrderOn(), pagination.getOrderBy(), filter);
    }

    /**
     * The firmware built for the kind of key aoId is: firmware whose (not deleted) access object
     * type has the key type of the key's software version (its first dotted part, as
     * VersionUtils reads it for uploaded firmware), active or not.
     *
     * @throws EntityNotFoundException when no key has this id
     */
    public CenterResult<GlamAccessObjectFirmware> getCompatibleKeyFirmware(final Pagination pagination, final String aoId) throws GlamException {
        // The key lookup, the count and the page all run in the one session that DatabaseHandler
        // passes to the lambda.
        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        return handler.session(s -> {
            // uniqueResult expects at most one key per access object id; Hibernate throws if
            // several rows match.
            GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
                    .add(Expression.eq("accessObjectId", aoId))
                    .uniqueResult();
            if (glamKey == null) {
                throw EntityNotFoundException.build("aoId", aoId);
            }
            int keyType = VersionUtils.getKeyType(glamKey.getKeySwVersion());

            // The subquery yields the ids of non-deleted type rows with this key type. compatible
            // keeps firmware whose firmwareTypeId is among them, and the count and the page share
            // it, so the total matches what the pages hold.
            DetachedCriteria keyTypes = DetachedCriteria.forClass(GlamAccessObjectType.class)
                    .add(Expression.eq("type", keyType))
                    .add(Expression.eq("isDeleted", false))
                    .setProjection(Projections.property("id"));
            Criterion compatible = Property.forName("firmwareTypeId").in(keyTypes);

            Number count = (Number) s.createCriteria(GlamAccessObjectFirmware.class)
                    .add(compatible)
                    .setProjection(Projections.rowCount())
                    .uniqueResult();
            // A criteria of its own for the page: the firmware's type is fetched with it, so rows
            // must come back as root entities, not as the tuples a cleared projection leaves.
            Criteria critMain = s.createCriteria(GlamAccessObjectFirmware.class).add(compatible);
            // Sorting uses the same key map and default as list, read from the pagination.
            HibernateUtils.addOrder(critMain, pagination, STATIC_FIRMWARE_ORDER_ON, DEFAULT_FIRMWARE_ORDER_ON);
            @SuppressWarnings("unchecked")
            List<GlamAccessObjectFirmware> firmware = critMain
                    .setMaxResults(pagination.getLimit())
                    .setFirstResult(pagination.getOffset())
                    .list();
            // A null count becomes 0. The list holds only this page, while the count covers all
            // compatible firmware.
            return new CenterResult<GlamAccessObjectFirmware>(count == null ? 0 : count.intValue(), firmware);
        });
    }

}
