/*
 * Looks up, counts and pages stored access-object images through generic helpers of the base DAO,
 * mostly keyed on the imgName property. buildFilter produces a criterion that both getCount and
 * list accept, so a caller can report a total and fetch one page using the same filter.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessObjectImage;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.dao.DaoNumericId;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public class ImageDao extends DaoNumericId<GlamAccessObjectImage> {
	private static final Logger logger = Logger.getLogger(ImageDao.class);

    private static final String DEFAULT_IMAGE_ORDER_ON = "imgName";
    /**
     * Maps accepted sort keys to properties. Both keys, and the fallback for unknown ones, resolve
     * to imgName, so only the direction taken from orderby actually varies.
     */
    private static final Map<String, String> STATIC_IMAGE_ORDER_ON;

    static {
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("imgName", "imgName");
        temp.put("name", "imgName");
        STATIC_IMAGE_ORDER_ON = Collections.unmodifiableMap(temp);
    }

    /**
     * Queries the {@link GlamAccessObjectImage} table for the image with the
     * given image name which is a unique value.
     */
    public GlamAccessObjectImage findByName(String name) {
        return findBy(
                GlamAccessObjectImage.class, Expression.eq("imgName", name));
    }

    /**
     * Gets all the images from the access image table.
     */
    public List<GlamAccessObjectImage> findAllImages() {
        // A limit of Integer.MAX_VALUE with offset 0 and no filter fetches every image in a single
        // list.
        return getList(GlamAccessObjectImage.class, Integer.MAX_VALUE, 0,
                Order.asc("imgName"), null);
    }

    /**
     * Gets the count of the images in the database with a given filter.
     */
    public int getCount(Criterion filter) {
        return getCount(GlamAccessObjectImage.class, filter);
    }

    /**
     * Builds the Hibernate filter.
     */
    public Criterion buildFilter(String name) {
        Criterion filter = null;

        // The name reaches LIKE unchanged, with no '*' translation, so callers must add '%'
        // themselves; "logo" matches only the name logo.
        if (name != null && !name.isEmpty()) {
            filter = and(filter, Expression.like("imgName", name));
        }

        return filter;
    }

    /**
     * Lists the GlamAccessObjectImages.
     */
    public List<GlamAccessObjectImage> list(int limit, int offset,
            String orderon, String orderby, Criterion filter) {
        Order order = null;
        // orderon must not be null, because isEmpty is called on it. An empty key and an unknown
        // key both fall back to imgName.
        if (!orderon.isEmpty()) {
            if (STATIC_IMAGE_ORDER_ON.containsKey(orderon)) {
                order = SortingUtils.getOrderDirection(
                        orderby,
                        STATIC_IMAGE_ORDER_ON.get(orderon));
            } else {
                order = SortingUtils.getOrderDirection(orderby,
                        DEFAULT_IMAGE_ORDER_ON);                
            }
        } else {
            order = SortingUtils.getOrderDirection(orderby, DEFAULT_IMAGE_ORDER_ON);
        }

        return getList(
                GlamAccessObjectImage.class, 
                limit, offset, order, filter);
    }
}
