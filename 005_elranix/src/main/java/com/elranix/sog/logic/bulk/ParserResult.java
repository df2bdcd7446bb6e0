/*
 * Base for parser results; each gives a display text for the value it parsed.
 */
package com.elranix.sog.logic.bulk;

public abstract class ParserResult {

    public abstract String getValue();

}
