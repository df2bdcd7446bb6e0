/*
 * Reads bulk upload column settings. A system setting has a null userId and a user setting carries
 * the user's id, and each kind can be narrowed to one upload type.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.dbo.BaseQuery;
import com.elranix.sog.logic.batch.BulkScheduleUpload;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public class BulkScheduleSettingQuery extends BaseQuery {
    public BulkScheduleSettingQuery(Session session) {
        super(session);
    }

    @Override
    protected Criteria buildCriteria() {
        return session.createCriteria(GlamBulkUploadScheduleSetting.class);
    }

    /**
     * Shared start for the single-type lookups. Each call builds a fresh Criteria, so conditions
     * never carry over between lookups.
     */
    private Criteria criteriaUploadType(BulkScheduleUpload.eUploadType uploadType) {
        Criteria criteria = buildCriteria();
        return criteria.add(Expression.eq("uploadType", uploadType));
    }

    /**
     * uniqueResult gives null when no system setting exists for the type and throws when more than
     * one does.
     */
    public GlamBulkUploadScheduleSetting findSystemSetting(BulkScheduleUpload.eUploadType uploadType) {
        Criteria criteria = criteriaUploadType(uploadType);
        criteria.add(Expression.isNull("userId"));
        return (GlamBulkUploadScheduleSetting) criteria.uniqueResult();
    }

    /**
     * Lists the system settings for every upload type.
     */
    public List<GlamBulkUploadScheduleSetting> findSystemSettings() {
        Criteria criteria = buildCriteria();
        criteria.add(Expression.isNull("userId"));
        return criteria.list();
    }

    /**
     * Finds one user's setting for one type, with the same null and duplicate behaviour as
     * findSystemSetting.
     */
    public GlamBulkUploadScheduleSetting findUserSetting(BulkScheduleUpload.eUploadType uploadType, String userId) {
        Criteria criteria = criteriaUploadType(uploadType);
        criteria.add(Expression.eq("userId", userId));
        return (GlamBulkUploadScheduleSetting) criteria.uniqueResult();
    }

    /**
     * Lists all of one user's settings across upload types.
     */
    public List<GlamBulkUploadScheduleSetting> findUserSettings(String userId) {
        Criteria criteria = buildCriteria();
        criteria.add(Expression.eq("userId", userId));
        return criteria.list();
    }
}
