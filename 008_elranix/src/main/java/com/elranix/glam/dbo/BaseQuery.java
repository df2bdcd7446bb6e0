package com.elranix.glam.dbo;

import org.hibernate.Criteria;
import org.hibernate.Session;

/**
 * Base of the query objects: each is bound to the caller's session (which it never closes) and
 * builds its criteria on one entity.
 */
public abstract class BaseQuery {

    protected final Session session;

    public BaseQuery(Session session) {
        this.session = session;
    }

    /**
     * The root criteria of this query, on the session given to the constructor.
     */
    protected abstract Criteria buildCriteria();

    /**
     * True when the value is neither null nor the empty string.
     */
    public static boolean isNotEmpty(String value) {
        // Only null and "" count as empty; a string of spaces passes.
        return value != null && !value.isEmpty();
    }
}
