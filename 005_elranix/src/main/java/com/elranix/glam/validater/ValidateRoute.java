/*
 * Validates a mobile route by requiring a non-empty route name; one error is returned when the
 * name is missing.
 */
package com.elranix.glam.validater;

import com.elranix.glam.mobile.api.Route;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidateRoute extends ValidateBase implements IValidator<Route> {

	@Override
	public ValidationErrorList validate(Route obj) {

		ValidationErrorList errors = new ValidationErrorList();

		// Unlike the trimming validators, a blank name such as " " passes here, and no length
		// limit is checked.
		if (obj.getRouteName() == null || obj.getRouteName().isEmpty()) {
			final ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Route.class, "routeName"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(64);
			errors.getValidationErrorList().add(err);
		}
		return errors;
	}

}
