package com.elranix.glam.exception;

import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.sog.logic.exception.GlamException;

/**
 * Carries an InvalidOperationError alongside a fixed "Invalid operation" message, so the detail
 * lives in the error object.
 */
public class InvalidOperationErrorException extends GlamException {
	private final InvalidOperationError error;
	
	public InvalidOperationErrorException(InvalidOperationError err) {
		super("Invalid operation");
		this.error = err;
	}
	
	public InvalidOperationError getError() {
		return this.error;
	}
}
