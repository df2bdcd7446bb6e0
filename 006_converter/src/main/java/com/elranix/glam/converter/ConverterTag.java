/*
 * Maps tags between entity and API form: id, name, description and colour. Reading substitutes
 * DEFAULT_COLOUR when no colour is stored. Writing copies name, description and colour but never
 * the id, so a new entity's id is assigned elsewhere and an update keeps the existing id.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Tag;
import com.elranix.glam.dbo.GlamTag;

public class ConverterTag extends ConverterBase<GlamTag, Tag>{

    /**
     * Colour reported for tags stored without one.
     */
    private static final int DEFAULT_COLOUR = 0xFF0000;
    
    @Override
    public Tag toAPIInstance(GlamTag dbo, Tag base) {
        
        Tag api = null;
        // A supplied base is filled in place; otherwise a new Tag is returned.
        if (base == null) {
            api = new Tag();
        } else {
            api = base;
        }
        
        api.setTagId(dbo.getTagId());
        api.setTagName(dbo.getTagName());
        api.setTagDescription(dbo.getTagDescription());
        
        if (dbo.getTagColour() == null) {
            api.setTagColour(DEFAULT_COLOUR);
        } else {
            api.setTagColour(dbo.getTagColour());
        }
        
        return api;
    }

    @Override
    public GlamTag toDBOInstance(Tag api) {
        
        GlamTag dbo = new GlamTag();
        dbo.setTagName(api.getTagName());
        dbo.setTagDescription(api.getTagDescription());
        dbo.setTagColour(api.getTagColour());
        
        return dbo;
    }

    @Override
    public void updateDBOIntance(Tag api, GlamTag dbo) {
        dbo.setTagName(api.getTagName());
        dbo.setTagDescription(api.getTagDescription());
        dbo.setTagColour(api.getTagColour());
    }
    
    
    
}
