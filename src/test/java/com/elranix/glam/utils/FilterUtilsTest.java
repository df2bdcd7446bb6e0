package com.elranix.glam.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FilterUtilsTest {

    @Test
    public void integerRangeSkipsBadIdsInAListButRejectsABadSingleId() {
        assertArrayEquals(new Integer[] {1, 3}, FilterUtils.getIntegerIdRange("1,x,3"));
        assertArrayEquals(new Integer[] {7}, FilterUtils.getIntegerIdRange("7"));
        assertNull(FilterUtils.getIntegerIdRange("x"));
    }
}
