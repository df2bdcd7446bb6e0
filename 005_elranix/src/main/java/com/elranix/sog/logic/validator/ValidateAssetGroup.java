/*
 * Validates asset group input in two modes. validate is for creation: name, schemaId, enterName
 * and exitName are all required, and each accepted text value is written back to obj.
 * validateUpdate treats the object as a partial change: only groupId is required, and any name
 * that is present is trimmed, checked and written back. Both collect one ValidationError per
 * failing field rather than stopping at the first, with field names resolved from AssetGroup
 * through getFieldName from ValidateBase.
 */
package com.elranix.sog.logic.validator;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.logic.api.AssetGroup;
import com.elranix.sog.logic.api.AssetGroupBase;

public class ValidateAssetGroup extends ValidateBase implements IValidator<AssetGroupBase> {

    /**
     * These limits are sent in errors and passed to fieldInLimit; MAX_SCHEMA_NAME is also the
     * bound reported for id fields.
     */
    private static final int MAX_SCHEMA_NAME = 64;
    private static final int MAX_ENTER_EXIT_NAME = 32;
    private static final int MAX_ABB_NAME = 8;
    
    /**
     * obj is changed in place: a name that passes is replaced by the value that was checked, so
     * callers should read values back after validation.
     */
    @Override
    public ValidationErrorList validate(AssetGroupBase obj) {
        
        ValidationErrorList errors = new ValidationErrorList();
        
        //VALIDATE NAME
        String groupName = obj.getName() == null ? null : obj.getName().trim();
        if(groupName == null || !fieldInLimit(groupName, 1, MAX_SCHEMA_NAME)) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(AssetGroup.class, "name"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        } else {
            obj.setName(groupName);
        }
        
        //VALIDATE SCHEMA_ID
        if(obj.getSchemaId() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(AssetGroup.class, "schemaId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        }
        
        //VALIDATE ENTER NAME
        String enterName = GeneralUtils.isNullOrEmpty(obj.getEnterName()) ? null : obj.getEnterName();
        if(enterName == null || !fieldInLimit(enterName, 1, MAX_ENTER_EXIT_NAME)) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(AssetGroup.class, "enterName"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_ENTER_EXIT_NAME);
            errors.getValidationErrorList().add(err);
        } else {
            obj.setEnterName(enterName);
        }
        
        String exitName = GeneralUtils.isNullOrEmpty(obj.getExitName()) ? null : obj.getExitName();
        if(exitName == null || !fieldInLimit(exitName, 1, MAX_ENTER_EXIT_NAME)) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(AssetGroup.class, "exitName"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_ENTER_EXIT_NAME);
            errors.getValidationErrorList().add(err);
        } else {
            obj.setExitName(exitName);
        }
        
        return errors;
    }
    
    /**
     * Only groupId is required; a null name, enter name or exit name is skipped entirely, so an
     * update that sends only one of them is accepted.
     */
    public ValidationErrorList validateUpdate(AssetGroupBase obj){
        
        ValidationErrorList errors = new ValidationErrorList();
        
        //VALIDATE ID
        if(obj.getGroupId() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(AssetGroup.class, "groupId"));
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
                err.setFieldName(getFieldName(AssetGroup.class, "name"));
                err.setIsRequired(true);
                err.setMinLength(1);
                err.setMaxLength(MAX_SCHEMA_NAME);
                errors.getValidationErrorList().add(err);
            } else {
                obj.setName(schemaName);
            }
        }
        
        //VALIDATE ENTER NAME
        if(obj.getEnterName() != null) {
            // Here the enter name is trimmed before checking, unlike in validate, so the same
            // input can be stored differently on create and on update.
            String enterName = obj.getEnterName().trim();
            if(!fieldInLimit(enterName, 1, MAX_ENTER_EXIT_NAME)) {
                ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(AssetGroup.class, "enterName"));
                err.setIsRequired(true);
                err.setMinLength(1);
                err.setMaxLength(MAX_ENTER_EXIT_NAME);
                errors.getValidationErrorList().add(err);
            } else {
                obj.setEnterName(enterName);
            }
        }
        
        //VALIDATE exitname
        if(obj.getExitName() != null) {
            String existName = obj.getExitName().trim();
            if(!fieldInLimit(existName, 1, MAX_ENTER_EXIT_NAME)) {
                ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(AssetGroup.class, "exitName"));
                err.setIsRequired(true);
                err.setMinLength(1);
                err.setMaxLength(MAX_ENTER_EXIT_NAME);
                errors.getValidationErrorList().add(err);
            } else {
                obj.setExitName(existName);
            }
        }
        
        return errors;
    }
}
