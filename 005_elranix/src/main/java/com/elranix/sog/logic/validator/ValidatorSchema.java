/*
 * Validates a Schema for create and update. validate always checks the trimmed name and writes it
 * back when it passes. validateUpdate requires schemaId and checks the name only when one is
 * present. Failing fields add ValidationErrors to a fresh list, and an empty list means obj
 * passed.
 */
package com.elranix.sog.logic.validator;

import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.logic.api.Schema;

public class ValidatorSchema extends ValidateBase implements IValidator<Schema> {

    
    private static final int MAX_SCHEMA_NAME = 64;
    private static final int MAX_ABB_NAME = 8;
    
    @Override
    public ValidationErrorList validate(Schema obj) {
        
        ValidationErrorList errors = new ValidationErrorList();
        
        //VALIDATE NAME
        String schemaName = obj.getName() == null ? null : obj.getName().trim();
        if(!fieldInLimit(schemaName, 1, MAX_SCHEMA_NAME)) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(Schema.class, "name"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        } else {
            // obj is updated in place; for example " Main " is stored as "Main".
            obj.setName(schemaName);
        }
        
        return errors;
    }
    
    public ValidationErrorList validateUpdate(Schema obj){
        
        ValidationErrorList errors = new ValidationErrorList();
        
        //VALIDATE ID
        if(obj.getSchemaId() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(Schema.class, "schemaId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        }
        
        //VALIDATE NAME
        if(obj.getName() != null) {
            String schemaName = obj.getName().trim();
            if(!fieldInLimit(schemaName, 1, MAX_SCHEMA_NAME)) {
                ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(Schema.class, "name"));
                err.setIsRequired(true);
                err.setMinLength(1);
                err.setMaxLength(MAX_SCHEMA_NAME);
                errors.getValidationErrorList().add(err);
            } else {
                obj.setName(schemaName);
            }
        }
        
        return errors;
    }
}
