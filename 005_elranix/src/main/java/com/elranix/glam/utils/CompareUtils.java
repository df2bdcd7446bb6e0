/*
 * Reports an update needed only for a non-null new value differing from the existing one.
 */
package com.elranix.glam.utils;

import java.util.Objects;

public class CompareUtils {
	
	public static boolean valueUpdateRequired(String existing, String newValue) {
		// 값이 없으면 논리적으로 업데이트가 필요없다.
		if (newValue == null) { return false; }
		
		return !Objects.equals(existing, newValue);
	}
}
