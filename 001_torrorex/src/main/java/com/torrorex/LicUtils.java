/*
 * Logs the title line, then one info line for each settings entry, in the map's iteration order.
 */
package com.torrorex;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Start-up banner of a platform component.
 */
public class LicUtils {

    public static void printBanner(Logger log, String title, Map<String, Object> settings) {
        log.info("==== {} ====", title);
        settings.forEach((key, value) -> log.info("{}: {}", key, value));
    }
}
