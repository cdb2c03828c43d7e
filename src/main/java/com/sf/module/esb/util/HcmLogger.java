/*
 * Builds log text by prefixing a fixed module tag and the current thread's name.
 */
package com.sf.module.esb.util;

/**
 * 日志信息格式：模块标识 + 当前线程名
 */
public class HcmLogger {

    private static final String MODULE_TAG = "[HCM-ESB]";

    public static String packageMsg(String msg) {
        return MODULE_TAG + "[" + Thread.currentThread().getName() + "] " + msg;
    }
}
