/*
 * Unchecked exception offering the four usual constructor forms, each passing straight to
 * RuntimeException, so callers need not declare it.
 */
package com.elranix.sog.client.exception;

public class GlamInitializationException extends RuntimeException 
{
	public GlamInitializationException() {
		super();
	}
	public GlamInitializationException(String message) {
		super(message);
	}
	public GlamInitializationException(Throwable cause) {
		super(cause);
	}
	public GlamInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
