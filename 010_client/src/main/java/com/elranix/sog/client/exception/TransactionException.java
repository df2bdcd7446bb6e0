/*
 * Checked exception carrying a message and an error kind from its nested enum. Each kind has a
 * short default text and a code derived from its constant name. The kind can be changed later with
 * setSubtype.
 */
package com.elranix.sog.client.exception;

public class TransactionException extends Exception
{
	private static final String MSG_ERR_UNKNOWN = "Unknown";
	private static final String MSG_OUT_OF_RANGE = "Not close to a site";
	private static final String MSG_FINGERPRINT_MISMATCH = "Fingerprint mismatch";
	private static final String MSG_INVALID_FINGERPRINT = "Invalid fingerprint data";
	
	public static enum eTransactionError 
	{
		UNKNOWN (MSG_ERR_UNKNOWN),
		OUT_OF_RANGE (MSG_OUT_OF_RANGE),
		FINGERPRINT_MISMATCH (MSG_FINGERPRINT_MISMATCH),
		INVALID_FINGERPRINT_PROVIDED (MSG_INVALID_FINGERPRINT);
		
		private final String message;
		
		eTransactionError(String message)
		{
			this.message = message;
		}
		
		public String message() 
		{ 
			return this.message; 
		}

		/**
		 * Service result code of the error, for example SFC_OUT_OF_RANGE.
		 */
		public String sfc()
		{
			// Because the code is built from name(), renaming a constant also changes its code.
			return "SFC_" + name();
		}
	}
	
	private eTransactionError subtype;
	
	public TransactionException (String message, eTransactionError subtype)
	{
		super(message);
		// The subtype is stored without a null check, so getSubtype may return null.
		this.subtype = subtype;
	}
	
	public eTransactionError getSubtype() 
	{
		return subtype;
	}
	public void setSubtype(eTransactionError subtype) 
	{
		this.subtype = subtype;
	}	
	
}
