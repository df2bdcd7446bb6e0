/*
 * Validates a route point by requiring a non-empty description; one error is returned when the
 * description is missing.
 */
package com.elranix.glam.validater;

import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidateRoutePoint extends ValidateBase implements IValidator<RoutePoint> {

	@Override
	public ValidationErrorList validate(RoutePoint obj) {

		ValidationErrorList errors = new ValidationErrorList();

		// The description is neither trimmed nor length-checked, so "   " or a very long text
		// passes; only null and empty fail.
		if (obj.getPointDescription() == null || obj.getPointDescription().isEmpty()) {
			final ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(RoutePoint.class, "pointDescription"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(64);
			errors.getValidationErrorList().add(err);
		}
		return errors;
	}
}
