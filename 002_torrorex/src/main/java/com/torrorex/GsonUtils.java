/*
 * Converts between objects and JSON strings. Object2Json and Json2Object build a new Gson on each
 * call, while jsonToObj reuses one shared static Jackson ObjectMapper and wraps any parse failure
 * in an unchecked RuntimeException.
 */
package com.torrorex;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

public class GsonUtils {
    private static ObjectMapper objectMapper = new ObjectMapper();
    static{
        objectMapper.writerWithDefaultPrettyPrinter();
    }
   
	/**
	 * 
	 * @param object
	 *            列表或者对象
	 */
	public static <T> String Object2Json(T object) { // 将对象装化为json格式
		Gson gson = new Gson();
		return gson.toJson(object);
	}

	/**
	 * 
	 * @param type
	 *            Object.class
	 */
	@SuppressWarnings("unchecked")
	public static <T> T Json2Object(String json, Class<T> type) { // 将json化为对象
		Gson gson = new Gson();
		return gson.fromJson(json, type);
	}
	/**
     * 将字符串转成指定的类型
     * @param jsonStr 要转换的JSON类型的字符串
     * @param clazz 要转换成的类
     */
    public static <T> T jsonToObj(String jsonStr, Class<T> clazz){
        // Jackson's checked exceptions are wrapped so callers need no throws clause.
        try {
            return objectMapper.readValue(jsonStr, clazz);
        } catch (Exception e) {
            throw  new RuntimeException(e);
        }
    }
}
