/*
 * Returns the current time as a new Date on each call.
 */
package com.torrorex;

import java.util.Date;

public class DateUtils {

    public static Date now() {
        return new Date();
    }
}
