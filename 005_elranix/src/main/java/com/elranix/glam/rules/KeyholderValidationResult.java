/*
 * Carries the outcome of one validation attempt from canValidate to validate: whether approvals
 * were written, whether the approval threshold was reached, and an optional error. The two flags
 * default to false and the error to null.
 */
package com.elranix.glam.rules;

import com.elranix.krest.manager.validator.ServiceError;

public class KeyholderValidationResult
{
	private boolean validated = false;
	private boolean changed = false;

	private ServiceError error;

	public KeyholderValidationResult(ServiceError error)
	{
		this.error = error;
		this.validated = false;
	}

	public KeyholderValidationResult()
	{
	}

	public boolean isValidated()
	{
		return this.validated;
	}

	public void setValidated(boolean validated)
	{
		this.validated = validated;
	}

	public ServiceError getError()
	{
		return error;
	}

	public void setError(ServiceError error)
	{
		this.error = error;
	}

	public boolean isChanged()
	{
		return changed;
	}

	public void setChanged(boolean changed)
	{
		this.changed = changed;
	}
}
