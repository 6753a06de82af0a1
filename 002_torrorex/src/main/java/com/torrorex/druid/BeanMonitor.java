/*
 * Marker interface that declares no methods.
 */
package com.torrorex.druid;

public interface BeanMonitor {

}
