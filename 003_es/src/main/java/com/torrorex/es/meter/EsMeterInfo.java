/*
 * Accumulates execution statistics for one statement: total and error counts, the longest single
 * time, calls in the current second with their peak, and time summed over the current minute with
 * its peak. initMeter publishes these to MetersManager.Meter_Registry as function counters and
 * gauges that read this object's getters. resetRate assigns the second and minute slots, and
 * addCount drops every call until it has run once. A newly seen request path makes addRequestPath
 * unregister and re-register all meters, so that the path tag matches the set.
 */
package com.torrorex.es.meter;

import com.beust.jcommander.internal.Lists;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.micrometer.core.instrument.FunctionCounter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.util.Assert;

/**
 * Statistics for one statement and call site, exposed as seven Micrometer meters tagged with the
 * call site and one path tag that joins up to 16 request paths with commas.
 */
public class EsMeterInfo {

    /**
     * Every metric name shares this prefix, for example "es.wall.count".
     */
    private static final String Monitor_Base = "es.wall.";
    private static final String Monitor_Count = Monitor_Base + "count";
    private static final String Monitor_ErrorCount = Monitor_Base + "error_count";
    private static final String Monitor_MaxTime = Monitor_Base + "max_time";
    private static final String Monitor_Rate = Monitor_Base + "rate";
    private static final String Monitor_MaxRate = Monitor_Base + "max_rate";
    private static final String Monitor_LastSumTime = Monitor_Base + "last_sum_time";
    private static final String Monitor_MaxSumTime = Monitor_Base + "max_sum_time";

    private static final String Monitor_Tag_ExecClassMethodWithLine = "exec_class_method_line";
    private static final String Monitor_Tag_Paths = "path";

    /**
     * es语句，全局可识别
     */
    private final String statement;

    private final String index;

    /**
     * es调用位置，全局可识别，方便定位代码位置
     */
    private final String classMethodWithLine;

    /**
     * A copy-on-write set lets concurrent adds run while initMeter joins a stable snapshot;
     * addRequestPath stops adding once it holds 16 entries.
     */
    private final Set<String> requestPaths = new CopyOnWriteArraySet<>();

    /**
     * 总执行数量
     */
    private final AtomicLong count = new AtomicLong(0L);

    /**
     * 错误数量
     */
    private final AtomicLong errorCount = new AtomicLong(0L);

    /**
     * 最大执行时间
     */
    private long maxTime = -1;
    /**
     * maxTime and maxRate each have a lock of their own, so their updates do not contend with each
     * other or with methods synchronized on this.
     */
    private final Object maxTimeLock = new Object();

    /**
     * 当前时槽，单位秒
     */
    private long rateTimeSlot = -1L;
    /**
     * Counts calls in the current second slot; resetRate zeroes it when the second changes, while
     * maxRate keeps the peak.
     */
    private final AtomicInteger rate = new AtomicInteger(0);

    /**
     * 最大频率
     */
    private int maxRate = -1;
    private final Object maxRateLock = new Object();

    /**
     * 当前时槽，分钟
     */
    private long sumTimeSlot = -1L;
    /**
     * 这个累积时间是根据时槽切换的，如果时槽切换了，会立刻重置了
     * lastSum返回真实的累积时间会有误差
     */
    private final AtomicLong lastSumTime = new AtomicLong(0L);
    /**
     * 单位时间内累积时间的最大值
     */
    private long maxSumTime = -1L;

    private FunctionCounter monitorCount;
    private FunctionCounter monitorErrorCount;
    private Gauge monitorMaxTime;
    private Gauge monitorRate;
    private Gauge monitorMaxRate;
    private FunctionCounter monitorLastSumTime;
    private FunctionCounter monitorMaxSumTime;

    /**
     * Holds the meters registered by initMeter, so that removeMeter can unregister them.
     */
    private List<Meter> selfMeterList;


    /**
     * statement must contain text, otherwise Assert.hasText throws IllegalArgumentException; index
     * and call site are not checked, and no meter is registered until initMeter runs.
     */
    public EsMeterInfo(String statement, String index, String classMethodWithLine) {
        Assert.hasText(statement, "statement不能为空");
        this.statement = statement;
        this.index = index;
        this.classMethodWithLine = classMethodWithLine;
        this.selfMeterList = Lists.newArrayList(7);
    }

