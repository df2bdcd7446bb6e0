/*
 * Base for session-bound commands, each naming the job type it handles through getJobType.
 */
package com.elranix.glam.dbo.job;

import com.elranix.glam.dbo.BaseCommand;

import org.hibernate.Session;

public abstract class   LongRunningJobBase extends BaseCommand {

    public LongRunningJobBase(Session session) {
        super(session);
    }
    
    public abstract  String getJobType();
    
}
