/*
 * Extends the transaction-running base command with the name of the acting user, kept in a field
 * subclasses can read.
 */
package com.elranix.glam.dbo;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseCommandUser extends BaseCommand{

    private static final Logger logger = LoggerFactory.getLogger(BaseCommandUser.class);

    protected final String lastChangedBy;
    
    public BaseCommandUser(Session session, String lastChangedBy) {
        super(session);
        this.lastChangedBy = lastChangedBy;
    }
}
