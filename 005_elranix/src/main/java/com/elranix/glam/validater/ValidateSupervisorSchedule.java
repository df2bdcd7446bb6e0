/*
 * Checks SupervisorSchedule input with one method per operation. validate needs objHolderId,
 * lockId and supervisorId. validateKeyholderRequest needs only lockId, and validateUpdate needs
 * only a non-zero requestId. validateDelete needs the same three ids as validate. Each failing
 * check appends its own error, and no method modifies the object.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.SupervisorSchedule;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidateSupervisorSchedule extends ValidateBase implements IValidator<SupervisorSchedule> {

	@Override
	public ValidationErrorList validate(SupervisorSchedule obj) 
	{
		// No check ends the method early, so an object missing all three ids comes back with three
		// errors.
		ValidationErrorList errors = new ValidationErrorList();
		// Only null or a zero-length id fails; a blank id such as " " is not trimmed and passes.
		if(obj.getObjHolderId() == null || obj.getObjHolderId().isEmpty()) 
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(SupervisorSchedule.class, "objHolderId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(1);
			errors.getValidationErrorList().add(err);
		}
		
		if(obj.getLockId() == null || obj.getLockId().isEmpty()) 
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(SupervisorSchedule.class, "lockId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(1);
			errors.getValidationErrorList().add(err);
		}
		
		if(obj.getSupervisorId() == null || obj.getSupervisorId().isEmpty()) {
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(SupervisorSchedule.class, "supervisorId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(1);
			errors.getValidationErrorList().add(err);
		}
					
		return errors;
	}

	/**
	 * Validates KeyHolder Request 
	 * 
	 * @param obj
	 * @return
	 */
	public ValidationErrorList validateKeyholderRequest(SupervisorSchedule obj)
	{
		ValidationErrorList errors = new ValidationErrorList();
		
		// Only the lock id is required for this request; the holder and supervisor ids may be
		// absent.
		if(obj.getLockId() == null || obj.getLockId().isEmpty()) 
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(SupervisorSchedule.class, "lockId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(1);
			errors.getValidationErrorList().add(err);
		}
		
		return errors;
	}
	
	/**
	 * Validates Keyholder Update
	 * 
	 * @param obj
	 * @return
	 */
	public ValidationErrorList validateUpdate(SupervisorSchedule obj)
	{
		// Only requestId is checked, so an update may leave every other field empty.
		ValidationErrorList errors = new ValidationErrorList();
		
		// A request id of zero is treated as unset; any other value passes, negative ones
		// included.
		if(obj.getRequestId() == 0)
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(SupervisorSchedule.class, "requestId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(1);
			errors.getValidationErrorList().add(err);
		}
		
		return errors;
	}

	public ValidationErrorList validateDelete(SupervisorSchedule obj)
	{
		ValidationErrorList errors = new ValidationErrorList();
		
		// Runs the same three null-or-empty tests as validate, in the same order, so a delete is
		// accepted exactly when validate would accept the same object.
		if(obj.getObjHolderId() == null || obj.getObjHolderId().isEmpty()) 
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(SupervisorSchedule.class, "userId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(1);
			errors.getValidationErrorList().add(err);
		}
		
		if(obj.getLockId() == null || obj.getLockId().isEmpty()) 
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(SupervisorSchedule.class, "lockId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(1);
			errors.getValidationErrorList().add(err);
		}
		
		if(obj.getSupervisorId() == null || obj.getSupervisorId().isEmpty()) 
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(SupervisorSchedule.class, "transId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(1);
			errors.getValidationErrorList().add(err);
		}
		
		return errors;
	}
}
