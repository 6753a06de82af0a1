/*
 * Collects per-call-site statistics for ElasticSearch executions and enforces rate limits on them.
 * Callers pass start time, index, statement and outcome to record, which finds the call site from
 * the stack trace. It updates a shared map of EsMeterInfo keyed by that site, then checks the
 * site's rate against the configured limits. initWithConfig must run first; it also starts a
 * background task that resets each entry's rate every 50 ms and trims the map back to the
 * configured maximum. The map is kept bounded by evicting the entries with the highest health
 * score.
 */
package com.torrorex.es.meter.interceptor;

import com.torrorex.es.config.EsWallConfig;
import com.torrorex.es.exception.EsExecRateLimiterException;
import com.torrorex.es.meter.EsMeterInfo;
import com.torrorex.es.meter.utils.ClassMethodUtils;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * <p>
 * ElasticSearch模板方法的拦截器
 * </p>
 *
 */
public class EsWallInterceptor {
    private final static Logger log = LoggerFactory.getLogger(EsWallInterceptor.class);
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private volatile static EsWallInterceptor instance;
    /**
     * Shared by record callers and the scheduler thread, and keyed by class-method-line strings,
     * so one source location has one entry whatever index or statement it uses.
     */
    public final static ConcurrentHashMap<String, EsMeterInfo> METER_INFO_MAP = new ConcurrentHashMap<>();
    /**
     * Read and set only inside the synchronized init, so the scheduler starts at most once even if
     * initWithConfig is called repeatedly.
     */
    private boolean initialized = false;
    /**
     * Null until initWithConfig runs; record treats null as disabled.
     */
    private EsWallConfig esWallConfig;

    public static EsWallInterceptor getInstance() {
        if (instance == null) {
            synchronized (EsWallInterceptor.class) {
                if (instance == null) {
                    instance = new EsWallInterceptor();
                }
            }
        }
        return instance;
    }

    private EsWallInterceptor() {
    }

    /**
     * 设置配置并启动定时任务
     *
     * @param esWallConfig 配置参数
     */
    public void initWithConfig(EsWallConfig esWallConfig) {
        Assert.notNull(esWallConfig, "esWallConfig不能为空");
        this.esWallConfig = esWallConfig;
        // A later call replaces the config, but init returns early; the running scheduler then
        // reads the new limits through this field.
        init();
    }

    /**
     * 统计ES执行次数,累计执行次数
     */
    public void record(long startTime, String index, String statement, boolean success, int upperLevel) {
        // Until initWithConfig runs, calls are ignored. A call over its site's rate limit throws
        // EsExecRateLimiterException; other failures below are logged and never reach the caller.
        if (esWallConfig == null) {
            return;
        }
        try {
            //计算执行耗时
            long cost = System.currentTimeMillis() - startTime;
            String requestPath = getRequestPath();
            String classMethodWithLine = ClassMethodUtils.getClassMethodWithLine(upperLevel);
            log.debug("### 执行es耗时: {}ms | 状态={} | requestPath={} | classMethodWithLine={} | statement={}", cost, success ? "成功" : "失败", requestPath, classMethodWithLine, statement);
            // Statistics are updated before the check; if the site has no entry, for example a new
            // site dropped because the map was full, rateLimiterCheck does nothing.
            setEsMeterInfo(classMethodWithLine, index, statement, cost, success, requestPath);
            rateLimiterCheck(classMethodWithLine);
        } catch (EsExecRateLimiterException ex) {
            // Rethrown so the limit reaches the caller instead of being swallowed by the generic
            // handler below.
            throw ex;
        } catch (Exception ex) {
            log.error("EsWallInterceptor record error:" + ex.getMessage(), ex);
        }
    }

