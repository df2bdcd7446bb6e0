/*
 * Holds a row's parsed date range, which may be null, together with the raw start and end text
 * used for display.
 */
package com.elranix.sog.logic.bulk;

import org.apache.commons.lang.StringUtils;

public class DateParserResult extends ParserResult {

    private final DateValue dateValue;
    private final String startValue;
    private final String endValue;

    public DateParserResult(DateValue dateValue, String startValue, String endValue) {
        this.dateValue = dateValue;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    /**
     * Leaves both texts null, so getValue reports "default".
     */
    public DateParserResult(DateValue dateValue) {
        this(dateValue, null, null);
    }

    public DateValue getDateValue() {
        return this.dateValue;
    }

    @Override
    public String getValue() {
        // Either text being null or empty gives "default"; otherwise start "a" and end "b" give
        // "start = a, end = b".
        if (StringUtils.isEmpty(this.startValue) || StringUtils.isEmpty(this.endValue)){
            return "default";
        }
        else {
            return String.format("start = %s, end = %s", this.startValue, this.endValue);
        }
    }

}
