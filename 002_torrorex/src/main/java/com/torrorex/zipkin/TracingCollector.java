/*
 * Records timing data for one traced call and writes it as JSON to the "ZIPKIN" logger. After
 * create, beforeInvoke must run first: it puts a root span holding a timestamped annotation at the
 * front of the spans list. addException and afterInvoke both read spans.get(0) and its first
 * annotation, turning that start time into a duration in microseconds, and afterInvoke then logs
 * the list.
 */
package com.torrorex.zipkin;

import com.torrorex.DateUtils;
import com.torrorex.YvanUtil;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TracingCollector {

    final Logger LOGGERZIPKIN = LoggerFactory.getLogger("ZIPKIN");

    private TracingCollectorType tracingCollectorType;

    private String serviceName;

    private String fullName;

    private String traceId;

    private String id;

    private String parentId;

    private Integer port;

    /**
     * Newest root span sits at index 0, and spans stay in the list for the collector's lifetime.
     */
    private ArrayList<Span> spans;

    private TracingCollector() {
        spans = new ArrayList<Span>();
    }

    /**
     * The private constructor makes this the only way to build a collector; id and parentId are
     * stored as given, null included.
     */
    public static TracingCollector create(String applicationName, Integer port, String traceId, String id,
                                          String parentId, TracingCollectorType tracingCollectorType) {
        TracingCollector tracingCollector = new TracingCollector();
        tracingCollector.setServiceName(applicationName);
        tracingCollector.setPort(port);
        // A null trace id starts a new trace with a generated id.
        traceId = traceId == null ? YvanUtil.createUUID() : traceId;
        tracingCollector.setTraceId(traceId);
        tracingCollector.setId(id);
        tracingCollector.setParentId(parentId);
        tracingCollector.setTracingCollectorType(tracingCollectorType);
        return tracingCollector;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public TracingCollectorType getTracingCollectorType() {
        return tracingCollectorType;
    }

    public void setTracingCollectorType(TracingCollectorType tracingCollectorType) {
        this.tracingCollectorType = tracingCollectorType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * Each span copies the collector's ids and uses the service name, not fullName, as its name.
     */
    private Span createSpan() {
        Span span = new Span();
        span.setId(getId());
        span.setName(getServiceName());
        span.setTraceId(getTraceId());
        span.setParentId(getParentId());
        return span;
    }

    private Annotation createAnnotation() {
        Annotation annotation = new Annotation();
        Endpoint endpoint = new Endpoint();
        endpoint.setIpv4(YvanUtil.getHostIp());
        endpoint.setPort(getPort());
        endpoint.setServiceName(getServiceName());
        annotation.setEndpoint(endpoint);
        // timestamp in microseconds
        annotation.setTimestamp(DateUtils.now().getTime() * 1000);
        // tracingCollectorType must be set before beforeInvoke, since its name becomes the
        // annotation value.
        annotation.setValue(tracingCollectorType.getName());
        return annotation;
    }

    private BinaryAnnotation createAnnotation(String key, String value) {
        BinaryAnnotation binaryAnnotation = new BinaryAnnotation();
        Endpoint endpoint = new Endpoint();
        endpoint.setIpv4(YvanUtil.getHostIp());
        endpoint.setPort(getPort());
        endpoint.setServiceName(getServiceName());
        binaryAnnotation.setEndpoint(endpoint);
        binaryAnnotation.setKey(key);
        binaryAnnotation.setValue(value);
        return binaryAnnotation;
    }

    private BinaryAnnotation createExceptionAnnotation(Exception ex) {
        return createAnnotation("exception", ex.getMessage());
    }

    public void beforeInvoke() {
        // With Thread.getStackTrace, index 0 is getStackTrace itself and index 1 is beforeInvoke.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // index 2 is the caller of beforeInvoke
        String className = stackTraceElements[2].getClassName();
        String methodName = stackTraceElements[2].getMethodName();
        // fullName is kept only on the collector; it does not reach the span or the log.
        setFullName(className + "-" + methodName);
        Span rootSpan = createSpan();
        Annotation annotation = createAnnotation();
        rootSpan.addAnnotation(annotation);
        // Inserting at the front makes this span the one the later calls read.
        spans.add(0, rootSpan);
    }

    public void addException(Exception ex) {
        // Throws IndexOutOfBoundsException if beforeInvoke has not run, since spans is then empty.
        Span rootSpan = spans.get(0);
        Annotation beforeInvokeAnnotation = (Annotation) rootSpan.getAnnotations().get(0);
        BinaryAnnotation exceptionAnnotation = createExceptionAnnotation(ex);
        if (beforeInvokeAnnotation != null && beforeInvokeAnnotation.getTimestamp() != null) {
            // Both values are in microseconds: a start at 1000 ms is stored as 1000000, so ending
            // at 1005 ms gives 1005000 - 1000000 = 5000, i.e. 5 ms.
            exceptionAnnotation.setDuration(DateUtils.now().getTime() * 1000 - beforeInvokeAnnotation.getTimestamp());
        }
        rootSpan.addAnnotation(exceptionAnnotation);
    }

    public void afterInvoke() {
        afterInvoke(null);
    }

    /**
     * A non-null traceId replaces the root span's trace id only; the collector's own traceId stays
     * as it was.
     */
    public void afterInvoke(String traceId) {
        Span rootSpan = spans.get(0);
        if (traceId != null) {
            rootSpan.setTraceId(traceId);
        }
        // The cast holds because beforeInvoke added this Annotation first; addException only
        // appends after it.
        Annotation beforeInvokeAnnotation = (Annotation) rootSpan.getAnnotations().get(0);
        if (beforeInvokeAnnotation != null && beforeInvokeAnnotation.getTimestamp() != null) {
            beforeInvokeAnnotation.setDuration(DateUtils.now().getTime() * 1000 - beforeInvokeAnnotation.getTimestamp());
        }
        // Serializes the whole spans list, not just the root span.
        LOGGERZIPKIN.info(YvanUtil.toJson(spans));
    }

}
