/*
 * Declares an empty type; RecursiveBase holds a field of it.
 */
package com.elranix.sog.recursive;

public class RecursiveMonth {
	
}
