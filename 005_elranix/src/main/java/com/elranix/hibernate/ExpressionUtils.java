package com.elranix.hibernate;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;

/**
 * Criterion helpers that Hibernate's Expression does not offer.
 */
public class ExpressionUtils {

	/**
	 * The property's value is none of the given values. An empty array excludes nothing.
	 *
	 * @param propertyName Name of the property.
	 * @param values       Values to exclude.
	 * @return The criterion.
	 */
	public static Criterion notIn(String propertyName, Object[] values) {
		if (values == null || values.length == 0) {
			// "not in ()" is not valid SQL; with nothing to exclude every row matches.
			return Expression.sqlRestriction("1=1");
		}
		// SQL NOT IN is never true for a null column, so rows whose property is null are excluded
		// as well.
		return Expression.not(Expression.in(propertyName, values));
	}
}
