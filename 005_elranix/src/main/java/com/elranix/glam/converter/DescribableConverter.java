/*
 * Copies the shared id, name and description fields between any describable API object and any
 * describable entity.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Describable;
import com.elranix.glam.dbo.IDescribableEntity;

public class DescribableConverter {
	
	/**
	 * Overwrites all three fields on api and returns that same object, so the call can be nested
	 * in another expression.
	 */
	public static Describable updateDescribableApi(Describable api, IDescribableEntity entity){
		api.setId(entity.getPrimaryKey());
		api.setName(entity.getName());
		api.setDescription(entity.getDescription());
		return api;
	}
	
	/**
	 * Mirror of updateDescribableApi: the entity's primary key is replaced by the API id, and the
	 * same entity is returned.
	 */
	public static IDescribableEntity updateDescribableEntity(IDescribableEntity entity, Describable api){
		entity.setPrimaryKey(api.getId());
		entity.setName(api.getName());
		entity.setDescription(api.getDescription());
		return entity;
	}

}
