package com.elranix.hibernate.utils;

import java.util.Map;

import org.hibernate.criterion.Order;

/**
 * Builds Hibernate orders from the orderon/orderby values of the REST calls.
 */
public class SortingUtils {

	/**
	 * An order on the property: descending when the direction is "desc" (in any case), else
	 * ascending.
	 *
	 * @param direction The requested direction, for example "ASC" or "DESC"; may be null.
	 * @param property  Name of the property to sort on.
	 * @return The order.
	 */
	public static Order getOrderDirection(String direction, String property) {
		// Trimmed and case-blind: " DESC " sorts descending; any other text, "descending"
		// included, sorts ascending.
		if (direction != null && "desc".equalsIgnoreCase(direction.trim())) {
			return Order.desc(property);
		}
		return Order.asc(property);
	}

	/**
	 * An order on the property the map gives for the requested key; a null, empty or unknown key
	 * sorts on the default property.
	 *
	 * @param orderMap        Requested sort keys mapped to property names.
	 * @param orderOn         The requested sort key.
	 * @param direction       The requested direction ("asc" or "desc").
	 * @param defaultProperty Property used when the key is not in the map.
	 * @return The order.
	 */
	public static Order buildOrder(Map<String, String> orderMap, String orderOn, String direction, String defaultProperty) {
		String property = defaultProperty;
		// With {"name" -> "userName"}, orderOn "name" and "desc" give Order.desc("userName");
		// orderOn "email" or a null map falls back to defaultProperty.
		if (orderOn != null && !orderOn.isEmpty() && orderMap != null && orderMap.containsKey(orderOn)) {
			property = orderMap.get(orderOn);
		}
		return getOrderDirection(direction, property);
	}
}