    private synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // 启动定时线程
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
                r -> {
                    Thread thread = new Thread(r, "Es-Wall-Thread");
                    thread.setDaemon(true);
                    return thread;
                });
        // First runs 50 ms after init and then every 50 ms on one daemon thread, which does not
        // keep the JVM alive; resetRate is guarded per entry so one failure does not skip the
        // rest.
        scheduler.scheduleAtFixedRate(() -> {
            METER_INFO_MAP.forEach(
                    (classMethodWithLine, meterInfo) -> {
                        try {
                            meterInfo.resetRate();
                        } catch (Exception e) {
                            log.warn("Calculate Execution Rate Exception", e);
                        }
                    }
            );
            // Runs after the rate reset in the same tick and removes whatever the record-side
            // trimming left above the maximum.
            resizeMeterInfoMapCapacity();
        }, 50L, 50L, TimeUnit.MILLISECONDS);
    }

    /**
     * 获取当前请求路径
     */
    private String getRequestPath() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // instanceof is also false for null, so outside a servlet request, such as on a background
        // thread, the path is null.
        if (!(requestAttributes instanceof ServletRequestAttributes)) {
            return null;
        }
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) requestAttributes;
        HttpServletRequest request = servletRequestAttributes.getRequest();
        return request.getRequestURI();
    }

    /**
     * 频率限制
     */
    private void rateLimiterCheck(String execClassMethodWithLine) {
        EsMeterInfo esMeterInfo = METER_INFO_MAP.get(execClassMethodWithLine);
        if (esMeterInfo == null) {
            return;
        }
        //当前执行速率
        esWallConfig.getRateLimiter().forEach(
                (maxRate, sqlList) -> {
                    //当前执行超过最大。   同时当前被统计的参与判断命中的类在 被控制的sqlList中
                    if (maxRate <= esMeterInfo.getRate() && sqlList.contains(execClassMethodWithLine)) {
                        log.error("sql执行速度超过了最大的速率限制，sqlInfo -> {}", esMeterInfo);
                        // Thrown from inside the forEach lambda, which ends the iteration and
                        // propagates out through record.
                        throw new EsExecRateLimiterException(String.format("es执行速度超过了最大的速率限制，当前执行速率:%s|限制速率:%s|execClassMethod=[%s]", esMeterInfo.getRate(), maxRate, esMeterInfo.getClassMethodWithLine()));
                    }
                }
        );
    }

    /**
     * 注册查询参数到map中
     *
     * @param classMethodWithLine 类名、方法名和代码行号
     * @param index               索引名
     * @param statement           DSL语句
     * @param time                执行时间（毫秒）
     * @param success             执行结果
     * @param requestPath         请求路径
     */
    private void setEsMeterInfo(String classMethodWithLine, String index, String statement, long time, boolean success, String requestPath) {
        // 容量超过配置值,直接丢弃
        if (METER_INFO_MAP.size() >= esWallConfig.getMaxCacheCount()) {
            // When the map is full, even calls from sites already in it are not counted.
            log.warn("METER_INFO_MAP空间已满，无法收集更多的ES信息，当前容量:{} | 目标容量:{}", METER_INFO_MAP.size(), esWallConfig.getMaxCacheCount());
            return;
        }
        // computeIfAbsent creates at most one entry per key, so concurrent first calls from one
        // site share a single entry; the creating call's request path is registered on it.
        EsMeterInfo esMeterInfo = METER_INFO_MAP.computeIfAbsent(classMethodWithLine, k -> {
            EsMeterInfo newEsMeterInfo = new EsMeterInfo(statement, index, classMethodWithLine);
            newEsMeterInfo.addRequestPath(requestPath);
            return newEsMeterInfo;
        });
        if (success) {
            esMeterInfo.addCount(time, requestPath);
        } else {
            esMeterInfo.addErrorCount();
        }
        if (log.isDebugEnabled()) {
            log.debug("esMeterInfo -> {}", esMeterInfo);
        }
        // 空间接近限制，提前预留空间,下次新增时直接丢弃
        int removeSize = 8;
        // Trimming starts once the map is within 8 of the maximum. With a maximum of 100 and 92
        // entries, fromIndex is 84, the sorted list is cut to positions 84 to 91, and 8 entries
        // are removed, leaving 84.
        int fromIndex = METER_INFO_MAP.size() - removeSize;
        if (fromIndex < 0 || METER_INFO_MAP.size() < esWallConfig.getMaxCacheCount() - removeSize) {
            return;
        }
        // Sorted ascending by health score, so the tail cut below holds the highest scores; the
        // entry just added can be among them.
        List<EsMeterInfo> esMeterInfos = METER_INFO_MAP.values().stream()
                .sorted(Comparator.comparingLong(EsMeterInfo::getHealthScore))
                .collect(Collectors.toList());
        int toIndex = esMeterInfos.size();
        // The list is a fresh snapshot and other threads may remove entries after size was read,
        // so this keeps subList from starting past the end.
        if (fromIndex > toIndex) {
            return;
        }
        esMeterInfos = esMeterInfos.subList(fromIndex, toIndex);
        esMeterInfos.forEach(removed -> {
            METER_INFO_MAP.remove(removed.getClassMethodWithLine());
            removed.removeMeter();
        });
        log.info("METER_INFO_MAP容量调整完成，当前容量:{} | 目标容量:{}", METER_INFO_MAP.size(), esWallConfig.getMaxCacheCount());
    }

    /**
     * Keeps the first maxCacheCount entries in ascending health-score order and removes the rest:
     * with a maximum of 100 and 103 entries, subList(100, 103) removes the three highest-scoring
     * entries.
     */
    private void resizeMeterInfoMapCapacity() {
        if (METER_INFO_MAP.size() <= esWallConfig.getMaxCacheCount()) {
            return;
        }
        log.info("开始调整METER_INFO_MAP容量，当前容量:{} | 目标容量:{}", METER_INFO_MAP.size(), esWallConfig.getMaxCacheCount());
        List<EsMeterInfo> esMeterInfoList = METER_INFO_MAP.values().stream()
                .sorted(Comparator.comparingLong(EsMeterInfo::getHealthScore))
                .collect(Collectors.toList());
        esMeterInfoList = esMeterInfoList.subList(esWallConfig.getMaxCacheCount(), esMeterInfoList.size());
        esMeterInfoList.forEach(esMeterInfo -> {
            METER_INFO_MAP.remove(esMeterInfo.getClassMethodWithLine());
            esMeterInfo.removeMeter();
        });
        log.info("METER_INFO_MAP容量调整完成，当前容量:{} | 目标容量:{}", METER_INFO_MAP.size(), esWallConfig.getMaxCacheCount());
    }

}
