/*
 * Pages bulk schedule row results together with their fault and success details, filtered by
 * upload id, line number, row status and fault kind. PaginationFilter turns optional request
 * strings into typed values. paginate builds one Criteria with left-joined aliases, counts the
 * matching rows, then reuses the same Criteria for a page returned as alias-keyed maps. convert
 * folds each of those maps into an API row result with its fault and success attached.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.api.PaginationResult;
import com.elranix.glam.dbo.BasePaginationQuery;
import com.elranix.glam.dbo.BaseQuery;
import com.elranix.sog.logic.batch.BulkScheduleRowFault;
import com.elranix.sog.logic.batch.BulkScheduleRowResult;
import com.elranix.sog.logic.batch.BulkScheduleRowSuccess;
import com.elranix.sog.logic.batch.BulkScheduleUpload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;

public class BulkScheduleRowResultPaginationQuery extends BasePaginationQuery {
    /**
     * Holds the parsed filter values. A null field means paginate does not apply that filter.
     */
    public static final class PaginationFilter {
        private final Integer scheduleUploadId;
        private final Integer lineNumber;
        private final BulkScheduleRowResult.eRowStatus status;
        private final BulkScheduleUpload.eFault fault;

        /**
         * Text that BaseQuery.isNotEmpty rejects becomes null; other text is parsed. Non-numeric
         * ids or line numbers throw NumberFormatException, and unknown enum names throw
         * IllegalArgumentException. Example: scheduleUploadId "12" becomes Integer 12, and fault
         * "DEVICE_NOT_FOUND" becomes that eFault constant.
         */
        public PaginationFilter(String scheduleUploadId, String lineNumber, String status, String fault) {
            if (BaseQuery.isNotEmpty(scheduleUploadId)) {
                this.scheduleUploadId = Integer.parseInt(scheduleUploadId);
            } else {
                this.scheduleUploadId = null;
            }

            if (BaseQuery.isNotEmpty(lineNumber)) {
                this.lineNumber = Integer.parseInt(lineNumber);
            } else {
                this.lineNumber = null;
            }

            if (BaseQuery.isNotEmpty(status)) {
                this.status = BulkScheduleRowResult.eRowStatus.valueOf(status);
            } else {
                this.status = null;
            }

            if (BaseQuery.isNotEmpty(fault)) {
                this.fault = BulkScheduleUpload.eFault.valueOf(fault);
            } else {
                this.fault = null;
            }
        }
    }

    private final PaginationFilter paginationFilter;

    public BulkScheduleRowResultPaginationQuery(Session session, PaginationFilter paginationFilter) {
        super(session);
        this.paginationFilter = paginationFilter;
    }

    @Override
    protected Criteria buildCriteria() {
        return session.createCriteria(GlamBulkScheduleUploadRowResult.class);
    }

    /**
     * Each map comes from the ALIAS_TO_ENTITY_MAP transformer in paginate and is keyed by alias.
     * "this" is the root row result, while "fault" and "success" are the joined entities and are
     * null when the left join found none.
     */
    protected BulkScheduleRowResult convert(Map map) {
        GlamBulkScheduleUploadRowResult root = (GlamBulkScheduleUploadRowResult) map.get("this");
        BulkScheduleRowResult api = root.toApi();

        Object obj = map.get("fault");

        if (obj != null) {
            GlamBulkScheduleUploadRowFault glamBulkScheduleUploadRowFault = (GlamBulkScheduleUploadRowFault) obj;
            BulkScheduleRowFault apiFault = glamBulkScheduleUploadRowFault.toApi();

            api.setFault(apiFault);
        }

        obj = map.get("success");

        if (obj != null) {
            GlamBulkScheduleUploadRowSuccess glamBulkScheduleUploadRowSuccess = (GlamBulkScheduleUploadRowSuccess) obj;
            BulkScheduleRowSuccess apiSuccess = glamBulkScheduleUploadRowSuccess.toApi();

            api.setSuccess(apiSuccess);
        }

        return api;
    }

    public PaginationResult<BulkScheduleRowResult> paginate(int offset, int limit) {
        PaginationResult<BulkScheduleRowResult> paginationResult = new PaginationResult<>();

        Criteria criteria = buildCriteria();
        // Left joins keep row results that have no fault or no success. The aliases named here are
        // the keys that convert later reads. The success-side aliases reach the user, access
        // point, asset, and site transaction with its site.
        criteria.createAlias("this.rowFaults", "fault", CriteriaSpecification.LEFT_JOIN);
        criteria.createAlias("this.rowSuccesses", "success", CriteriaSpecification.LEFT_JOIN);
        criteria.createAlias("success.glamUser", "keyholder", CriteriaSpecification.LEFT_JOIN);
        criteria.createAlias("success.glamAccessPoint", "lock", CriteriaSpecification.LEFT_JOIN);
        criteria.createAlias("success.glamAsset", "glamAsset", CriteriaSpecification.LEFT_JOIN);
        criteria.createAlias("success.siteTransaction", "transaction", CriteriaSpecification.LEFT_JOIN);
        criteria.createAlias("transaction.glamSite", "point", CriteriaSpecification.LEFT_JOIN);

        if (this.paginationFilter.scheduleUploadId != null) {
            criteria.add(Expression.eq("this.bulkScheduleUploadId", paginationFilter.scheduleUploadId));
        }

        if (this.paginationFilter.status != null) {
            criteria.add(Expression.eq("this.status", paginationFilter.status));
        }

        if (this.paginationFilter.lineNumber != null) {
            criteria.add(Expression.eq("this.lineNumber", paginationFilter.lineNumber));
        }

        // A condition on the fault alias keeps only rows whose joined fault has this kind, so rows
        // without any fault drop out even though the join is a left join.
        if (this.paginationFilter.fault != null) {
            // fault entity alias
            criteria.add(Expression.eq("fault.fault", paginationFilter.fault));
        }

        // The count runs on the same Criteria, so it sees every join and filter added above.
        criteria.setProjection(Projections.count(Projections.id().toString()));
        Number count = (Number) criteria.uniqueResult();

        if (count != null) {
            paginationResult.setCount(count.intValue());
        }

        // Clearing the projection returns the Criteria to row queries. Offset and limit are set
        // only now, so the count covers all matches rather than one page.
        criteria
                .setProjection(null)
                .setFirstResult(offset)
                .setMaxResults(limit);

        // ALIAS_TO_ENTITY_MAP makes each result a map from alias to entity, which is the shape
        // convert expects.
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);

        List<BulkScheduleRowResult> items = new ArrayList<>();
        List list = criteria.list();
        Iterator it = list.iterator();

        if (it != null) {
            while (it.hasNext()) {
                Map map = (Map) it.next();
                BulkScheduleRowResult api = convert(map);
                items.add(api);
            }
        }

        paginationResult.setList(items);

        return paginationResult;
    }
}