    /**
     * The seven meters share the call-site tag and a path tag joined in insertion order, for
     * example paths "/a" then "/b" give "/a,/b"; an empty set gives an empty tag value. Values are
     * read lazily through the getters when the registry is scraped.
     */
    public void initMeter() {
        String paths = String.join(",", requestPaths);
        monitorCount = FunctionCounter.builder(Monitor_Count, this, EsMeterInfo::getCount)
                .tag(Monitor_Tag_ExecClassMethodWithLine, classMethodWithLine)
                .tag(Monitor_Tag_Paths, paths)
                .description("SQL执行总次数")
                .register(MetersManager.Meter_Registry);
        selfMeterList.add(monitorCount);

        monitorErrorCount = FunctionCounter.builder(Monitor_ErrorCount, this, EsMeterInfo::getErrorCount)
                .tag(Monitor_Tag_ExecClassMethodWithLine, classMethodWithLine)
                .tag(Monitor_Tag_Paths, paths)
                .description("SQL执行错误次数")
                .register(MetersManager.Meter_Registry);
        selfMeterList.add(monitorErrorCount);

        monitorMaxTime = Gauge.builder(Monitor_MaxTime, this, EsMeterInfo::getMaxTime)
                .tag(Monitor_Tag_ExecClassMethodWithLine, classMethodWithLine)
                .tag(Monitor_Tag_Paths, paths)
                .description("最大执行时间")
                .register(MetersManager.Meter_Registry);
        selfMeterList.add(monitorMaxTime);

        monitorRate = Gauge.builder(Monitor_Rate, this, EsMeterInfo::getRate)
                .tag(Monitor_Tag_ExecClassMethodWithLine, classMethodWithLine)
                .tag(Monitor_Tag_Paths, paths)
                .description("当前单位时间内的速率")
                .register(MetersManager.Meter_Registry);
        selfMeterList.add(monitorRate);

        monitorMaxRate = Gauge.builder(Monitor_MaxRate, this, EsMeterInfo::getMaxRate)
                .tag(Monitor_Tag_ExecClassMethodWithLine, classMethodWithLine)
                .tag(Monitor_Tag_Paths, paths)
                .description("最大执行速率")
                .register(MetersManager.Meter_Registry);
        selfMeterList.add(monitorMaxRate);

        monitorLastSumTime = FunctionCounter.builder(Monitor_LastSumTime, this, EsMeterInfo::getLastSumTime)
                .tag(Monitor_Tag_ExecClassMethodWithLine, classMethodWithLine)
                .tag(Monitor_Tag_Paths, paths)
                .description("上一次单位时间内的总执行时间")
                .register(MetersManager.Meter_Registry);
        selfMeterList.add(monitorLastSumTime);

        monitorMaxSumTime = FunctionCounter.builder(Monitor_MaxSumTime, this, EsMeterInfo::getMaxSumTime)
                .tag(Monitor_Tag_ExecClassMethodWithLine, classMethodWithLine)
                .tag(Monitor_Tag_Paths, paths)
                .description("单位时间内总执行时间的最大值")
                .register(MetersManager.Meter_Registry);
        selfMeterList.add(monitorMaxSumTime);
    }

    /**
     * Removal goes through MetersManager against its current registry; null entries are skipped.
     */
    public void removeMeter() {
        selfMeterList.forEach(this::resetSelfMonitorMeter);
    }

    private void resetSelfMonitorMeter(Meter meter) {
        if (meter != null) {
            MetersManager.remove(meter);
        }
    }


    /**
     * A null path is ignored, and so is any path once 16 are held; meters are re-registered only
     * when add reports the path as new, and locking on the set serialises each remove-and-init
     * pair.
     */
    public void addRequestPath(String requestPath) {
        if (requestPaths.size() < 16 && requestPath != null) {
            if (requestPaths.add(requestPath)) {
                synchronized (requestPaths) {
                    removeMeter();
                    initMeter();
                }
            }
        }
    }

    /**
     * An error also counts toward the total, but it changes no time, rate or path statistic.
     */
    public void addErrorCount() {
        errorCount.incrementAndGet();
        count.incrementAndGet();
    }

