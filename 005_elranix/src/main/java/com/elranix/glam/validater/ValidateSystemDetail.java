/*
 * Checks that SystemDetails carries a service URL and a key address. Each value is trimmed and
 * written back when it passes, and one error is returned for each value that fails.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.SystemDetails;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidateSystemDetail extends ValidateBase implements IValidator<SystemDetails> 
{
	
	private static final int	INVALID_KEY_SERIAL		= -1;
	private static final int	MAX_LENGTH_BOX_NO		= 4;
	/**
	 * Shared upper bound for both serviceURL and keyAddress, counted after trimming.
	 */
	private static final int	MAX_SERVICE_URL			= 64;
	
	@Override
	public ValidationErrorList validate(SystemDetails obj) {
		
		
		ValidationErrorList errors = new ValidationErrorList();
		String serviceURL =
			(obj.getServiceURL() == null ? null : obj.getServiceURL().trim());
			// The passing case comes first here: the trimmed value replaces the stored one only
			// when fieldInLimit accepts it with bounds 1 and 64, so "  svc  " is stored as "svc".
			// A failing value is left untrimmed on the object.
			if(fieldInLimit(serviceURL, 1, MAX_SERVICE_URL))
			{
				obj.setServiceURL(serviceURL);
			}
			else
			{
				ValidationError err = new ValidationError();
				err.setFieldName(getFieldName(SystemDetails.class, "serviceURL"));
				err.setIsRequired(true);
				err.setMinLength(1);
				err.setMaxLength(MAX_SERVICE_URL);
				errors.getValidationErrorList().add(err);
			}
			
			String keyServiceURL =
					(obj.getKeyAddress() == null ? null : obj.getKeyAddress().trim());
					if(fieldInLimit(keyServiceURL, 1, MAX_SERVICE_URL))
					{
						obj.setKeyAddress(keyServiceURL);
					}
					else
					{
						ValidationError err = new ValidationError();
						err.setFieldName(getFieldName(SystemDetails.class, "keyAddress"));
						err.setIsRequired(true);
						err.setMinLength(1);
						err.setMaxLength(MAX_SERVICE_URL);
						errors.getValidationErrorList().add(err);
					}
		
		return errors;
	}

}
