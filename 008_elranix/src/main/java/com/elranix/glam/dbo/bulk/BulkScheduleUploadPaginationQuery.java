/*
 * Pages the lightweight entity GlamBulkScheduleUploadMinimal, newest first, filtered by optional
 * upload type and status. PaginationFilter parses the request strings into enum values. paginate
 * counts the matching rows with a projection on one Criteria before reusing that Criteria for the
 * ordered page. buildCriteria targets the full upload entity, while paginate queries the minimal
 * one directly.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.api.PaginationResult;
import com.elranix.glam.dbo.BasePaginationQuery;
import com.elranix.glam.dbo.BaseQuery;
import com.elranix.sog.logic.batch.BulkScheduleUpload;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class BulkScheduleUploadPaginationQuery extends BasePaginationQuery {
    /**
     * A null field means no filter on that column. Non-empty text that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    public static final class PaginationFilter {
        private final BulkScheduleUpload.eUploadType type;
        private final BulkScheduleUpload.eStatus status;

        public PaginationFilter(String type, String status) {
            if (BaseQuery.isNotEmpty(type)) {
                this.type = BulkScheduleUpload.eUploadType.valueOf(type);
            } else {
                this.type = null;
            }

            if (BaseQuery.isNotEmpty(status)) {
                this.status = BulkScheduleUpload.eStatus.valueOf(status);
            } else {
                this.status = null;
            }

        }
    }

    private final PaginationFilter paginationFilter;

    public BulkScheduleUploadPaginationQuery(Session session, PaginationFilter paginationFilter) {
        super(session);
        this.paginationFilter = paginationFilter;
    }

    @Override
    protected Criteria buildCriteria() {
        return session.createCriteria(GlamBulkScheduleUpload.class);
    }

    public PaginationResult<GlamBulkScheduleUploadMinimal> paginate(int offset, int limit) {
        PaginationResult<GlamBulkScheduleUploadMinimal> paginationResult = new PaginationResult<>();

        // The descending createdOn order is attached at the start and stays on the Criteria when
        // it is reused for the page.
        Criteria criteria = session.createCriteria(GlamBulkScheduleUploadMinimal.class)
                .addOrder(Order.desc("createdOn"))
                .setProjection(Projections.count(Projections.id().toString()));


        // Filters are added after the projection but before either query runs, so the count and
        // the page see the same conditions.
        if (this.paginationFilter.status != null) {
            criteria.add(Expression.eq("this.status", paginationFilter.status));
        }

        if (this.paginationFilter.type != null) {
            criteria.add(Expression.eq("this.type", paginationFilter.type));
        }

        Number count = (Number) criteria.uniqueResult();

        if (count != null) {
            paginationResult.setCount(count.intValue());
        }

        // The projection is removed before offset and limit are applied. For example, offset 20
        // and limit 10 return the 21st to 30th newest matching uploads, while count keeps the full
        // total.
        criteria
                .setProjection(null)
                .setFirstResult(offset)
                .setMaxResults(limit);

        paginationResult.setList(criteria.list());

        return paginationResult;
    }

}
