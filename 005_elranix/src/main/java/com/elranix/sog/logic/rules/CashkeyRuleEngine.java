/*
 * Classifies assets by type against three configurable lists: non-clearing, ATM and drop-n-go
 * types. The handle methods walk asset lists and clear the clearing-device flag on each asset
 * whose type is in the non-clearing list, while the is methods answer membership questions for one
 * type or endpoint.
 */
package com.elranix.sog.logic.rules;

import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.api.SiteAccessPointRule;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;

import java.util.List;

public class CashkeyRuleEngine implements ICashMangementEngine
{
    List nonClearingDevices;
    List atmDevices;
    List dropNGoDevices;
    /**
     * Default pattern of one or more digits; setClearingDeviceRegex replaces it.
     */
    String clearingRegex="\\d{1,}";
            

    @Override
    public void setNonClearingDevices(List nonEndpoints)
    {
       nonClearingDevices = nonEndpoints;
    }    

    @Override
    public List getNonClearingDevices()
    {
       return nonClearingDevices;
    }    
    
    @Override
    public void handleSchemaAssets(List<SchemaAsset> assetList)
    {
        // A null list is ignored; a non-null one needs the non-clearing list to have been set
        // first, since it is read here without a null check. Assets whose type is not listed keep
        // their current flag.
        if(null != assetList)
        {
            for(SchemaAsset schemaAsset : assetList)
            {
                if(nonClearingDevices.contains(schemaAsset.getAssetType()))
                {
                    schemaAsset.setClearingDevice(false);
                }
            }
        }
    }    

    @Override
    public void handleSiteAssets(List<SiteAccessPointRule> assetList)
    {
        if(null != assetList)
        {
            for(SiteAccessPointRule siteAsset : assetList)
            {
                SchemaAsset schemaAsset = siteAsset.getAsset();
                // Site rules without an asset are skipped.
                if(null != schemaAsset && nonClearingDevices.contains(schemaAsset.getAssetType()))
                {
                    schemaAsset.setClearingDevice(false);
                }
            }
        }
    } 
        
    @Override
    public boolean isNonClearingDevice(SchemaAssetBase.eAssetType assetType)
    {
        // Returns false when no list has been set, rather than failing.
        if(nonClearingDevices != null && nonClearingDevices.contains(assetType))
        {
            return true;
        }
        return false;
    }    
    
    @Override
    public void setClearingDeviceRegex(String serial)
    {
        clearingRegex = serial;
    }  

    @Override
    public void setAtmDevices(List atmEndpoints)
    {
        atmDevices = atmEndpoints;
    }

    @Override
    public List getAtmDevices()
    {
        return atmDevices;
    }

    @Override
    public boolean isAtmDevice(SchemaAssetBase.eAssetType assetType)
    {
        if(atmDevices != null && atmDevices.contains(assetType))
        {
            return true;
        }
        return false;
    }    

    @Override
    public void setDropNGoDevices(List dngEndpoints)
    {
        dropNGoDevices = dngEndpoints;
    }

    @Override
    public List getDropNGoDevices()
    {
        return dropNGoDevices;
    }

    @Override
    public boolean isDropNGo(GlamSiteApAsset apEndpoint)
    {
        // True for any DROP_N_GO asset, and for a DROPSAFE only when the endpoint is not a
        // clearing device; for example, a DROPSAFE whose isClearingDevice() is true gives false.
        return (apEndpoint.getGlamSchemaAsset().getAssetType() == SchemaAssetBase.eAssetType.DROP_N_GO || 
                (apEndpoint.getGlamSchemaAsset().getAssetType() == SchemaAssetBase.eAssetType.DROPSAFE && !apEndpoint.isClearingDevice()) );
    }    
}
