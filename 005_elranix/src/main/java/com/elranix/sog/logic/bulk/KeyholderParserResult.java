/*
 * Carries the keyholder found for an upload row, or null when none matched, together with the
 * names used to look it up.
 */
package com.elranix.sog.logic.bulk;

import com.elranix.glam.dbo.GlamObjholder;

import org.apache.commons.lang.StringUtils;

public class KeyholderParserResult extends ParserResult {

    private final GlamObjholder glamObjholder;
    private final String firstName;
    private final String lastName;

    public KeyholderParserResult(GlamObjholder glamObjholder, String firstName, String lastName) {
        this.glamObjholder = glamObjholder;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public KeyholderParserResult(GlamObjholder glamObjholder, String firstName) {
        this(glamObjholder, firstName, null);
    }

    public GlamObjholder getGlamObjholder() {
        return glamObjholder;
    }

    @Override
    public String getValue() {
        // StringUtils.isEmpty treats null and "" alike, so a first name "A" with no last name
        // gives "firstname = A".
        if (StringUtils.isEmpty(lastName)) {
            return String.format("firstname = %s", firstName);
        }
        return String.format("firstname = %s,lastname = %s", firstName, lastName);
    }

    public boolean inValid() {
        return glamObjholder == null;
    }

}
