/*
 * Binds the property yvan.relativeDirectory, which YvanConfiguration copies into its static field
 * at startup; the value stays null when the property is unset.
 */
package com.torrorex;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = YvanProperties.PREFIX)
public class YvanProperties {

    public static final String PREFIX = "yvan";

    private String relativeDirectory;

    public String getRelativeDirectory() {
        return relativeDirectory;
    }

    public void setRelativeDirectory(String relativeDirectory) {
        this.relativeDirectory = relativeDirectory;
    }
}
