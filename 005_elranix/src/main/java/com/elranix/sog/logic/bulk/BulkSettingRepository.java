/*
 * Stores and reads the column settings for bulk schedule uploads, kept per upload type as one
 * system-wide row plus optional per-user rows. Each public method does its work in a single
 * DatabaseHandler.transactOnce call, with query and command objects bound to that session. create
 * writes the system setting and then the user's own row. getSettings merges the two, and a user
 * row replaces the system row of the same type. lastChangedBy is passed to every command and is
 * also the user id that getSettings reads.
 */
package com.elranix.sog.logic.bulk;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dbo.bulk.BulkScheduleSettingCommand;
import com.elranix.glam.dbo.bulk.BulkScheduleSettingQuery;
import com.elranix.glam.dbo.bulk.GlamBulkUploadScheduleSetting;
import com.elranix.sog.logic.batch.BulkScheduleUpload;
import com.elranix.sog.logic.batch.UploadSetting;
import com.elranix.sog.logic.exception.GlamException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class BulkSettingRepository {

    private final SessionFactory sessionFactory;
    private final String lastChangedBy;

    public BulkSettingRepository(SessionFactory sessionFactory, String lastChangedBy) {
        this.sessionFactory = sessionFactory;
        this.lastChangedBy = lastChangedBy;
    }

    /**
     * The system setting is always created or overwritten with the given columns, even when a user
     * id is supplied. The method returns the user's setting when userId is non-empty, and the
     * system's otherwise.
     */
    public UploadSetting create(final String columns, final BulkScheduleUpload.eUploadType type, final String userId) throws GlamException {
        return DatabaseHandler.create(this.sessionFactory).transactOnce(new DatabaseHandler.IDatabaseTransaction<UploadSetting>() {

            @Override
            public UploadSetting execute(Session s, Transaction t) throws GlamException {
                BulkScheduleSettingQuery query = new BulkScheduleSettingQuery(s);
                BulkScheduleSettingCommand command = new BulkScheduleSettingCommand(s, lastChangedBy);

                GlamBulkUploadScheduleSetting systemSetting = query.findSystemSetting(type);
                UploadSetting api = null;
                if (systemSetting == null)
                    api = command.createSystemSetting(columns, type);
                else
                    api = command.updateColumns(systemSetting, columns);

                // A null or empty userId skips the per-user write.
                if (StringUtils.isNotEmpty(userId)) {
                    GlamBulkUploadScheduleSetting userSetting = query.findUserSetting(type, userId);
                    if (userSetting == null)
                        api = command.createUserSetting(columns, type, userId);
                    else
                        api = command.updateColumns(userSetting, columns);
                }

                return api;
            }

        });
    }

    @SuppressWarnings("unchecked")
    public List<UploadSetting> getSettings() throws GlamException {

        return DatabaseHandler.create(this.sessionFactory).transactOnce(new DatabaseHandler.IDatabaseTransaction<List<UploadSetting>>() {

            @Override
            public List<UploadSetting> execute(Session s, Transaction t) throws GlamException {
                BulkScheduleSettingQuery query = new BulkScheduleSettingQuery(s);
                List<GlamBulkUploadScheduleSetting> systemSettings = query.findSystemSettings();
                List<GlamBulkUploadScheduleSetting> userSettings = query.findUserSettings(lastChangedBy);
                List<UploadSetting> settings = new ArrayList<UploadSetting>();
                // The result has one entry per system setting, in the order the query returns
                // them. A user setting whose type has no system setting is left out. For example,
                // system rows for types A and B plus a user row for B give [system A, user B].
                for (GlamBulkUploadScheduleSetting systemSetting : systemSettings) {
                    boolean foundUserSetting = false;
                    for (GlamBulkUploadScheduleSetting userSetting : userSettings) {
                        if (systemSetting.getUploadType() == userSetting.getUploadType()) {
                            foundUserSetting = true;
                            settings.add(userSetting.toApi());
                            // Only the first user row with a matching type is used.
                            break;
                        }
                    }
                    if (!foundUserSetting)
                        settings.add(systemSetting.toApi());
                }
                return settings;
            }

        });
    }

}
