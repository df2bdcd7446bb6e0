package com.elranix.sog.logic.rules;

/**
 * Site Validation rules.
 */
public class SiteValidationRules {
	/**
	 * Levels of site validation.
	 * The levels in order of increasing restrictions are:
	 * <ol type="1">
	 * <li><code>NONE</code></li>
	 * <li><code>SINGLE</code></li>
	 * <li><code>DUAL</code></li>
	 * <li><code>STRICT</code></li>
	 * </ol>
	 */
	public static enum eSiteValidationStrictness {
		/**
		 * Strict site validation is required.
		 */
		STRICT,
		
		/**
		 * Dual site validation is required.
		 */
		DUAL,
		
		/**
		 * Single site validation is required.
		 */
		SINGLE,
		
		/**
		 * No site validation is required.
		 */
		NONE
	}

	/** The site validation rules. */
	private final eSiteValidationStrictness siteValidationStrictness;
	
	/**
	 * Instantiates a new site validation rules object.
	 * 
	 * @param value Valid values for <code>value</code> parameter are: <code>STRICT</code>, <code>DUAL</code>, <code>SINGLE</code> and <code>NONE</code>.
	 * @throws IllegalArgumentException If an invalid <code>value</code> parameter is passed to the method.
	 * @throws NullPointerException If a null <code>value</code> parameter is passed to the method.
	 */
	public SiteValidationRules(String value) {
		// Upper-casing makes matching case-insensitive, so "dual" and "Dual" both select DUAL; a
		// null value throws NullPointerException here, before valueOf runs.
		String tmp = value.toUpperCase();
		// valueOf throws IllegalArgumentException for any name outside the four constants,
		// including an empty string after upper-casing.
		this.siteValidationStrictness = eSiteValidationStrictness.valueOf(tmp);
	}
	
	/**
	 * Site validation is strictly required.  No other validation occurs to double check this validation.
	 * <p>
	 * Examples of other validation that might occur before strict site validation would be magnetic stripe verification, encrypted check sum verification and/or other tests of some nature.
	 * </p>
	 * @return <code>true</code> if strict validation is required; <code>false</code> otherwise.
	 */
	public boolean strictValidationRequired() {
		// Exactly one of the four checks is true for any instance, because the field is final and
		// always set to one constant.
		return this.siteValidationStrictness == eSiteValidationStrictness.STRICT;
	}
	
	/**
	 * Site validation is required.  However, later validation can possibly allow an access decision to be reversed.
	 * <p>
	 * Examples of other validation that might occur before dual site validation would be magnetic stripe verification, encrypted check sum verification and/or other tests of some nature.
	 * </p>
	 * @return <code>true</code> if dual validation is required; <code>false</code> otherwise.
	 */
	public boolean dualValidationRequired() {
		// Tests equality only, not "at least DUAL"; a STRICT setting returns false here even
		// though it is more restrictive.
		return this.siteValidationStrictness == eSiteValidationStrictness.DUAL;
	}
	
	/**
	 * Site validation is required and will not be revisited by later action.  Once site validation occurs and succeeds or fails, the transaction outcome will not change.
	 * 
	 * @return <code>true</code> if single validation is required; <code>false</code> otherwise.
	 */
	public boolean singleValidationRequired() {
		// Equality only; DUAL and STRICT settings return false here even though they also require
		// validation.
		return this.siteValidationStrictness == eSiteValidationStrictness.SINGLE;
	}

	/**
	 * Site validation is not required.
	 * 
	 * @return <code>true</code> if <strong>no</strong> validation is required; <code>false</code> otherwise.
	 */
	public boolean noValidationRequired() {
		return this.siteValidationStrictness == eSiteValidationStrictness.NONE;
	}
}
