/*
 * Declares MultiResult as an empty public class with no members.
 */
package com.elranix.sog.client.service;

public class MultiResult {
}
