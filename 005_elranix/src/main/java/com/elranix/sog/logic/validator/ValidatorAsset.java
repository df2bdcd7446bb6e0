/*
 * Validates schema asset input for create and update. validate requires a schemaId and a name,
 * which is trimmed before fieldInLimit and written back to obj when it passes. validateUpdate
 * requires assetId and checks the name only when one is sent, again trimming it and writing it
 * back. Each failing field adds one ValidationError, and an empty list means the object passed.
 */
package com.elranix.sog.logic.validator;

import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.api.SchemaAssetBase;

public class ValidatorAsset extends ValidateBase implements IValidator<SchemaAssetBase> {

    
    private static final int MAX_SCHEMA_NAME = 64;
    private static final int MAX_ABB_NAME = 8;
    
    @Override
    public ValidationErrorList validate(SchemaAssetBase obj) {
        
        ValidationErrorList errors = new ValidationErrorList();
        
        //VALIDATE NAME
        String schemaName = obj.getName() == null ? null : obj.getName().trim();
        if(schemaName == null || !fieldInLimit(schemaName, 1, MAX_SCHEMA_NAME)) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SchemaAssetBase.class, "name"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        } else {
            System.out.println("here?");
            obj.setName(schemaName);
        }
        
        //VALIDATE SCHEMA_ID
        if(obj.getSchemaId() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SchemaAssetBase.class, "schemaId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        }
        
        return errors;
    }
    
    /**
     * Only assetId is required; a null name is skipped, while a present one must pass the same
     * trim and length check as on create.
     */
    public ValidationErrorList validateUpdate(SchemaAssetBase obj){
        
        ValidationErrorList errors = new ValidationErrorList();
        
        //VALIDATE ID
        if(obj.getAssetId() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SchemaAssetBase.class, "assetId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        }
        
        //VALIDATE NAME
        if(obj.getName() != null) {
            // The trimmed text is both checked and stored, so padding is dropped on update too.
            String schemaName = obj.getName().trim();
            if(!fieldInLimit(schemaName, 1, MAX_SCHEMA_NAME)) {
                ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(SchemaAsset.class, "name"));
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
