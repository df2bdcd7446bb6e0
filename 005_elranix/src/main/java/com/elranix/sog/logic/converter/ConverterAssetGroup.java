package com.elranix.sog.logic.converter;

import com.elranix.sog.logic.api.AssetGroupCreate;
import com.elranix.sog.logic.dbo.GlamSchemaAssetGroup;

/**
 * One-way mapper used when creating asset groups; it builds a new unsaved entity and sets no id.
 */
public class ConverterAssetGroup {

    /**
     * Converts a given AssetGroupCreate into the according GlamSchemaAssetGroup.
     * 
     * @param api {@link AssetGroupCreate}
     * @return valid GlamSchemaAssetGroup {@link GlamSchemaAssetGroup}
     */
    public static GlamSchemaAssetGroup toDbo(AssetGroupCreate api) {
        // Only name, abbreviation, enter/exit names and type are carried over; all other entity
        // fields keep their constructor defaults.
        GlamSchemaAssetGroup glamAssetGroup = new GlamSchemaAssetGroup();
        glamAssetGroup.setGroupName(api.getName());
        glamAssetGroup.setGroupAbbreviation(api.getAbbreviation());
        glamAssetGroup.setGroupEnterName(api.getEnterName());
        glamAssetGroup.setGroupExitName(api.getExitName());
        glamAssetGroup.setGroupType(api.getGroupType());
        return glamAssetGroup;
    }

}
