/*
 * Holds the static registry that EsMeterInfo registers its meters into, which starts as
 * Micrometer's global composite registry. initMeterRegistry replaces it and rejects null. Both
 * remove overloads unregister from whichever registry is current at the time of the call.
 */
package com.torrorex.es.meter;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;

import org.springframework.util.Assert;

public class MetersManager {

    /**
     * Public and reassignable; meters registered before initMeterRegistry swaps it stay in the
     * earlier registry.
     */
    public static CompositeMeterRegistry Meter_Registry = Metrics.globalRegistry;

    public static void initMeterRegistry(CompositeMeterRegistry meterRegistry) {
        Assert.notNull(meterRegistry, "meterRegistry 不能为 null");
        Meter_Registry = meterRegistry;
    }

    public static Meter remove(Meter.Id id) {
        return Meter_Registry.remove(id);
    }

    public static Meter remove(Meter meter) {
        return Meter_Registry.remove(meter);
    }
}
