/*
 * Converts key assignments between the API form and the GlamKeyAssignment entity through static
 * methods that share no state. fromDbo always builds key and keyholder objects from the stored
 * ids, and adds the box number and names only when the entity returns its loaded key or user rows;
 * the requesting and handling users go through toSystemUser. toDbo copies back only ids and plain
 * values, so names in an API object never reach the entity, and the two methods are not exact
 * inverses.
 */
package com.elranix.sog.logic.converter;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.Keyholder;
import com.elranix.glam.dbo.BaseUserOnly;
import com.elranix.krest.base.SystemUser;
import com.elranix.sog.logic.api.GenericReason;
import com.elranix.sog.logic.api.KeyAssignment;
import com.elranix.sog.logic.dbo.GlamKeyAssignment;

/**
 * Maps key assignment requests between API and entity form. Key, keyholder and users are given by
 * id, with the names of whatever the entity could load.
 */
public class ConverterKeyAssignment {

    /**
     * Expects a non-null entity. Ids are copied before the related rows are checked, so a key
     * whose getKeyMinimal returns null still comes back with its key id and no box number.
     */
    public static KeyAssignment fromDbo(GlamKeyAssignment dbo) {
        KeyAssignment api = new KeyAssignment();
        api.setId(dbo.getGkaId());

        Key key = new Key();
        key.setKeyId(dbo.getGkaKeyId());
        if (dbo.getKeyMinimal() != null) {
            key.setKeyBoxNo(dbo.getKeyMinimal().getKeyBoxNo());
        }
        api.setKey(key);

        Keyholder keyholder = new Keyholder();
        keyholder.setUserId(dbo.getGkaKeyholderId());
        if (dbo.getKeyholderBase() != null) {
            keyholder.setFirstName(dbo.getKeyholderBase().getUsrFirstname());
            keyholder.setLastName(dbo.getKeyholderBase().getUsrLastname());
        }
        api.setKeyholder(keyholder);

        api.setState(dbo.getGkaState());
        api.setAction(dbo.getGkaAction());
        // A null user id gives a null user; an id whose user row is null gives a SystemUser
        // holding the id only.
        api.setRequestedBy(toSystemUser(dbo.getGkaRequestedBy(), dbo.getReqBy()));
        api.setRequestedOn(dbo.getGkaRequestedOn());
        api.setHandledBy(toSystemUser(dbo.getGkaHandledBy(), dbo.getHandBy()));
        api.setHandledOn(dbo.getGkaHandledOn());

        // The reason object exists only when a reason id is set, but the comment is copied either
        // way, so a comment can appear without a reason.
        if (dbo.getReasonId() != null) {
            GenericReason reason = new GenericReason();
            reason.setId(dbo.getReasonId());
            if (dbo.getReason() != null) {
                reason.setText(dbo.getReason().getReasonText());
                reason.setType(dbo.getReason().getReasonType());
            }
            api.setReason(reason);
        }
        api.setComment(dbo.getReasonComment());
        api.setLastChangedOn(dbo.getLastChangedOn());
        api.setAcknowledgedOn(dbo.getAcknowledgedOn());
        return api;
    }

    /**
     * A new entity holding the ids and values of the request; the id and change times are left to
     * the database.
     */
    public static GlamKeyAssignment toDbo(KeyAssignment api) {
        // Each nested object is null-checked, so a request without key, keyholder, users or reason
        // leaves those ids null instead of failing; names inside them are ignored.
        GlamKeyAssignment dbo = new GlamKeyAssignment();
        if (api.getKey() != null) {
            dbo.setGkaKeyId(api.getKey().getKeyId());
        }
        if (api.getKeyholder() != null) {
            dbo.setGkaKeyholderId(api.getKeyholder().getUserId());
        }
        dbo.setGkaState(api.getState());
        dbo.setGkaAction(api.getAction());
        if (api.getRequestedBy() != null) {
            dbo.setGkaRequestedBy(api.getRequestedBy().getUserId());
        }
        dbo.setGkaRequestedOn(api.getRequestedOn());
        if (api.getHandledBy() != null) {
            dbo.setGkaHandledBy(api.getHandledBy().getUserId());
        }
        dbo.setGkaHandledOn(api.getHandledOn());
        if (api.getReason() != null) {
            dbo.setReasonId(api.getReason().getId());
        }
        dbo.setReasonComment(api.getComment());
        return dbo;
    }

    private static SystemUser toSystemUser(String userId, BaseUserOnly user) {
        if (userId == null) {
            return null;
        }
        SystemUser api = new SystemUser();
        api.setUserId(userId);
        if (user != null) {
            api.setUserName(user.getUsrUsername());
            api.setFirstName(user.getUsrFirstname());
            api.setLastName(user.getUsrLastname());
        }
        return api;
    }
}