    /**
     * Both slots are -1 only before the first resetRate, so until then a call is dropped entirely,
     * including from count.
     */
    public void addCount(long time, String requestPath) {
        if (rateTimeSlot < 0 && sumTimeSlot < 0) {
            return;
        }
        synchronized (maxTimeLock) {
            if (maxTime < time) {
                maxTime = time;
            }
        }
        // Running total for the current minute: calls of 30 ms and 50 ms give 80. maxSumTime is
        // updated under the same lock as resetRate.
        long sumTime = lastSumTime.addAndGet(time);
        synchronized (this) {
            if (maxSumTime < sumTime) {
                maxSumTime = sumTime;
            }
        }
        // The value after the increment is this call's position within the current second; the
        // third call in a second gives 3 and raises maxRate to 3 if it was lower.
        int currentRate = rate.incrementAndGet();
        synchronized (maxRateLock) {
            if (maxRate < currentRate) {
                maxRate = currentRate;
            }
        }

        // 路径是可选的，通过请求路径可以定位业务接口
        addRequestPath(requestPath);
        // The total is incremented last, after the time, rate and path updates.
        count.incrementAndGet();
    }

    /**
     * Synchronized on this, the same monitor that guards the maxSumTime update in addCount. At
     * 125,000 ms, for example, the second slot is 125 and the minute slot is 125 / 60 = 2. A new
     * second zeroes rate. A new minute swaps lastSumTime to 0 and keeps the finished minute's sum
     * as the peak if it is larger.
     */
    public synchronized void resetRate() {
        long currentTimeMillis = System.currentTimeMillis();
        long rateTimeSlot = currentTimeMillis / 1000L;
        long sumTimeSlot = rateTimeSlot / 60L;
        // Both longs are boxed, and Objects.equals compares their values.
        if (!Objects.equals(rateTimeSlot, this.rateTimeSlot)) {
            this.rateTimeSlot = rateTimeSlot;
            this.rate.set(0);
        }

        if (!Objects.equals(sumTimeSlot, this.sumTimeSlot)) {
            // 分钟时槽有变动，意味着lastSumTime里面的值是一个完整的分钟
            // 如果是最大值，记录一下
            this.sumTimeSlot = sumTimeSlot;
            long sumTime = lastSumTime.getAndSet(0L);
            if (sumTime > 0 && maxSumTime < sumTime) {
                maxSumTime = sumTime;
            }
        }
    }

    @JsonIgnore
    public long getHealthScore() {
        return maxSumTime * -1;
    }

    @JsonIgnore
    public long getSumTimeSlot() {
        return sumTimeSlot;
    }

    public String getStatement() {
        return statement;
    }

    public String getClassMethodWithLine() {
        return classMethodWithLine;
    }

    public long getCount() {
        return count.get();
    }

    public long getErrorCount() {
        return errorCount.get();
    }

    public long getRateTimeSlot() {
        return rateTimeSlot;
    }

    public int getRate() {
        return rate.get();
    }

    /**
     * Returns the live concurrent set itself, not a copy.
     */
    public Set<String> getRequestPaths() {
        return requestPaths;
    }

    /**
     * Stays -1 until addCount records its first call.
     */
    public long getMaxTime() {
        return maxTime;
    }

    public int getMaxRate() {
        return maxRate;
    }

    public long getLastSumTime() {
        return lastSumTime.get();
    }

    public long getMaxSumTime() {
        return maxSumTime;
    }

    @Override
    public String toString() {
        return "EsMeterInfo(" +
                "classMethodWithLine=" + getClassMethodWithLine() +
                ", requestPaths=" + getRequestPaths() +
                ", count=" + getCount() +
                ", errorCount=" + getErrorCount() +
                ", maxTime=" + getMaxTime() +
                ", rateTimeSlot=" + getRateTimeSlot() +
                ", rate=" + getRate() +
                ", maxRate=" + getMaxRate() +
                ", sumTimeSlot=" + getSumTimeSlot() +
                ", lastSumTime=" + getLastSumTime() +
                ", maxSumTime=" + getMaxSumTime() +
                ", selfMeterList=" + selfMeterList +
                ")";
    }
}
