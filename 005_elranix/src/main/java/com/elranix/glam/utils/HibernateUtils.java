package com.elranix.glam.utils;

import com.elranix.glam.domain.Pagination;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.sog.ext.exam.result.CenterResult;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;

public class HibernateUtils {
	
	public static Criteria addOrder(Criteria criteria, Pagination pagination, Map<String, String> orderMap, String defaultOrderOn) {
		return addOrder(criteria, pagination.getOrderOn(), pagination.getOrderBy(), orderMap, defaultOrderOn);
	}
	/**
	 * A null order is skipped, so the criteria is left unsorted.
	 */
	public static Criteria addOrder(Criteria criteria, String orderOn, String orderBy, Map<String, String> orderMap, String defaultOrderOn) {
		Order order = order(orderOn, orderBy, orderMap, defaultOrderOn);
		if (order != null) {
			criteria.addOrder(order);
		}
		return criteria;
	}
	
	public static Order order(Pagination pagination, Map<String, String> orderMap, String defaultOrderOn) {
		return order(pagination.getOrderOn(), pagination.getOrderBy(), orderMap, defaultOrderOn);
	}
	/**
	 * An empty direction means DESC. An empty or unmapped orderOn falls back to defaultOrderOn, so
	 * only keys in orderMap can choose the sort property.
	 */
	public static Order order(String orderOn, String orderBy, Map<String, String> orderMap, String defaultOrderOn) {
		if(StringUtils.isEmpty(orderBy))  {
			orderBy = "DESC";
		}
		
		if(StringUtils.isEmpty(orderOn)) {
			return SortingUtils.getOrderDirection(orderBy, defaultOrderOn);
		} else if(orderMap.containsKey(orderOn)) {
			return SortingUtils.getOrderDirection(orderBy, orderMap.get(orderOn));
		} else {
			return SortingUtils.getOrderDirection(orderBy, defaultOrderOn);
		}
	}
	
	public static List listDefaultProjection(Criteria criteria, Pagination pagination) {
		return listProjection(criteria, null, pagination);
	}
	/**
	 * recommended meant for checking proper count number for a Criteria query.
	 * @param criteria query. can be modified due to projection and pagination.
	 * @param projection optional field.
	 * @param pagination limit and offset to apply.
	 * @return list of matching rows.
	 */
	public static List listProjection(Criteria criteria, Projection projection, Pagination pagination) {
		// A null projection restores the default entity rows. This call mutates the criteria
		// passed in.
		return criteria.setProjection(projection).setMaxResults(pagination.getLimit()).setFirstResult(pagination.getOffset()).list();
	}
	
	/**
	 * counts all possible entries of given criteria and arrange entries based on pagination info.
	 * @param criteria bare criteria that may contains more than essential parameters to query.
	 * @param pagination parameter to arrange the list.
	 * @return total count and the arranged list of items.
	 */
	public static <T> CenterResult<T> list(Criteria criteria, Pagination pagination) {
		CenterResult<T> result = new CenterResult<T>();
		// Counting runs before limit and offset, so it is the total across all pages. The
		// projection it sets is cleared again by listDefaultProjection.
		Number count = (Number)criteria.setProjection(Projections.rowCount()).uniqueResult();
		// With a null or zero count the list query never runs and the list stays unset.
		if (count != null && count.intValue() != 0) {
			List items = listDefaultProjection(criteria, pagination);
			result.setCount(count.intValue());
			result.setList(items);
		} else {
			result.setCount(0);
		}
		return result;
	}
}
