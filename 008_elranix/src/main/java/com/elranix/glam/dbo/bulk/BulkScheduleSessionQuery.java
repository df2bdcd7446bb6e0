/*
 * Finds bulk schedule upload entities, either by content checksum and upload type or by id.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.dbo.BaseQuery;
import com.elranix.sog.logic.batch.BulkScheduleUpload;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public class BulkScheduleSessionQuery extends BaseQuery {
    public BulkScheduleSessionQuery(Session session) {
        super(session);
    }

    @Override
    protected Criteria buildCriteria() {
        return session.createCriteria(GlamBulkScheduleUpload.class);
    }

    /**
     * Both checksum and type must match, so the same checksum under another type counts as a
     * different upload. uniqueResult returns null when nothing matches.
     */
    public GlamBulkScheduleUpload findByChecksumAndType(String checksum, BulkScheduleUpload.eUploadType type) {
        return (GlamBulkScheduleUpload) buildCriteria()
                .add(Expression.eq("type", type))
                .add(Expression.eq("checksum", checksum))
                .uniqueResult();
    }

    /**
     * Returns null when no upload has this id.
     */
    public GlamBulkScheduleUpload findById(Integer id) {
        return (GlamBulkScheduleUpload) buildCriteria()
                .add(Expression.eq("id", id))
                .uniqueResult();
    }
}
