/*
 * Converts schema assets between the persistence object GlamSchemaAsset and the API types
 * SchemaAsset and SchemaAssetBase. fromDbo reads every mapped field and fills a null asset type or
 * clearing flag with a default. toDbo builds a new record, using defaults for missing entry and
 * asset types. updateDbo patches an existing record.
 */
package com.elranix.sog.logic.converter;

import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;

public class ConverterSchemaAsset {

	
	public static SchemaAsset fromDbo(GlamSchemaAsset dbo)
	{
		SchemaAsset dso = new SchemaAsset();
		dso.setAssetId(dbo.getAssetId());
		dso.setName(dbo.getSchasName());
		dso.setDescription(dbo.getSchasDescription());
		dso.setWidth(dbo.getSchasWidth());
		dso.setHeight(dbo.getSchasHeight());
		dso.setX(dbo.getSchasX());
		dso.setY(dbo.getSchasY());
		dso.setType(dbo.getSchasType());
		dso.setDeleted(dbo.getIsDeleted());
		// The asset's schema must be loaded and non-null here, since its id is read through it.
		dso.setSchemaId(dbo.getSchema().getSchemaId());
		dso.setEntryType(dbo.getAssetEntryType());
		// A stored asset with no asset type is reported as ATM.
		if(dbo.getAssetType() == null) {
			dso.setAssetType(SchemaAssetBase.eAssetType.ATM);
		} else {
			dso.setAssetType(dbo.getAssetType());
		}
		//To handle any Schema Asset that may have a null value
		if(dbo.getIsClearingDevice() == null){
			dso.setClearingDevice(false);}else{dso.setClearingDevice(dbo.getIsClearingDevice());
		}
		return dso;
	}
	
	public static GlamSchemaAsset toDbo(SchemaAssetBase apiObject)
	{
		GlamSchemaAsset dbo = new GlamSchemaAsset();
		dbo.setSchasName(apiObject.getName());
		dbo.setSchasDescription(apiObject.getDescription());
		dbo.setSchasWidth(apiObject.getWidth());
		dbo.setSchasHeight(apiObject.getHeight());
		dbo.setSchasX(apiObject.getX());
		dbo.setSchasY(apiObject.getY());
		dbo.setSchasType(apiObject.getType());
		// A new record with no entry type gets MULTIPLE, and one with no asset type gets ATM. The
		// schema link, deletion flag and clearing flag are not set here.
		if(apiObject.getEntryType() != null) {
			dbo.setAssetEntryType(apiObject.getEntryType());
		} else {
			dbo.setAssetEntryType(ICommonEnums.eEntryType.MULTIPLE);
		}
		if(apiObject.getAssetType() == null) {
			dbo.setAssetType(SchemaAssetBase.eAssetType.ATM);
		} else {
			dbo.setAssetType(apiObject.getAssetType());
		}

		return dbo;
	}
	
	public static void updateDbo(GlamSchemaAsset modifyToUpdate, SchemaAssetBase apiObject)
	{
		modifyToUpdate.setSchasName(apiObject.getName());
		modifyToUpdate.setSchasDescription(apiObject.getDescription());
		modifyToUpdate.setSchasWidth(apiObject.getWidth());
		modifyToUpdate.setSchasHeight(apiObject.getHeight());
		modifyToUpdate.setSchasX(apiObject.getX());
		modifyToUpdate.setSchasY(apiObject.getY());
		// Unlike toDbo, a null entry or asset type leaves the stored value unchanged rather than
		// resetting it to a default.
		if(apiObject.getEntryType() != null) {
			modifyToUpdate.setAssetEntryType(apiObject.getEntryType());
		}
		if(apiObject.getAssetType() != null) {
			modifyToUpdate.setAssetType(apiObject.getAssetType());
		}

	}
}
