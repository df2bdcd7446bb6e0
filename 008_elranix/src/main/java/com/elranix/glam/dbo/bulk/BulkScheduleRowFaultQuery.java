/*
 * Counts and pages the row faults of bulk schedule uploads, with the query inner-joined to each
 * fault's row result through a sub-criteria. paginate runs the count projection first and then
 * reuses the same Criteria for the page of fault entities, so both queries carry the same joins.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.api.PaginationResult;
import com.elranix.glam.dbo.BaseQuery;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;

public class BulkScheduleRowFaultQuery extends BaseQuery {
    public BulkScheduleRowFaultQuery(Session session) {
        super(session);
    }

    @Override
    protected Criteria buildCriteria() {
        return session.createCriteria(GlamBulkScheduleUploadRowFault.class);
    }

    public PaginationResult<GlamBulkScheduleUploadRowFault> paginate(int offset, int limit) {
        PaginationResult<GlamBulkScheduleUploadRowFault> paginationResult = new PaginationResult<>();

        // Offset and limit are set after the count projection, so the count query does not carry
        // them. The count and the list share one Criteria.
        Criteria criteria = buildCriteria()
                .createCriteria("glamBulkScheduleUploadRowResult")
                .setProjection(Projections.count(Projections.id().toString()));


        Number count = (Number) criteria.uniqueResult();

        // A null count leaves setCount uncalled.
        if (count != null) {
            paginationResult.setCount(count.intValue());
        }

        // Dropping the projection and restoring ROOT_ENTITY turns the count query back into an
        // entity query. Without both, list would return the count or projected rows instead of
        // fault entities.
        criteria.setProjection(null);
        criteria.setResultTransformer(Criteria.ROOT_ENTITY);
        criteria.setFirstResult(offset);
        criteria.setMaxResults(limit);

        List listResult = criteria.list();
        paginationResult.setList(listResult);

        return paginationResult;
    }
}
