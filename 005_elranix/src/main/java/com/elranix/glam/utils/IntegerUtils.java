package com.elranix.glam.utils;

/**
 * Null-tolerant helpers for Integer values.
 */
public class IntegerUtils {

    /**
     * The number in the text, ignoring surrounding spaces; null when the text is null, empty or
     * not a whole number.
     */
    public static Integer parse(String value) {
        if (value == null) {
            return null;
        }
        // Surrounding spaces are ignored, so " 42 " gives 42.
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        try {
            // Text such as "12a", or a number outside the int range such as "3000000000", gives
            // null instead of throwing.
            return Integer.valueOf(trimmed);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * True when both are set and a is less than b; false whenever either is null.
     */
    public static boolean lessThan(Integer a, Integer b) {
        // Compares values rather than Integer references.
        return a != null && b != null && a.intValue() < b.intValue();
    }

    /**
     * True when both are set and a is greater than b; false whenever either is null.
     */
    public static boolean greaterThan(Integer a, Integer b) {
        return a != null && b != null && a.intValue() > b.intValue();
    }
}
