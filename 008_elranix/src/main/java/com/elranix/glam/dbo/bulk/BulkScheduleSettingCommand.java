/*
 * Creates and updates bulk upload column settings, both system-wide and per user. Each change is
 * stamped with the id given at construction, and each method returns the API view of the saved
 * entity.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.dbo.BaseCommandUser;
import com.elranix.sog.logic.batch.BulkScheduleUpload;
import com.elranix.sog.logic.batch.UploadSetting;

import org.hibernate.Session;

public class BulkScheduleSettingCommand extends BaseCommandUser {
    public BulkScheduleSettingCommand(Session session, String lastChangedById) {
        super(session, lastChangedById);
    }

    /**
     * createSystemSettings builds the setting without a user id; lastChangedBy comes from
     * BaseCommandUser.
     */
    public UploadSetting createSystemSetting(String columns, BulkScheduleUpload.eUploadType type) {
        GlamBulkUploadScheduleSetting glamBulkUploadScheduleSetting = GlamBulkUploadScheduleSetting.createSystemSettings(columns, type, lastChangedBy);
        session.save(glamBulkUploadScheduleSetting);

        return glamBulkUploadScheduleSetting.toApi();
    }

    /**
     * Changes the columns on an entity the caller already holds and then calls update. No lookup
     * happens here.
     */
    public UploadSetting updateColumns(GlamBulkUploadScheduleSetting glamBulkUploadScheduleSetting, String columns) {
        glamBulkUploadScheduleSetting.updateColumn(columns, lastChangedBy);

        session.update(glamBulkUploadScheduleSetting);

        return glamBulkUploadScheduleSetting.toApi();
    }

    /**
     * userId names the owner of the setting and is separate from lastChangedBy, so one user can
     * create a setting for another.
     */
    public UploadSetting createUserSetting(String columns, BulkScheduleUpload.eUploadType type, String userId) {
        GlamBulkUploadScheduleSetting glamBulkUploadScheduleSetting = GlamBulkUploadScheduleSetting.createUserSettings(columns, type, userId, lastChangedBy);
        session.save(glamBulkUploadScheduleSetting);

        return glamBulkUploadScheduleSetting.toApi();
    }
}
