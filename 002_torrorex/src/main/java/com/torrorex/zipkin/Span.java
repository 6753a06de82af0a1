package com.torrorex.zipkin;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A Zipkin span; its annotations list holds Annotation and BinaryAnnotation in the order added.
 */
@Data
public class Span {
    private String id;
    private String name;
    private String traceId;
    private String parentId;
    private final List<Object> annotations = new ArrayList<>();

    public void addAnnotation(Object annotation) {
        annotations.add(annotation);
    }
}
