package com.elranix.glam.utils;

/**
 * A rejected access request; the type says which part of the request was at fault, so callers
 * can answer the requester accordingly.
 */
public class RequestException extends Exception {

	public enum Type {
		USER,
		BOX,
		DATA,
		SITE,
		LOCK,
		LOCKS,
		DATE,
		DURATION,
		DB,
		SERVER
	}

	/**
	 * Set once in the constructor and never changed. It is null only when null was passed.
	 */
	private final Type type;

	public RequestException(Type type, String message) {
		super(message);
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
