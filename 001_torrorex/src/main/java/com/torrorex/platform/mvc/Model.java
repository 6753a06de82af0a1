/*
 * Wraps every REST reply in one shape: a success flag, a message, the payload, and optional
 * pagination, metadata, SQL list and process-start data. Static factories fill the common success
 * and failure cases, and the setters return this so calls chain. Pagination and metadata are left
 * out of JSON when null. The bpm value never appears in JSON but stays readable in Java.
 */
package com.torrorex.platform.mvc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * 接口的统一返回结构
 *
 */

@Schema(title = "Rest返回对象")
public class Model<T> {

    /**
     * The success factories set the message to 操作成功. The failure factories set only the given
     * message, and data stays null unless it is passed.
     */
    public static <T> Model<T> newSuccess(T data) {
        return new Model<T>().setData(data).setSuccess(true).setMsg("操作成功");
    }

    public static <T> Model<T> newSuccess(T data, Object bpm) {
        return new Model<T>().setData(data).setBpm(bpm).setSuccess(true).setMsg("操作成功");
    }

    public static <T> Model<T> newSuccess(PageDb pagination, T data) {
        return new Model<T>().setData(data).setSuccess(true).setMsg("操作成功").setPagination(pagination);
    }

    public static <T> Model<T> newSuccess(PageDb pagination, T data, Object metaData) {
        return new Model<T>().setData(data).setSuccess(true).setMsg("操作成功").setPagination(pagination).setMetaData(metaData);
    }

    public static <T> Model<T> newFail(String msg) {
        return new Model<T>().setMsg(msg).setSuccess(false);
    }

    public static <T> Model<T> newFail(String msg, T data) {
        return new Model<T>().setSuccess(false).setMsg(msg).setData(data);
    }

    /**
     * Opens an SqlContext just for the constructor and keeps what SqlContext.current() returns
     * while it is open. The context is closed before the constructor ends, so every Model and
     * ModelOps records it at creation time.
     */
    public Model() {
        try (SqlContext ctx = new SqlContext()) {
            this.sqls = SqlContext.current();
        }
    }

    /**
     * 业务执行是否成功
     */
    @Schema(title = "业务是否成功")
    private boolean success = false;

    /**
     * 消息提示
     */
    @Schema(title = "消息提示")
    private String msg = "";

    /**
     * 返回数据体
     */
    @Schema(title = "返回数据")
    private T data;

    /**
     * 分页属性
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Schema(title = "分页属性")
    private PageDb pagination;

    /**
     * Like pagination, this is omitted from JSON output when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Schema(title = "元数据描述")
    private Object metaData;

    @Schema(title = "Sqls")
    private List<String> sqls;

    /**
     * bpm启动流程数据
     */
    @JsonIgnore
    @Schema(title = "Bpm启动流程数据")
    private Object bpm;

    public boolean isSuccess() {
        return success;
    }

    public Model<T> setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public Model<T> setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public T getData() {
        return data;
    }

    public Model<T> setData(T data) {
        this.data = data;
        return this;
    }

    public PageDb getPagination() {
        return pagination;
    }

    public Model<T> setPagination(PageDb pagination) {
        this.pagination = pagination;
        return this;
    }

    public Object getMetaData() {
        return metaData;
    }

    public Model<T> setMetaData(Object metaData) {
        this.metaData = metaData;
        return this;
    }

    public Object getBpm() {
        return bpm;
    }

    public Model<T> setBpm(Object bpm) {
        this.bpm = bpm;
        return this;
    }
}
