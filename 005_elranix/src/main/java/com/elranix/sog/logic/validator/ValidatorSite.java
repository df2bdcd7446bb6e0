/*
 * Checks a RoutePoint before it is created or updated, adding one ValidationError per failing
 * field to a new ValidationErrorList instead of stopping at the first failure, so an empty list
 * means the point passed. validate requires a description of 1 to 50 characters after trimming,
 * plus a longitude and a latitude inside the world ranges. validateUpdate requires pointId and
 * checks the other fields only when they are non-null. Both methods write the trimmed description
 * back into the passed object when it passes, so callers see it changed.
 */
package com.elranix.sog.logic.validator;

import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidatorSite extends ValidateBase implements IValidator<RoutePoint>{

    /**
     * Upper bound passed to fieldInLimit for the trimmed pointDescription, and reported as
     * maxLength in its error.
     */
    private static final int MAX_CENTER_NAME = 50;
    private static final int MAX_ABB_NAME = 8;
    /**
     * Reported as the maxLength of a missing pointId error; a GUID in its usual text form is 36
     * characters. The code tests only whether pointId is present, not its length.
     */
    private static final int GUID_LENGTH = 36;

    @Override
    public ValidationErrorList validate(RoutePoint obj) {
        ValidationErrorList errors = new ValidationErrorList();
        // Trimming first means a value made only of spaces becomes empty and fails the minimum of
        // 1, and padding does not count toward the 50.
        String centerName = obj.getPointDescription() == null ? null : obj.getPointDescription().trim();
        if (fieldInLimit(centerName, 1, MAX_CENTER_NAME)){
            // Only a passing value is written back; on failure the untrimmed description is left
            // in place.
            obj.setPointDescription(centerName);
        }
        else{
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(RoutePoint.class, "pointDescription"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_CENTER_NAME);
            errors.getValidationErrorList().add(err);
        }
        // Null and NaN are caught together here because every comparison with NaN is false, so NaN
        // would otherwise pass the range test below.
        if(obj.getLongitude() == null || Double.isNaN(obj.getLongitude())) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(RoutePoint.class, "longitude"));
            err.setIsRequired(true);
            // For coordinates, the minLength and maxLength fields carry the numeric bounds, not
            // string lengths.
            err.setMaxLength(180);
            err.setMinLength(-180);
            errors.getValidationErrorList().add(err);
        } else if(obj.getLongitude() < -180 || obj.getLongitude() > 180) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(RoutePoint.class, "longitude"));
            err.setIsRequired(true);
            err.setMaxLength(180);
            err.setMinLength(-180);
            errors.getValidationErrorList().add(err);
        }
        if(obj.getLatitude() == null || Double.isNaN(obj.getLatitude())) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(RoutePoint.class, "latitude"));
            err.setIsRequired(true);
            errors.getValidationErrorList().add(err);
        } else if(obj.getLatitude() < -90 || obj.getLatitude() > 90) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(RoutePoint.class, "latitude"));
            err.setIsRequired(true);
            err.setMaxLength(90);
            err.setMinLength(-90);
            errors.getValidationErrorList().add(err);
        }
        return errors;
    }

    /**
     * Partial-update check: pointId must be non-null and non-empty, while description, longitude
     * and latitude are checked only when supplied, so leaving them null produces no error.
     */
    public ValidationErrorList validateUpdate(RoutePoint obj) {
        ValidationErrorList errors = new ValidationErrorList();
        // isEmpty does not trim, so a pointId made only of spaces passes.
        if(obj.getPointId() == null || obj.getPointId().isEmpty()) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(RoutePoint.class, "pointId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(GUID_LENGTH);
            errors.getValidationErrorList().add(err);
        }
        if(obj.getPointDescription() != null) {
            String centerName = obj.getPointDescription().trim();
            if (fieldInLimit(centerName, 1, MAX_CENTER_NAME)) {
                obj.setPointDescription(centerName);
            } else {
                ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(RoutePoint.class, "pointDescription"));
                err.setIsRequired(true);
                err.setMinLength(1);
                err.setMaxLength(MAX_CENTER_NAME);
                errors.getValidationErrorList().add(err);
            }
        }
        // The NaN error reports just the field and the required flag; the out-of-range error below
        // adds the -180 to 180 bounds.
        if(obj.getLongitude() != null && Double.isNaN(obj.getLongitude())) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(RoutePoint.class, "longitude"));
            err.setIsRequired(true);
            errors.getValidationErrorList().add(err);
        } else if(obj.getLongitude() != null && (obj.getLongitude() < -180 || obj.getLongitude() > 180)) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(RoutePoint.class, "longitude"));
            err.setIsRequired(true);
            err.setMaxLength(180);
            err.setMinLength(-180);
            errors.getValidationErrorList().add(err);
        }
        if(obj.getLatitude() != null && Double.isNaN(obj.getLatitude())) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(RoutePoint.class, "latitude"));
            err.setIsRequired(true);
            errors.getValidationErrorList().add(err);
        } else if(obj.getLatitude() != null && (obj.getLatitude() < -90 || obj.getLatitude() > 90)) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(RoutePoint.class, "latitude"));
            err.setIsRequired(true);
            err.setMaxLength(90);
            err.setMinLength(-90);
            errors.getValidationErrorList().add(err);
        }
        return errors;
    }

}
