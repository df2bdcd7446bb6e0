/*
 * Checks that a Device carries the identifiers its communication type needs, branching on
 * getDeviceCommunication(). Types 1 to 4 each require a different set of deviceEuId, deviceAppId,
 * deviceAppKey, deviceNetId and devicePac to be non-null, and each missing value adds its own
 * required-field error. Any other type gives a single error under a fixed field name. validate and
 * validateUpdate apply the same rules for each type and differ only in that fixed name. Neither
 * method checks lengths or changes the device.
 */
package com.elranix.glam.validater.iot;

import com.elranix.glam.api.iot.Device;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

/**
 * Device validator
 */
public class ValidateDevice extends ValidateBase implements IValidator<Device> {

    private static final int MAX_DEVICE_NAME = 64;
    private static final int MAX_SITE_DESCRIPTION = 128;
    private static final int MAX_SITE_CODE = 64;
    private static final int MAX_SITE_ADDRESS = 128;

    @Override
    public ValidationErrorList validate(Device obj) {
        // A new list per call; the chosen case adds one error for each of its fields that is
        // missing.
        ValidationErrorList errors = new ValidationErrorList();

        // based on type, ensure the next level of required information is provided
        switch(obj.getDeviceCommunication()) {
            
            // Type 1 requires deviceEuId, deviceAppId, deviceAppKey and deviceNetId, so it can
            // give up to four errors; e.g. a device missing only deviceNetId gets exactly one.
            case 1:
                // Only null is tested, with no trimming or length check on any identifier.
                if(obj.getDeviceEuId() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceEuId"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                if(obj.getDeviceAppId() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceAppId"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                if(obj.getDeviceAppKey() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceAppKey"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                if(obj.getDeviceNetId() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceNetId"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                // Each case ends in break; without it a type 1 device would also run the type 2
                // checks and get duplicate errors for the same fields.
                break;
                
            // Type 2 requires the same values as type 1 except deviceNetId, so at most three
            // errors.
            case 2:
                if(obj.getDeviceEuId() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceEuId"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                if(obj.getDeviceAppId() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceAppId"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                if(obj.getDeviceAppKey() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceAppKey"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                break;
            // Type 3 requires deviceEuId and devicePac, so at most two errors.
            case 3:
                if(obj.getDeviceEuId() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceEuId"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                if(obj.getDevicePac() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "devicePac"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                break;
            // Type 4 requires only deviceEuId, so it gives at most one error.
            case 4:
                if(obj.getDeviceEuId() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceEuId"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                break;                
            // Any value outside 1 to 4, e.g. 0 or 5, gives one error whose field name is a fixed
            // string and not a name from getFieldName; no required flag or length is set on it,
            // and no identifier is checked.
            default: // unknown communication type
                ValidationError err = new ValidationError();
                err.setFieldName("UnknownDeviceCommunication");
                errors.getValidationErrorList().add(err);
                break;
        }        

        // An empty list means the device has every identifier its type requires.
        return errors;
    }

    /**
     * Mirrors validate case by case, so a device that passes one passes the other; only the fixed
     * field name reported for an unknown type differs.
     */
    public ValidationErrorList validateUpdate(Device obj) {
        ValidationErrorList errors = new ValidationErrorList();

        // based on type, ensure the next level of required information is provided
        switch(obj.getDeviceCommunication()) {
            // Same four required values as type 1 in validate.
            case 1:
                if(obj.getDeviceEuId() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceEuId"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                if(obj.getDeviceAppId() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceAppId"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                if(obj.getDeviceAppKey() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceAppKey"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                if(obj.getDeviceNetId() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceNetId"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                break;
            // Same three values as type 2 in validate; deviceNetId is not required.
            case 2:
                if(obj.getDeviceEuId() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceEuId"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                if(obj.getDeviceAppId() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceAppId"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                if(obj.getDeviceAppKey() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceAppKey"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                break;
            // deviceEuId and devicePac, as for type 3 in validate.
            case 3:
                if(obj.getDeviceEuId() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceEuId"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                if(obj.getDevicePac() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "devicePac"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                break;
                
            // deviceEuId alone, as for type 4 in validate.
            case 4:
                if(obj.getDeviceEuId() == null) {
                    ValidationError err = new ValidationError();
                    err.setFieldName(getFieldName(Device.class, "deviceEuId"));
                    err.setIsRequired(true);
                    errors.getValidationErrorList().add(err);
                }
                break;     
                
            // This fixed field name is not the one validate uses for an unknown type, so code that
            // matches on the name has to allow for both.
            default: // unknown communication type
                ValidationError err = new ValidationError();
                err.setFieldName("UnknownDeviceType");
                errors.getValidationErrorList().add(err);
                break;
        }        

        // Holds only errors from the single case that ran, since no case falls through.
        return errors;
    }

}
