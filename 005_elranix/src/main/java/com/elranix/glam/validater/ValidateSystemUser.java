/*
 * Checks a SystemUser's user name, password, first name and last name, trimming each one and
 * writing the trimmed value back onto the object when reqFieldInLimit accepts it. A field that
 * fails adds one error giving its field name, required flag and length bounds. All four checks run
 * whatever earlier ones found, so the returned list can hold zero to four errors, and an empty
 * list means the object passed. validateUpdate is a separate check that looks only at the user id.
 */
package com.elranix.glam.validater;

import com.elranix.krest.base.SystemUser;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

/**
 * Validate system user
 *
 */
public class ValidateSystemUser extends ValidateBase implements IValidator<SystemUser> {
    
    /**
     * Upper length bound for the user name, password and first name checks, and the max length
     * reported in their errors.
     */
    private static final int MAX_FIRSTNAME_LENGTH = 64;
    /**
     * Upper length bound for the last name in validate, also reported as the max length for the
     * user id error in validateUpdate.
     */
    private static final int MAX_LASTNAME_LENGTH = 128;
    
    @Override
    public ValidationErrorList validate(SystemUser obj) {
        
        
        ValidationErrorList valid = new ValidationErrorList();
        // Trimming first means surrounding spaces don't count toward the length, e.g. "  bob " is
        // checked as "bob", 3 characters; a null value stays null and is passed to the check
        // unchanged.
        String username = (obj.getUserName() == null) ? null : obj.getUserName().trim();
        if(reqFieldInLimit(username, 1, MAX_FIRSTNAME_LENGTH)) {
            // The object is changed only when the check passes, so a rejected field keeps the
            // value it arrived with.
            obj.setUserName(username);
        } else {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SystemUser.class, "userName"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_FIRSTNAME_LENGTH);
            valid.getValidationErrorList().add(err);
        }
        
        String password = (obj.getPassword() == null) ? null : obj.getPassword().trim();
        if(reqFieldInLimit(password, 1, MAX_FIRSTNAME_LENGTH)) {
            obj.setPassword(password);
        } else {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SystemUser.class, "password"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_FIRSTNAME_LENGTH);
            valid.getValidationErrorList().add(err);
        }
        
        String userFirstName = (obj.getFirstName() == null) ? null : obj.getFirstName().trim();
        if(reqFieldInLimit(userFirstName, 1, MAX_FIRSTNAME_LENGTH)) {
            obj.setFirstName(userFirstName);
        } else {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SystemUser.class, "userFirstName"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_FIRSTNAME_LENGTH);
            valid.getValidationErrorList().add(err);
        }
        
        String userLastName = (obj.getLastName() == null) ? null : obj.getLastName().trim();
        if(reqFieldInLimit(userLastName, 1, MAX_LASTNAME_LENGTH)) {
            obj.setLastName(userLastName);
        } else {
            ValidationError err = new ValidationError();
            err.setFieldRequiredName(getFieldName(SystemUser.class, "userLastName"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_LASTNAME_LENGTH);
            valid.getValidationErrorList().add(err);
        }
        

        // No check returns early, so every failing field is reported in one pass.
        return valid;
    }
    
    public ValidationErrorList validateUpdate(SystemUser obj) {
        
        
        ValidationErrorList valid = new ValidationErrorList();
        
        // Only null and empty are tested here with no trim, so an id made of spaces passes; the
        // min and max set on the error are reported but no length check is made.
        if(obj.getUserId() == null || obj.getUserId().isEmpty()) {
            ValidationError err = new ValidationError();
            err.setFieldRequiredName(getFieldName(SystemUser.class, "userId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_LASTNAME_LENGTH);
            valid.getValidationErrorList().add(err);
        }
        
        
        
        return valid;
    }
}
