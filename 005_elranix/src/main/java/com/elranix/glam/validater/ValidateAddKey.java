/*
 * Checks a Key before it is added and collects one ValidationError for each failed rule into the
 * list it returns, which is empty when the key passes. The box number is trimmed and written back
 * to the key when its length is in range. The serial number is required for RF keys or keys with
 * no interface set, and the key id is required for BT keys.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.Key;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

import org.apache.commons.lang3.StringUtils;

public class ValidateAddKey extends ValidateBase implements IValidator<Key> {
    
    private static final int INVALID_KEY_SERIAL = -1;
    private static final int MAX_LENGTH_BOX_NO = 16;

    @Override
    public ValidationErrorList validate(Key obj) {
        
        ValidationErrorList errors = new ValidationErrorList();
        
        // When the length check fails, the key keeps its original, untrimmed box number.
        String boxNo = obj.getKeyBoxNo() == null ? null : obj.getKeyBoxNo().trim();
        if(fieldInLimit(boxNo, 1, MAX_LENGTH_BOX_NO)){
            obj.setKeyBoxNo(boxNo);
        }else{
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(Key.class, "keyBoxNo"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_LENGTH_BOX_NO);
            errors.getValidationErrorList().add(err);
        }
        
        // A null interface is treated like RF, so a key with no interface set still needs a serial
        // number other than 0 and -1.
        if((obj.getCommsInterface() == null || obj.getCommsInterface() == Key.eKeyCommsInterface.RF) &&
                (obj.getKeySerialNo() == 0 || obj.getKeySerialNo() == INVALID_KEY_SERIAL)){
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(Key.class, "keySerialNo"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_LENGTH_BOX_NO);
            errors.getValidationErrorList().add(err);
        }
        
        // BT keys skip the serial number check and need a non-empty key id instead. The rules are
        // checked independently, so one key can collect several errors.
        if(obj.getCommsInterface() != null && 
                obj.getCommsInterface() == Key.eKeyCommsInterface.BT &&
                StringUtils.isEmpty(obj.getKeyId())){
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(Key.class, "keyId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(36);
            errors.getValidationErrorList().add(err);
        }
        
        return errors;
    }
    
}
