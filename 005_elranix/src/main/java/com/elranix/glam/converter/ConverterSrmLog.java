/*
 * Flattens a stored access point log entry into an SrmLog record. A missing key serial number
 * becomes 0, and the event type is the id of the log's notification, which therefore must be
 * non-null.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.srm.SrmLog;
import com.elranix.glam.dbo.GlamAccessPointLog;

/**
 * Converter for SRM Log
 */
public class ConverterSrmLog {

    public ConverterSrmLog() {
    }

    public SrmLog toSrm(GlamAccessPointLog log) {
        SrmLog srmLog = new SrmLog();
        srmLog.setKeyId(log.getAccessObjectId());
        srmLog.setKeySerialNo(log.getAccessObjectSerialNo() == null ? 0 : log.getAccessObjectSerialNo());
        srmLog.setKeyholderId(log.getKeyholderId());
        srmLog.setLockId(log.getAccessPointId());
        srmLog.setLockRfId(log.getLockRfId());
        srmLog.setEvtType(log.getLogNotificationId().getNotificationId());
        srmLog.setEvtTime(log.getKeyLogTime());
        return srmLog;
    }
 
}
