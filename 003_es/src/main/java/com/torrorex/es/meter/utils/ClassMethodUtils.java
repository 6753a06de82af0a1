/*
 * Builds a class-method-line label from one frame of the current thread's stack trace, for use as
 * a call-site key.
 */
package com.torrorex.es.meter.utils;

/**
 * <p>
 * 类名和方法名获取工具类
 * </p>
 *
 */
public class ClassMethodUtils {

    /**
     * @param upperLevel 需要提取的数据在函数栈中的层级，
     *                   0为Thread.getStackTrace，1为本方法，2为本方法的调用方，依此类推；
     *                   返回该层级的[类名-方法名-所在行数]
     */
    public static String getClassMethodWithLine(int upperLevel) {
        // Returns an empty string when the stack is too shallow, and a negative level throws; each
        // of the later getStackTrace calls runs at the same depth, so they read the same frame.
        if (Thread.currentThread().getStackTrace().length <= upperLevel) {
            return "";
        }
        String className = Thread.currentThread().getStackTrace()[upperLevel].getClassName();
        String methodName = Thread.currentThread().getStackTrace()[upperLevel].getMethodName();
        int lineNumber = Thread.currentThread().getStackTrace()[upperLevel].getLineNumber();
        return String.format("%s-%s-%d", className, methodName, lineNumber);
    }
}
