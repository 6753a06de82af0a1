/*
 * Turns loosely typed values into numbers and strings. Each typed parser hands its text to one
 * generic helper. That helper trims the text and gives the caller's fallback for null text or a
 * NumberFormatException. asInteger and NI send any object that is not a Number through its
 * toString first.
 */
package com.torrorex;

import java.math.BigDecimal;
import java.util.function.Function;

/**
 * Lenient conversions: a null or unparsable value gives the fallback instead of an exception.
 */
public class Conv {

    public static Integer asInteger(Object value, Integer fallback) {
        if (value instanceof Number) {
            // Number values skip text parsing, and intValue truncates and wraps: 3.9 gives 3, and
            // a Long of 4294967297 gives 1.
            return ((Number) value).intValue();
        }
        // Any other object is parsed from its text, so " 42 " gives 42, while "abc" or "1.5" give
        // the fallback.
        return NIorNull(value == null ? null : value.toString(), fallback);
    }

    public static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    public static Integer NIorNull(String text, Integer fallback) {
        return parse(text, Integer::valueOf, fallback);
    }

    public static Long NLorNull(String text, Long fallback) {
        return parse(text, Long::valueOf, fallback);
    }

    public static Double NDBorNull(String text, Double fallback) {
        return parse(text, Double::valueOf, fallback);
    }

    public static BigDecimal NDec(String text, BigDecimal fallback) {
        return parse(text, BigDecimal::new, fallback);
    }

    public static int NI(Object value) {
        return asInteger(value, 0);
    }

    public static String NS(Object value) {
        // Unlike asString, a null value gives "" here rather than null.
        return value == null ? "" : value.toString();
    }

    private static <T> T parse(String text, Function<String, T> parser, T fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            // Only NumberFormatException is caught. Trimming first lets " 7 " parse as 7 for the
            // Integer, Long and BigDecimal parsers.
            return parser.apply(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
