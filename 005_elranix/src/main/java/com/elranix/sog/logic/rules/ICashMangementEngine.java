/*
 * Contract for the cash management engine: setters hold lists of asset types for non-clearing, ATM
 * and drop-n-go devices, and query methods test a type or endpoint against them. The lists are raw
 * List types, and membership is tested with asset type enum values.
 */
package com.elranix.sog.logic.rules;

import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.api.SiteAccessPointRule;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;

import java.util.List;

public interface ICashMangementEngine
{
    public void setNonClearingDevices(List nonEndpoints);
    public List getNonClearingDevices();

    public void setAtmDevices(List atmEndpoints);
    public List getAtmDevices();
    public boolean isAtmDevice(SchemaAssetBase.eAssetType assetType);

    public void setDropNGoDevices(List dngEndpoints);
    public List getDropNGoDevices();
    public boolean isDropNGo(GlamSiteApAsset apEndpoint);

    public void handleSchemaAssets(List<SchemaAsset> assetList);
    public void handleSiteAssets(List<SiteAccessPointRule> assetList);
    public boolean isNonClearingDevice(SchemaAssetBase.eAssetType assetType);
    public void setClearingDeviceRegex(String serial);
}
