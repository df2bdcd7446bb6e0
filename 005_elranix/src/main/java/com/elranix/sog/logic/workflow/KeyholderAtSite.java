/*
 * Declares an empty class in the workflow package, with no members.
 */
package com.elranix.sog.logic.workflow;

public class KeyholderAtSite {
}
