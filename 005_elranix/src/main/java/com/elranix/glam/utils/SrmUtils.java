package com.elranix.glam.utils;

import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.sog.srm.SrmAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Calendar;

public class SrmUtils {

    /**
     * Stores the action as Java-serialized bytes, so SrmAction must be Serializable, or
     * writeObject throws and no log is returned.
     */
    public static GlamSrmShNotificationLog create(SrmAction action,
            GlamSrmStakeholder stakeholder) throws IOException {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream objOut = null;

        // The stream is not flushed or closed before the bytes are read; whatever
        // ObjectOutputStream has buffered at that point is what gets stored.
        objOut = new ObjectOutputStream(bout);
        objOut.writeObject(action);

        GlamSrmShNotificationLog log = new GlamSrmShNotificationLog();
        log.setShnlAction(bout.toByteArray());
        log.setShnlDateCreated(Calendar.getInstance().getTime());
        // The retry count is copied from the action at creation time.
        log.setShnlRetryCount(action.getRetryCount());
        log.setShnlShId(stakeholder);
        return log;
    }
}
