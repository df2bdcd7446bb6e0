/*
 * A Lid validator whose validate and validateUpdate each return a new empty list for every input,
 * so no Lid is rejected or changed.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.Lid;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidateLid extends ValidateBase implements IValidator<Lid>{
	
	    private static final int INVALID_KEY_SERIAL = -1;
	    private static final int MAX_APN_NAME = 64;



	public ValidateLid() {
		super();
		
	}
	@Override
	public ValidationErrorList validate(Lid obj) {
		return new ValidationErrorList();
	}

	public ValidationErrorList validateUpdate(Lid obj) {
		return new ValidationErrorList();
    }

	
	

}
