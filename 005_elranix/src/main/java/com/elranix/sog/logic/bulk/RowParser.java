/*
 * Declares an empty class with no state or behaviour beyond a no-argument constructor.
 */
package com.elranix.sog.logic.bulk;

public class RowParser {

    public RowParser() {
    }

}
