/*
 * Maps keyholder groups between the API KeyholderGroup and the stored GlamKeyholderGroup. The
 * group id only travels outward. toDBOInstance and updateDBOIntance copy name and description but
 * never the id, and the update overwrites both fields even when the API values are null.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.KeyholderGroup;
import com.elranix.glam.dbo.GlamKeyholderGroup;

public class ConverterOHGroup extends ConverterBase<GlamKeyholderGroup, KeyholderGroup>{

    @Override
    public KeyholderGroup toAPIInstance(GlamKeyholderGroup dbo, KeyholderGroup base) {
        KeyholderGroup api = null;
        if(base == null) { api = new KeyholderGroup(); } 
        else { api = base; }
        api.setGroupId(dbo.getGroupId());
        api.setGroupName(dbo.getGroupName());
        api.setDescription(dbo.getGroupDescription());
        return api;
    }

    @Override
    public GlamKeyholderGroup toDBOInstance(KeyholderGroup api) {
        GlamKeyholderGroup dbo = new GlamKeyholderGroup();
        dbo.setGroupName(api.getGroupName());
        dbo.setGroupDescription(api.getDescription());
        return dbo;
    }

    @Override
    public void updateDBOIntance(KeyholderGroup api, GlamKeyholderGroup dbo) {
        dbo.setGroupName(api.getGroupName());
        dbo.setGroupDescription(api.getDescription());
    }    
}
