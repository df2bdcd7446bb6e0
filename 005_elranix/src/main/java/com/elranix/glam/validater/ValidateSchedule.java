/*
 * Checks that a Schedule carries the identifiers it needs, and gathers every failure into one
 * ValidationErrorList instead of stopping at the first. validate looks at objHolderId and lockId,
 * and validateDelete also looks at transId. Neither method changes the Schedule.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.Schedule;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidateSchedule extends ValidateBase implements IValidator<Schedule> 
{
	@Override
	public ValidationErrorList validate(Schedule obj) 
	{
		ValidationErrorList errors = new ValidationErrorList();
		// The test uses isEmpty, not a trimmed check, so only null or a zero-length string fails;
		// an id of " " has length 1 and passes. Calling getObjHolderId on a null obj throws
		// NullPointerException, so obj must be non-null.
		if(obj.getObjHolderId() == null || obj.getObjHolderId().isEmpty()) 
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Schedule.class, "objHolderId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(1);
			errors.getValidationErrorList().add(err);
		}			
		if(obj.getLockId() == null || obj.getLockId().isEmpty()) {
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Schedule.class, "lockId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(1);
			errors.getValidationErrorList().add(err);
		}
		return errors;
	}

	/**
	 * The three checks run independently, so a Schedule missing all three ids comes back with
	 * three errors in the list.
	 */
	public ValidationErrorList validateDelete(Schedule obj)
	{
		ValidationErrorList errors = new ValidationErrorList();
		if(obj.getObjHolderId() == null || obj.getObjHolderId().isEmpty()) 
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Schedule.class, "userId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(1);
			errors.getValidationErrorList().add(err);
		}
		
		if(obj.getLockId() == null || obj.getLockId().isEmpty()) 
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Schedule.class, "lockId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(1);
			errors.getValidationErrorList().add(err);
		}
		
		if(obj.getTransId() == null || obj.getTransId().isEmpty()) 
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Schedule.class, "transId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(1);
			errors.getValidationErrorList().add(err);
		}
		return errors;
	}
}
