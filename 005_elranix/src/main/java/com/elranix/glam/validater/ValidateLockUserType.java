/*
 * Checks a UserLockType and normalises it in place. The trimmed name must pass the inherited
 * fieldInLimit check for 1 to 128 characters; a non-empty description is trimmed and checked
 * against 0 to 256. Valid values are written back trimmed, and each failing field adds one
 * ValidationError to the returned list.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.UserLockType;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

import org.apache.commons.lang3.StringUtils;

/**
 * Validator of {@link UserLockType} API object
 */
public class ValidateLockUserType extends ValidateBase implements IValidator<UserLockType> {


    /** key id to be invalid */
    private static final int INVALID_KEY_SERIAL = -1;

    private static final int MAX_NAME_LENGTH = 128;
    
    private static final int MAX_DESCRIPTION_LENGTH = 256;


    public ValidateLockUserType() {
    }
    
    
    @Override
    public ValidationErrorList validate(final UserLockType obj) {
        ValidationErrorList errors = new ValidationErrorList();

        // A null name stays null and is still passed to the length check.
        String name = obj.getName() == null ? null : obj.getName().trim();
        
        if (fieldInLimit(name, 1, MAX_NAME_LENGTH)) {
        	// Writes the trimmed value back, so the caller's object changes.
        	obj.setName(name);
        	
        } else {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(UserLockType.class, "name"));
            // The error carries the field's limits so a client can tell why it failed.
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_NAME_LENGTH);

            errors.getValidationErrorList().add(err);
        }
        
        // A null or empty description skips the check entirely; a whitespace-only one trims to an
        // empty string before the 0-to-256 check.
        if (StringUtils.isNotEmpty(obj.getDescription())) {
            String description = obj.getDescription().trim();

        	if (fieldInLimit(description, 0, MAX_DESCRIPTION_LENGTH)) {
        		obj.setDescription(description);
        		
        	} else {
        		ValidationError err = new ValidationError();
        		err.setFieldName(getFieldName(UserLockType.class, "description"));
        		// Description is optional, so its error is marked not required with a minimum
        		// length of 0.
        		err.setIsRequired(false);
        		err.setMinLength(0);
        		err.setMaxLength(MAX_DESCRIPTION_LENGTH);
        		
        		errors.getValidationErrorList().add(err);
        	}
        }
        
        return errors;
    }
}
