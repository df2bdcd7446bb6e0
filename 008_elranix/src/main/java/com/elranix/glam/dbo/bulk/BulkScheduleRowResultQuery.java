/*
 * Looks up the row result entity for one line of one bulk schedule upload.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.dbo.BaseQuery;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public class BulkScheduleRowResultQuery extends BaseQuery {
    public BulkScheduleRowResultQuery(Session session) {
        super(session);
    }

    @Override
    protected Criteria buildCriteria() {
        return session.createCriteria(GlamBulkScheduleUploadRowResult.class);
    }

    /**
     * Matches on both upload id and line number. uniqueResult yields null when no row matches and
     * throws NonUniqueResultException when several do, so at most one row per pair is expected.
     */
    public GlamBulkScheduleUploadRowResult findByUploadAndLineNumber(int uploadId, int lineNumber) {
        return (GlamBulkScheduleUploadRowResult) buildCriteria()
                .add(Expression.eq("bulkScheduleUploadId", uploadId))
                .add(Expression.eq("lineNumber", lineNumber))
                .uniqueResult();
    }
}
