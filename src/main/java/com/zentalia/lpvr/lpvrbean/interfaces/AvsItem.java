/*
 * Base of every directive item. The token is fixed at construction and may be null for directives
 * that carry none.
 */
package com.zentalia.lpvr.lpvrbean.interfaces;

/**
 * A directive from AVS that the SDK acts on, in the order it arrived. Carries the directive's token, if any.
 */
public class AvsItem {
    private String token;

    public AvsItem(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
