/*
 * Classifies a request as static content when its URI path starts with /static or ends with one of
 * the listed file extensions.
 */
package com.torrorex.metrics;

import javax.servlet.http.HttpServletRequest;

public class FilterUtils {

    public static boolean isPass(HttpServletRequest httpRequest) {
        String thisUrl = httpRequest.getRequestURI();

        // Matching is case-sensitive, so a path ending in .PNG is not classified as static.
        if (thisUrl.startsWith("/static")
                || thisUrl.endsWith(".css")
                || thisUrl.endsWith(".jpg")
                || thisUrl.endsWith(".jpeg")
                || thisUrl.endsWith(".html")
                || thisUrl.endsWith(".js")
                || thisUrl.endsWith(".png")
                || thisUrl.endsWith(".gif")
                || thisUrl.endsWith(".map")
        ) {
            return true;
        }

        return false;
    }
}
