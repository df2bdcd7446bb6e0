/*
 * Adds to the session-holding command base the name of whoever made a change, kept as a protected
 * final value for subclasses to read.
 */
package com.elranix.glam.dbo;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;

public abstract class BaseCommandUser extends BaseCommand {
	
	private final static Logger logger = LogManager.getLogger(BaseCommandUser.class);

    protected final String lastChangedBy;

    public BaseCommandUser(Session session, String lastChangedBy) {
        super(session);
        this.lastChangedBy = lastChangedBy;
    }
}
