/*
 * Validates logic features, with extra rules chosen by the runtime subtype of obj. validate trims
 * and checks the name, writing it back when it passes, then checks the fields of one subtype. The
 * subtypes are time delay, activation and multi access, tested in that order, so only the first
 * matching branch runs. validateUpdate requires the id and checks the name only when it is
 * present. Errors accumulate in one list per call, one ValidationError per failing field.
 */
package com.elranix.sog.logic.validator;

import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.api.LogicFeatureActivation;
import com.elranix.sog.logic.api.LogicFeatureMultiAccess;
import com.elranix.sog.logic.api.LogicFeatureTimeDelay;
import com.elranix.sog.logic.api.Schema;

public class ValidatorLogicFeature extends ValidateBase implements IValidator<LogicFeature> {
    
    private static final int MAX_SCHEMA_NAME = 64;
    private static final int MAX_ABB_NAME = 8;
    
    @Override
    public ValidationErrorList validate(LogicFeature obj) {
        
        ValidationErrorList errors = new ValidationErrorList();
        
        //VALIDATE NAME
        String schemaName = obj.getName() == null ? null : obj.getName().trim();
        if(!fieldInLimit(schemaName, 1, MAX_SCHEMA_NAME)) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(LogicFeature.class, "name"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        } else {
            obj.setName(schemaName);
        }
        
        // A feature that is none of the three subtypes gets only the name check.
        if(obj instanceof LogicFeatureTimeDelay) {
            LogicFeatureTimeDelay ftd = (LogicFeatureTimeDelay)obj;
            
            //VALIDATE DELAY SUB INFO
            if(ftd.getDelaySeconds() == null) {
                ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(LogicFeatureTimeDelay.class, "delaySeconds"));
                err.setIsRequired(true);
                errors.getValidationErrorList().add(err);
            }
            
            //VALIDATE GRACE SUB INFO
            if(ftd.getGraceSeconds() == null) {
                ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(LogicFeatureTimeDelay.class, "graceSeconds"));
                err.setIsRequired(true);
                errors.getValidationErrorList().add(err);
            }
            
            //VALIDATE DURESS SUB INFO
            boolean runDuressSubValidation = ftd.getDuressEnabled() == null ? false : ftd.getDuressEnabled() ? true : false;
            if(runDuressSubValidation && ftd.getDuressSeconds() == null) {
                ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(LogicFeatureTimeDelay.class, "duressSeconds"));
                err.setIsRequired(true);
                errors.getValidationErrorList().add(err);
            }
            
        } else if (obj instanceof LogicFeatureActivation) {
            LogicFeatureActivation fa = (LogicFeatureActivation)obj;
            
            // This follows the duress rule: deactivateSeconds is required only when autoDeactivate
            // is true, so a null flag skips the check.
            boolean runAutoDeactivate = fa.getAutoDeactivate() == null ? false : fa.getAutoDeactivate() ? true : false;
            if(runAutoDeactivate && fa.getDeactivateSeconds() == null) {
                
                ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(LogicFeatureTimeDelay.class, "deactivateSeconds"));
                err.setIsRequired(true);
                errors.getValidationErrorList().add(err);
                
            }
        } else if (obj instanceof LogicFeatureMultiAccess) {
            LogicFeatureMultiAccess fa = (LogicFeatureMultiAccess)obj;
            
            // verificationCount is required whenever the feature is multi access, with no flag to
            // switch the check off.
            if(fa.getVerificationCount() == null) {
                
                ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(LogicFeatureTimeDelay.class, "verificationCount"));
                err.setIsRequired(true);
                errors.getValidationErrorList().add(err);
                
            }
        }
        
        return errors;
    }
    
    /**
     * Only the id is required on update; the name is optional, but when sent it must pass the same
     * trimmed length check as in validate.
     */
    public ValidationErrorList validateUpdate(LogicFeature obj){
        
        ValidationErrorList errors = new ValidationErrorList();
        
        //VALIDATE ID
        if(obj.getId() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(Schema.class, "id"));
            err.setIsRequired(true);
            errors.getValidationErrorList().add(err);
        }
        
        //VALIDATE NAME
        if(obj.getName() != null) {
            // Trimming happens before the check, so a name that passes is stored without
            // surrounding spaces.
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
        
        if(obj instanceof LogicFeatureTimeDelay) {
            LogicFeatureTimeDelay delay = (LogicFeatureTimeDelay)obj;
            
        } else if (obj instanceof LogicFeatureActivation) {
            LogicFeatureActivation activation = (LogicFeatureActivation)obj;
            
        }
        
        return errors;
    }
}
