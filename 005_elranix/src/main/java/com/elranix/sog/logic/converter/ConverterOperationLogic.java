/*
 * Maps operations between GlamSchemaOperationLogic entities and Operation DTOs; toDbo carries only
 * the operation type.
 */
package com.elranix.sog.logic.converter;

import com.elranix.sog.logic.api.Operation;
import com.elranix.sog.logic.dbo.GlamSchemaOperationLogic;

public class ConverterOperationLogic {

    public static Operation fromDbo(GlamSchemaOperationLogic dbo) {
        Operation api = new Operation();
        api.setOperationId(dbo.getOperationId());
        api.setOperation(dbo.getOperationType());
        api.setDeleted(dbo.getIsDeleted());
        // The asset link is optional: without it, assetId and assetName stay unset; with it, the
        // name comes from the asset's schasName.
        if (null != dbo.getAsset()) {
            api.setAssetId(dbo.getAsset().getAssetId());
            api.setAssetName(dbo.getAsset().getSchasName());
        }
        return api;
    }

    public static GlamSchemaOperationLogic toDbo(Operation api) {
        GlamSchemaOperationLogic dbo = new GlamSchemaOperationLogic();
        dbo.setOperationType(api.getOperation());
        return dbo;
    }

}
