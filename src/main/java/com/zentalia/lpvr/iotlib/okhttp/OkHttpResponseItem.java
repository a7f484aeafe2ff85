/*
 * Pairs an HTTP status code with the whole response body, read as a string.
 */
package com.zentalia.lpvr.iotlib.okhttp;

/**
 * 功能描述: HTTP响应（状态码与响应体字符串）
 */
public class OkHttpResponseItem {

    public int code;

    public String body;

    public OkHttpResponseItem(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
