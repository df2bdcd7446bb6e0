/*
 * Contract for one schedule field: parse its text once, then test Calendar instants against it.
 */
package com.elranix.sog.recursive;

import com.elranix.sog.recursive.exception.RecursiveParseException;

import java.util.Calendar;

public interface IRecursiveDate {

	public static final int ANY = -1;
	
	void parse(String recursion) throws RecursiveParseException;	
	boolean isValid( Calendar datetime );	
	
}
