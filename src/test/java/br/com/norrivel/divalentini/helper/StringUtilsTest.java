/*
 * Checks that validaData rejects dates that do not exist on the calendar, as well as month numbers
 * above 12.
 */
package br.com.norrivel.divalentini.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void aDateThatDoesNotExistIsNotValid() {
        // 2024 is a leap year, so 29 February is valid; the second argument is passed as null.
        assertTrue(StringUtils.INSTANCE.validaData("29/02/2024", null));
        assertFalse(StringUtils.INSTANCE.validaData("31/02/2024", null));
        // With day first, 13 is read as the month and refused.
        assertFalse(StringUtils.INSTANCE.validaData("01/13/2024", null));
    }
}
