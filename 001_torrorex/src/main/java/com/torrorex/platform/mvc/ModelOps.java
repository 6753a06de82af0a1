/*
 * Provides Model<Object> replies pre-filled for common write operations: success with or without
 * an affected-row count, and failure with a message and optional data. Each factory builds through
 * the Model constructor, so the SQL list is captured as for any Model.
 */
package com.torrorex.platform.mvc;

/**
 * 一些常用的Model对象,其中返回结果为Object
 *
 */

public class ModelOps extends Model<Object> {

    /**
     * 操作成功
     */
    public static ModelOps newSuccess() {
        ModelOps ops = new ModelOps();
        ops.setSuccess(true);
        ops.setMsg("操作成功");
        return ops;
    }

    /**
     * 操作成功
     */
    public static ModelOps newSuccess(int rowAffect) {
        ModelOps ops = new ModelOps();
        ops.setSuccess(true);
        ops.setMsg("操作成功");
        // The int count is boxed to an Integer and stored as the data.
        ops.setData(rowAffect);
        return ops;
    }

    /**
     * 操作失败
     */
    public static ModelOps newFail(String msg) {
        ModelOps ops = new ModelOps();
        ops.setSuccess(false);
        ops.setMsg(msg);
        return ops;
    }

    /**
     * 操作失败 携带的返回结果
     */
    public static ModelOps newFail(String msg, Object data) {
        ModelOps ops = new ModelOps();
        ops.setSuccess(false);
        ops.setMsg(msg);
        ops.setData(data);
        return ops;
    }

}
