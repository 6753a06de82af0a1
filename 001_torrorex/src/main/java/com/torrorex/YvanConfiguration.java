/*
 * Copies the yvan.relativeDirectory property into a static field once Spring has injected the
 * properties bean, so static callers can rewrite "./"-prefixed locations against it.
 * tryReplaceRelativeDirectory returns its input unchanged until afterPropertiesSet has run, and
 * whenever the configured directory is null or empty.
 */
package com.torrorex;

import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

@Configuration
@EnableConfigurationProperties(YvanProperties.class)
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE + 10)
public class YvanConfiguration implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(YvanConfiguration.class);

    public static String YvanRelativeDirectory="";

    @Autowired
    private YvanProperties properties;

    @Override
    public void afterPropertiesSet() throws Exception {
        YvanRelativeDirectory=properties.getRelativeDirectory();
    }

    // Resolves a "./"-prefixed location against the configured relative directory
    public static String tryReplaceRelativeDirectory(String location) {

        if(Strings.isNullOrEmpty(location)){
            return location;
        }

        if(Strings.isNullOrEmpty(YvanRelativeDirectory)){
            return location;
        }

        if(location.startsWith("./")){
            // Only the leading dot is dropped and the slash is kept. With directory "/opt/app",
            // "./conf/a.xml" becomes "/opt/app/conf/a.xml".
            return YvanRelativeDirectory+location.substring(1);
        }


        return location;
    }
}
