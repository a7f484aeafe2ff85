/*
 * Holds the text body of an HTTP answer that HttpClient reports as successful.
 */
package com.dramevex.bean;

/**
 * A successful HTTP answer: the body as text (never null).
 */
public class Response2 {
    public String body;

    public Response2(String body) {
        this.body = body;
    }
}
