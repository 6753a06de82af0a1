/*
 * Writes a PageDb to JSON as an object with only size, current and total, in that order, leaving
 * out the records and the other Page fields. The shared MODULE is filled once at class load, and
 * it is what PageDb registers on the mappers.
 */
package com.torrorex.platform.mvc;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

public class PageDbSerializer extends JsonSerializer<PageDb> {

    public static final SimpleModule MODULE = new SimpleModule();

    static {
        MODULE.addSerializer(PageDb.class, new PageDbSerializer());
    }

    @Override
    public void serialize(PageDb pagination, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
        Map<String, Object> map = Maps.newLinkedHashMap();
        map.put("size", pagination.getSize());
        map.put("current", pagination.getCurrent());
        map.put("total", pagination.getTotal());
        gen.writeObject(map);
    }

}
