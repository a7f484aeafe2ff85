package com.dramevex.bean;

/**
 * A finished HTTP exchange: the status code and the body as text (never null).
 */
public class Response2 {
    public int code;
    public String body;

    public Response2(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
