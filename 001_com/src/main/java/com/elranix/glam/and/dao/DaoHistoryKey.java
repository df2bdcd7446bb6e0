/*
 * Builds history snapshots of an access-object key by copying every field of a GlamAccessObjectKey
 * into a new GlamHisAccessObjectKey. The string constants name the action that a history row
 * records. deassigned reuses fromAccessObjectKey for the copy and is the one builder here that
 * also stamps the action.
 */
package com.elranix.glam.and.dao;

import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamHisAccessObjectKey;

public class DaoHistoryKey {

    public static final String ADDED = "ADDED";
    public static final String UPDATED = "UPDATED";
    public static final String DELETED = "DELETED";
    public static final String ASSIGNED = "ASSIGNED";
    public static final String DEASSIGNED = "DEASSIGNED";

    /**
     * Copies field by field, so a field added to the key must also be added here or history rows
     * will leave it unset. A null ao fails on the first getter. The action is not set here, so
     * callers pick one of the constants.
     */
    public GlamHisAccessObjectKey fromAccessObjectKey(GlamAccessObjectKey ao, String userId) {
        GlamHisAccessObjectKey history = new GlamHisAccessObjectKey();
        history.setAccessObjSerialNo(ao.getAccessObjSerialNo());
        history.setAccessObjectId(ao.getAccessObjectId());
        history.setIsDeleted(ao.getIsDeleted());
        history.setKeyApn(ao.getKeyApn());
        history.setKeyApnPassword(ao.getKeyApnPassword());
        history.setKeyApnUsername(ao.getKeyApnUsername());
        history.setKeyBoxNo(ao.getKeyBoxNo());
        history.setKeyChargerVersion(ao.getKeyChargerVersion());
        history.setKeyGsmImei(ao.getKeyGsmImei());
        history.setKeyHwVersion(ao.getKeyHwVersion());
        history.setKeyIsOwner(ao.getKeyIsOwner());
        history.setKeyLocation(ao.getKeyLocation());
        history.setKeyMode(ao.getKeyMode());
        history.setKeyServerAddress(ao.getKeyServerAddress());
        history.setKeyServerPort(ao.getKeyServerPort());
        history.setKeySimCardNo(ao.getKeySimCardNo());
        history.setKeySimPin(ao.getKeySimPin());
        history.setKeySimPuk(ao.getKeySimPuk());
        history.setKeySwVersion(ao.getKeySwVersion());
        history.setKeyTrackInterval(ao.getKeyTrackInterval());
        history.setKeyTracker(ao.getKeyTracker());
        history.setKeyTransactionDownloadStatus(ao.getKeyTransactionDownloadStatus());
        history.setUserId(ao.getUserId());
        history.setVersion(ao.getVersion());
        // The changer comes from the userId argument, not from the key itself, while lastChangedOn
        // is still taken from the key.
        history.setLastChangedBy(userId);
        history.setLastChangedOn(ao.getLastChangedOn());
        history.setKeyLogLogin(ao.isKeyLogLogin());
        history.setAoValidatedByA(ao.getAoValidatedByA());
        history.setAoValidatedByB(ao.getAoValidatedByB());
        history.setAoValidatedOnbyA(ao.getAoValidatedOnbyA());
        history.setAoValidatedOnbyB(ao.getAoValidatedOnbyB());
        history.setAoValidated(ao.getAoValidated());
        return history;
    }

    public GlamHisAccessObjectKey deassigned(GlamAccessObjectKey ao, String userId) {
        GlamHisAccessObjectKey history = fromAccessObjectKey(ao, userId);
        // The record is returned unsaved, so persisting it is up to the caller.
        history.setHisAction(DEASSIGNED);
        return history;
    }
}
