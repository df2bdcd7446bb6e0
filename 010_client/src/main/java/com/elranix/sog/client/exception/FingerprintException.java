/*
 * Checked exception that pairs a message with an error kind from its nested enum, where each
 * constant carries a short default text. The kind can be replaced after construction through
 * setSubtype.
 */
package com.elranix.sog.client.exception;

public class FingerprintException extends Exception
{
	private static final String MSG_ERR_UNKNOWN = "Unknown";
	private static final String MSG_FINGERPRINT_MISMATCH = "Fingerprint mismatch";
	
	public static enum eFingerprintError
	{
		UNKNOWN(MSG_ERR_UNKNOWN),
		FINGERPRINT_MISMATCH(MSG_FINGERPRINT_MISMATCH);
		
		private final String message;
		
		eFingerprintError(String message)
		{
			this.message = message;
		}
		
		public String message()
		{
			return message;
		}
	}
	private eFingerprintError errorType;
	
	public FingerprintException(String message, eFingerprintError subType)
	{
		// The message given here is used as is; the enum's own text is not put in its place.
		super(message);
		this.errorType = subType;
	}
	
	public eFingerprintError getErrorType() {
		return errorType;
	}
	public void setSubtype(eFingerprintError subtype) {
		this.errorType = subtype;
	}	
}
