/*
 * A checked exception with a message and an optional cause, so callers must catch it or declare
 * it.
 */
package com.zentalia.lpvr.lpvrexception;

/**
 * A response from AVS that cannot be handled, such as a directive that does not parse.
 */
public class AvsException extends Exception {

    public AvsException(String message) {
        super(message);
    }

    public AvsException(String message, Throwable cause) {
        super(message, cause);
    }
}
