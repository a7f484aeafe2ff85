/*
 * Generic server answer. result stays an unparsed JsonElement so that each caller can convert it
 * to its own type, and code is compared as a string.
 */
package com.zentalia.lpvr.lpvrbean;

import com.google.gson.JsonElement;

/**
 * 服务器通用响应 {code, message, result}，code 为 "0" 表示成功
 */
public class ResponseEntity {

    private String code;
    private String message;
    private JsonElement result;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JsonElement getResult() {
        return result;
    }
}
