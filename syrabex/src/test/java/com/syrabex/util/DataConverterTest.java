/*
 * Checks that DataConverter turns null and JSONObject.NULL into a default, trims text before
 * parsing, and throws IllegalArgumentException for text that does not parse. Each assertion
 * compares a whole list, so one mismatch fails the list.
 */
package com.syrabex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class DataConverterTest {

    @Test
    public void nullGivesTheDefaultAndTextIsTrimmed() {
        // Both null and JSONObject.NULL give the type's zero or false, or the second argument when
        // one is passed; toString and toBigDecimal give null.
        assertEquals(Arrays.asList(null, 0, 7, (short) 0, 0L, 0.0, false, true, null),
                Arrays.<Object>asList(DataConverter.toString(JSONObject.NULL), DataConverter.toInt(null),
                        DataConverter.toInt(JSONObject.NULL, 7), DataConverter.toShort(null), DataConverter.toLong(null),
                        DataConverter.toDouble(null), DataConverter.toBoolean(JSONObject.NULL),
                        DataConverter.toBoolean(null, true), DataConverter.toBigDecimal(null)));
        // toLong(3.9) expecting 3L shows truncation, not rounding; BigDecimal.equals compares
        // scale, so " 1.50 " must keep both decimals.
        assertEquals(Arrays.asList(12, 3L, 2.5, new BigDecimal("1.50"), true, true, false),
                Arrays.<Object>asList(DataConverter.toInt(" 12 "), DataConverter.toLong(3.9), DataConverter.toDouble("2.5"),
                        DataConverter.toBigDecimal(" 1.50 "), DataConverter.toBoolean(" TRUE"), DataConverter.toBoolean(true),
                        DataConverter.toBoolean("yes")));
        assertEquals(Timestamp.valueOf("2024-01-02 00:00:00"), DataConverter.toTimestamp("2024-01-02", "yyyy-MM-dd"));
    }

    @Test
    public void textThatDoesNotConvertThrows() {
        for (Runnable conversion : Arrays.<Runnable>asList(() -> DataConverter.toInt("1x"),
                () -> DataConverter.toBigDecimal("x"), () -> DataConverter.toDate("2024", "yyyy-MM-dd"))) {
            try {
                conversion.run();
                // fail throws AssertionError, which the catch does not take, so a conversion that
                // succeeds fails the test.
                fail("converted");
            } catch (IllegalArgumentException e) {
                // expected: NumberFormatException is one too
            }
        }
    }
}
