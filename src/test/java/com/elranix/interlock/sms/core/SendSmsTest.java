/*
 * Checks that convertPhoneNumberToGlobal turns differently written numbers into one "+digits"
 * form, and that a national number only matches once a local country code is set. That code is
 * static, so resetCountryCode puts it back to null after each test.
 */
package com.elranix.interlock.sms.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Test;

public class SendSmsTest {

    @After
    public void resetCountryCode() {
        SendSms.setLocalCountryCode(null);
    }

    @Test
    public void numbersWrittenDifferentlyCompareEqualOnceGlobal() {
        String global = SendSms.convertPhoneNumberToGlobal("+27 82 123-4567");
        assertEquals("+27821234567", global);
        assertEquals(global, SendSms.convertPhoneNumberToGlobal("0027821234567"));
        assertEquals(global, SendSms.convertPhoneNumberToGlobal("27821234567"));

        // a national number needs the local country code to match
        assertNotEquals(global, SendSms.convertPhoneNumberToGlobal("082 123 4567"));
        SendSms.setLocalCountryCode("27");
        // With "27" set, the leading 0 of 0821234567 is replaced, giving +27821234567.
        assertEquals(global, SendSms.convertPhoneNumberToGlobal("082 123 4567"));

        assertEquals("", SendSms.convertPhoneNumberToGlobal(null));
    }
}
