package com.elranix.sog.recursive.exception;

/**
 * Thrown when a recursion (schedule recurrence) string cannot be parsed.
 */
public class RecursiveParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the failure that stopped parsing as the cause, so its stack trace is not lost.
	 */
	public RecursiveParseException(String message) {
		super(message);
	}

	public RecursiveParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
