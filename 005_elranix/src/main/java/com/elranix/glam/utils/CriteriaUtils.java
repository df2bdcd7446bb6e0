/*
 * Adds Hibernate restrictions only for non-empty values and returns the same Criteria, so optional
 * filters chain without null checks.
 */
package com.elranix.glam.utils;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Expression;

public class CriteriaUtils {
	
	public static Criteria like(Criteria crit, String property, String value) {
		if(StringUtils.isEmpty(value))
			return crit;
		
		// Star wildcards become SQL percent signs, so "ab*" matches like "ab%".
		value = value.replace("*", "%");
		return crit.add(Expression.like(property, value));
	}

	public static Criteria eq(Criteria crit, String property, String value) {
		if(StringUtils.isEmpty(value))
			return crit;
		
		return crit.add(Expression.eq(property, value));
	}
	
}
