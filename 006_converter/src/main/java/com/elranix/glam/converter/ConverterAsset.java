/*
 * Maps asset rows between database and API form. Reading copies the scalar fields, splits the
 * stored point into longitude (X) and latitude (Y) as floats, and builds a new type object holding
 * only the type's id and name. Updating writes back only the fields the API object actually
 * supplies.
 */
package com.elranix.glam.converter;

import com.elranix.glam.asset.tracking.Asset;
import com.elranix.glam.asset.tracking.AssetType;
import com.elranix.glam.dbo.GlamAsset;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

public class ConverterAsset extends ConverterBase<GlamAsset, Asset> {

    @Override
    public Asset toAPIInstance(GlamAsset dbo, Asset base) {
        // A null base gets a new Asset, so callers can either fill an instance they already hold
        // or receive a fresh one.
        if (base == null) {
            base= new Asset();
        }
        
        base.setId(dbo.getId());
        base.setName(dbo.getName());
        base.setDescription(dbo.getDescription());
        // The stored state value is turned into the API enum through eAssetState.fromValue.
        base.setState(Asset.eAssetState.fromValue(dbo.getState()));
        
        // Coordinates are optional; when they are absent, longitude and latitude keep whatever the
        // base held.
        if (dbo.getCoordinates() != null) {
            base.setLongitude((float)dbo.getCoordinates().getX());
            base.setLatitude((float)dbo.getCoordinates().getY());
        }
        
        if (dbo.getAssetType() != null) {
            AssetType assetType = new AssetType();
            assetType.setId(dbo.getAssetType().getId());
            assetType.setName(dbo.getAssetType().getName());
            base.setType(assetType);
        }
        
        base.setDeleted(dbo.getIsDeleted());
        
        return base;
    }

    @Override
    public GlamAsset toDBOInstance(Asset api) {
        return null;
    }

    @Override
    public void updateDBOIntance(Asset api, GlamAsset dbo) {
        // A null API field means "leave unchanged", so a partial update touches only the values
        // that were sent.
        if (api.getName() != null) {
            dbo.setName(api.getName());
        }
        if (api.getDescription() != null) {
            dbo.setDescription(api.getDescription());
        }
        if (api.getType() != null) {
            // The type is stored only by its id; its name on the API side is not written.
            dbo.setTypeId(api.getType().getId());
        }
        
        if (api.getLongitude() != null && api.getLatitude() != null) {
            
            if (api.getLatitude() != null && api.getLongitude() != null) {
                // The point is written only when neither coordinate is NaN, e.g. latitude NaN with
                // longitude 12.5 keeps the stored point; the new point uses X=longitude,
                // Y=latitude, matching the read side.
                if (!Float.isNaN(api.getLatitude()) && !Float.isNaN(api.getLongitude())) {
                    Coordinate coor = new Coordinate(api.getLongitude(), api.getLatitude());
                    dbo.setCoordinates(new GeometryFactory().createPoint(coor));
                }
            }
        }
        
    }
    
}
