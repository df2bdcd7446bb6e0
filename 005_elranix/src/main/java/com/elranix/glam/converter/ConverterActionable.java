/*
 * Converts action log entries in both directions under the ConverterBase contract. toDBOInstance
 * creates the row with its action id and then delegates every other column to updateDBOIntance, so
 * both paths copy the same fields. toAPIInstance fills a passed base object or a new one. It turns
 * each tag collection into API tags through toTags and ConverterTag.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.api.Tag;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Maps action log entries between API and database forms. Going to the API the tags of the lock,
 * key and keyholder come along when they are loaded; going to the database only the entry's own
 * columns are set.
 */
public class ConverterActionable extends ConverterBase<GlamActionable, ActionableLog> {

    /**
     * The action id is set only here, and updateDBOIntance leaves it alone, so updating an
     * existing row never changes its identity.
     */
    @Override
    public GlamActionable toDBOInstance(ActionableLog api) {
        GlamActionable dbo = new GlamActionable();
        dbo.setActionId(api.getActionId());
        updateDBOIntance(api, dbo);
        return dbo;
    }

    /**
     * dbo must not be null, as it is read without a check. A non-null base is filled in place and
     * returned, so the caller gets the same object back.
     */
    @Override
    public ActionableLog toAPIInstance(GlamActionable dbo, ActionableLog base) {
        ActionableLog api = base == null ? new ActionableLog() : base;

        api.setActionId(dbo.getActionId());
        api.setActionType(dbo.getActionType());
        api.setActionState(dbo.getActionState());
        api.setAccessObjectId(dbo.getAccessObjectId());
        api.setAccessPointId(dbo.getAccessPointId());
        api.setUsrId(dbo.getUsrId());
        api.setStakeholderId(dbo.getStakeholderId());
        api.setTransactionId(dbo.getTransactionId());
        api.setNodeId(dbo.getNodeId());
        api.setDeviceId(dbo.getDeviceId());
        api.setAssetId(dbo.getAssetId());
        api.setClearable(dbo.isClearable());
        api.setTimeActionLogged(dbo.getTimeActionLogged());
        api.setChangedBy(dbo.getChangedBy());
        api.setChangedOn(dbo.getChangedOn());

        // apTags, aoTags and ohTags each convert on their own, so one can be a list while another
        // is null.
        api.setApTags(toTags(dbo.getApTags()));
        api.setAoTags(toTags(dbo.getAoTags()));
        api.setOhTags(toTags(dbo.getOhTags()));

        return api;
    }

    /**
     * Null when the tags are not loaded.
     */
    private static List<Tag> toTags(Collection<GlamTag> glamTags) {
        if (glamTags == null) {
            return null;
        }
        // One converter serves the whole loop. An empty collection gives an empty list, not null,
        // so "not loaded" and "none" keep distinct results.
        ConverterTag converter = new ConverterTag();
        List<Tag> tags = new ArrayList<Tag>();
        for (GlamTag glamTag : glamTags) {
            tags.add(converter.toAPIInstance(glamTag));
        }
        return tags;
    }

    /**
     * Every column is overwritten, null included, so a partly filled ActionableLog clears the
     * columns it leaves out.
     */
    @Override
    public void updateDBOIntance(ActionableLog api, GlamActionable dbo) {
        dbo.setActionType(api.getActionType());
        dbo.setActionState(api.getActionState());
        dbo.setAccessObjectId(api.getAccessObjectId());
        dbo.setAccessPointId(api.getAccessPointId());
        dbo.setUsrId(api.getUsrId());
        dbo.setStakeholderId(api.getStakeholderId());
        dbo.setTransactionId(api.getTransactionId());
        dbo.setNodeId(api.getNodeId());
        dbo.setDeviceId(api.getDeviceId());
        dbo.setAssetId(api.getAssetId());
        // A null clearable flag is stored as not clearable.
        dbo.setClearable(api.getClearable() != null && api.getClearable());
        dbo.setTimeActionLogged(api.getTimeActionLogged());
        dbo.setChangedBy(api.getChangedBy());
        dbo.setChangedOn(api.getChangedOn());
    }
}
