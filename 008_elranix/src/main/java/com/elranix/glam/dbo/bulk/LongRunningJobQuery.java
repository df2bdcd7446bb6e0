/*
 * Hibernate Criteria queries over GlamLongRunningJob, used to pick jobs that are still in CREATED
 * status.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.dbo.BaseQuery;
import com.elranix.sog.logic.api.job.LongRunningJob;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public class LongRunningJobQuery  extends BaseQuery {

    public LongRunningJobQuery(Session s) {
        super(s);
    }

    @Override
    protected Criteria buildCriteria() {
        return session.createCriteria(GlamLongRunningJob.class);
    }

    public List<GlamLongRunningJob> findNewJobs(int maxResults) {
        Criteria  criteria = buildCriteria();
               
        // Returns at most maxResults CREATED jobs in no set order; runAfter and priority play no
        // part in the filter or the order.
        return (criteria.add(Expression.eq("status", LongRunningJob.eStatus.CREATED)).
                    setMaxResults(maxResults).list());
    }
    
}
