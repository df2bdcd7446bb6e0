/*
 * Checks LDAP connection settings before an update. validateUpdate tests six fields for presence
 * and adds one ValidationError per missing field to a fresh list, which it returns. The caller
 * sees every problem at once, and an empty list means all fields were given.
 */
package com.elranix.sog.logic.validation;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.base.LdapSettings;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidatorLdap {


    /**
     * The length constants are only copied into errors as bounds to report; no field's length is
     * measured here.
     */
    private static final int DEFAULT_MIN_LENGTH             = 1;
    private static final int SERVER_MAX_LENGTH              = 128;
    private static final int DEFAULT_ATTR_LENGTH            = 64;
    
    private static final int SERVER_DN_NAME_LENGTH          = 64;

    
    /**
     * Static and stateless; obj must not be null, since its getters are called without a check.
     */
    public static ValidationErrorList validateUpdate(LdapSettings obj) {
        
        ValidationErrorList errors = new ValidationErrorList();
        
        if(GeneralUtils.isNullOrEmpty(obj.getServer())) {
            ValidationError err = new ValidationError();
            err.setFieldName("server");
            err.setIsRequired(true);
            err.setMinLength(DEFAULT_MIN_LENGTH);
            err.setMaxLength(SERVER_MAX_LENGTH);
            errors.getValidationErrorList().add(err);
        }
        
        // Port gets no length bounds because only its presence is tested.
        if(obj.getPort() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName("port");
            err.setIsRequired(true);
            errors.getValidationErrorList().add(err);
        }
        
        // Null or empty counts as missing, so a value of any nonzero length passes this check.
        if(GeneralUtils.isNullOrEmpty(obj.getServerDn())) {
            ValidationError err = new ValidationError();
            err.setFieldName("serverDn");
            err.setIsRequired(true);
            err.setMinLength(DEFAULT_MIN_LENGTH);
            err.setMaxLength(SERVER_DN_NAME_LENGTH);
            errors.getValidationErrorList().add(err);
        }
        
        // The password and both attribute fields share the limit from DEFAULT_ATTR_LENGTH.
        if(GeneralUtils.isNullOrEmpty(obj.getServerPwd())) {
            ValidationError err = new ValidationError();
            err.setFieldName("serverPwd");
            err.setIsRequired(true);
            err.setMinLength(DEFAULT_MIN_LENGTH);
            err.setMaxLength(DEFAULT_ATTR_LENGTH);
            errors.getValidationErrorList().add(err);
        }
        
        if(GeneralUtils.isNullOrEmpty(obj.getAttrUserId())) {
            ValidationError err = new ValidationError();
            err.setFieldName("attrUserId");
            err.setIsRequired(true);
            err.setMinLength(DEFAULT_MIN_LENGTH);
            err.setMaxLength(DEFAULT_ATTR_LENGTH);
            errors.getValidationErrorList().add(err);
        }
        
        if(GeneralUtils.isNullOrEmpty(obj.getAttrUserMail())) {
            ValidationError err = new ValidationError();
            err.setFieldName("attrUserMail");
            err.setIsRequired(true);
            err.setMinLength(DEFAULT_MIN_LENGTH);
            err.setMaxLength(DEFAULT_ATTR_LENGTH);
            errors.getValidationErrorList().add(err);
        }
        
        // The list is empty only when all six checks passed.
        return errors;
    }
    
}
