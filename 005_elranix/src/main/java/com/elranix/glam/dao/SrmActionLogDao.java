/*
 * Generic Dao data access for GlamSrmShNotificationLog entities, with nothing added.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.krest.dao.Dao;

public class SrmActionLogDao extends Dao<GlamSrmShNotificationLog> {

    public SrmActionLogDao() {
        super();
    }


}
