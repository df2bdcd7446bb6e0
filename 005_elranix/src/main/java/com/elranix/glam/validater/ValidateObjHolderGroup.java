/*
 * Validates a keyholder group's name. The name is trimmed and written back to the group when it
 * passes the 1 to 32 length check; otherwise one required-field error is added.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.KeyholderGroup;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidateObjHolderGroup extends ValidateBase implements IValidator<KeyholderGroup> {
    
    @Override
    public ValidationErrorList validate(KeyholderGroup obj) {
        
        ValidationErrorList errors = new ValidationErrorList();
        
        // A null name is passed to fieldInLimit as null instead of being trimmed, and the group is
        // left unchanged when the check fails.
        String name = obj.getGroupName() == null ? null : obj.getGroupName().trim();
        if(fieldInLimit(name, 1, 32)){
            obj.setGroupName(name);
        }else{
            final ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(KeyholderGroup.class, "name"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(64);
            errors.getValidationErrorList().add(err);
        }
        
        return errors;
    }

}
