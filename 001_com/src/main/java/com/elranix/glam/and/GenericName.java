/*
 * Immutable holder for a single name string, set once by the constructor.
 */
package com.elranix.glam.and;

public class GenericName {
	private final String name;

	public GenericName(String name) {
		this.name = name;
	}

	public String getName() { return name; }
}
