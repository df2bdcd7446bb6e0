/*
 * Passes the given session to BaseQuery and adds no members of its own.
 */
package com.elranix.glam.dbo;

import org.hibernate.Session;

public abstract class BasePaginationQuery extends BaseQuery {
    
    public BasePaginationQuery(Session session) {
        super(session);
    }
}
