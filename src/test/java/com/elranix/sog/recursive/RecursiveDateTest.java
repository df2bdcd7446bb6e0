/*
 * Checks how RecursiveDate validates and matches recursion strings and how RecursiveNext computes
 * the next window. parseError runs validate and hands back the thrown RecursiveParseException, so
 * the tests can assert on its exact message and cause. isValid is tested against fixed calendar
 * dates, including reuse of one instance, and next is tested on a window that runs past midnight.
 */
package com.elranix.sog.recursive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elranix.sog.recursive.exception.RecursiveParseException;

import java.util.Calendar;

import org.junit.Test;

/**
 * The recursion strings ("start end day [week]") that schedules are stored with: what the parser
 * accepts and how it reports what it does not.
 */
public class RecursiveDateTest {

    /**
     * fail throws an AssertionError, so the final return is never reached.
     */
    private static RecursiveParseException parseError(String recursion) {
        try {
            new RecursiveDate().validate(recursion);
        } catch (RecursiveParseException ex) {
            return ex;
        }
        fail("accepted: " + recursion);
        return null;
    }

    @Test
    public void wellFormedRecursionIsAccepted() throws RecursiveParseException {
        // Days 1 to 5, with the optional week field given as "*".
        new RecursiveDate().validate("8:00 17:30 1,2,3,4,5 *");
    }

    @Test
    public void malformedMinuteKeepsTheNumberErrorAsCause() {
        // The minute "xx" cannot be parsed as a number, and that NumberFormatException is kept as
        // the cause.
        RecursiveParseException ex = parseError("8:xx 17:30 1");
        assertEquals("Minute format incorrect", ex.getMessage());
        assertTrue(ex.getCause() instanceof NumberFormatException);
    }

    @Test
    public void unknownDayAndMissingFieldsAreRejected() {
        // Messages are compared exactly as the parser produces them: a day outside the accepted
        // values, only two fields, and an empty string.
        assertEquals("Unkown day specified.", parseError("8:00 17:30 9").getMessage());
        assertEquals("Require minimum start, end and day.", parseError("8:00 17:30").getMessage());
        assertEquals("Empty or null recursive string.", parseError("").getMessage());
    }

    @Test
    public void isValidChecksTheWindowAndDay() throws RecursiveParseException {
        Calendar mondayNoon = Calendar.getInstance();
        mondayNoon.set(2024, Calendar.JANUARY, 1, 12, 0, 0);  // a Monday
        Calendar sundayNoon = Calendar.getInstance();
        sundayNoon.set(2023, Calendar.DECEMBER, 31, 12, 0, 0);

        // Monday is in the day list and noon falls inside 8:00-17:30; Sunday is not in the list.
        assertTrue(new RecursiveDate().isValid("8:00 17:30 1,2,3,4,5", mondayNoon));
        assertFalse(new RecursiveDate().isValid("8:00 17:30 1,2,3,4,5", sundayNoon));
        // Too few fields is "not valid" here rather than a parse error.
        assertFalse(new RecursiveDate().isValid("8:00 17:30", mondayNoon));
    }

    @Test
    public void anyTimeDoesNotCarryOverToTheNextRecursion() throws RecursiveParseException {
        Calendar sundayNoon = Calendar.getInstance();
        sundayNoon.set(2023, Calendar.DECEMBER, 31, 12, 0, 0);
        // One instance is reused, so accepting "*" must not make the weekday window match Sunday
        // afterwards.
        RecursiveDate recurring = new RecursiveDate();
        assertTrue(recurring.isValid("*", sundayNoon));
        assertFalse(recurring.isValid("8:00 17:30 1,2,3,4,5", sundayNoon));
    }

    @Test
    public void overnightWindowEndsOnTheDayAfterItStarts() throws RecursiveParseException {
        Calendar mondayNoon = Calendar.getInstance();
        mondayNoon.set(2024, Calendar.JANUARY, 1, 12, 0, 0);
        // Milliseconds are zeroed because the expected dates are cloned from this calendar and
        // Date equality compares milliseconds.
        mondayNoon.set(Calendar.MILLISECOND, 0);
        // The expected start is Monday 22:02, and the end is Tuesday 6:00, because the end time is
        // earlier than the start time.
        RecursiveNext.RecursiveNextResult next = new RecursiveNext(true).next("22:00 6:00 *", mondayNoon);
        Calendar start = (Calendar) mondayNoon.clone();
        start.set(Calendar.HOUR_OF_DAY, 22);
        start.set(Calendar.MINUTE, 2);
        Calendar end = (Calendar) mondayNoon.clone();
        end.set(2024, Calendar.JANUARY, 2, 6, 0, 0);
        assertEquals(start.getTime(), next.getStartDate());
        assertEquals(end.getTime(), next.getEndDate());
    }
}
