/*
 * Maps asset rules between the GlamSchemaAssetRule entity and the AssetRule DTO; fromDbo copies
 * ids, state and the deleted flag, while toDbo carries only the rule state.
 */
package com.elranix.sog.logic.converter;

import com.elranix.sog.logic.api.AssetRule;
import com.elranix.sog.logic.dbo.GlamSchemaAssetRule;

public class ConverterAssetRule {

    public static AssetRule fromDbo(GlamSchemaAssetRule dbo) {
        AssetRule api = new AssetRule();
        api.setAssetRuleId(dbo.getAssetRuleId());
        api.setRule(dbo.getRuleState());
        // The asset link is optional and leaves assetId unset when absent, but the operation is
        // read without a check, so it must be present.
        if (null != dbo.getAsset()) {
            api.setAssetId(dbo.getAsset().getAssetId());
        }
        api.setOperationId(dbo.getOperation().getOperationId());
        api.setDeleted(dbo.getIsDeleted());
        return api;
    }

    public static GlamSchemaAssetRule toDbo(AssetRule api) {
        GlamSchemaAssetRule dbo = new GlamSchemaAssetRule();
        dbo.setRuleState(api.getRule());
        return dbo;
    }

}
