package com.elranix.glam.exception;

import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.sog.logic.exception.GlamException;

public class EntityNotFoundException extends GlamException {
	private final EntityNotFoundError error;
	
	public EntityNotFoundException(EntityNotFoundError err) {
		super("Entity not found");
		this.error = err;
	}
	
	public EntityNotFoundError getError() {
		return this.error;
	}
	
	/**
	 * Wraps a field name and value into an EntityNotFoundError so callers can report which lookup
	 * missed, e.g. build("siteId", "S1").
	 */
	public static EntityNotFoundException build(final String key, final String value) {
        EntityNotFoundError error = new EntityNotFoundError();
        error.setFieldName(key);
        error.setFieldValue(value);
        
        return new EntityNotFoundException(error);        
    }
	
	/**
	 * Convenience overload: the int is turned into its decimal string, so build("id", 42) records
	 * the value "42".
	 */
	public static EntityNotFoundException build(final String key, final int value) {
		return EntityNotFoundException.build(key, Integer.toString(value));
	}
}
