/*
 * Lazily builds one OkHttpClient with a 15 s connect timeout and 60 s read and write timeouts, and
 * hands it to every caller. getBoundary pulls the multipart boundary out of a response's
 * Content-Type, so callers can pass it on to the multipart handler.
 */
package com.zentalia.lpvr.avslib.connection;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Holds the one OkHttpClient that the AVS, token and capabilities calls share, so they share its
 * connection pool.
 */
public class ClientUtil {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ClientUtil mInstance;
    private final OkHttpClient client;

    private ClientUtil() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public static ClientUtil getInstance() {
        if (mInstance == null) {
            synchronized (ClientUtil.class) {
                if (mInstance == null) {
                    mInstance = new ClientUtil();
                }
            }
        }
        return mInstance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * The boundary of a multipart answer, or null when the answer is not multipart (a 204 has no
     * body at all).
     */
    public static String getBoundary(Response response) {
        String contentType = response.header("Content-Type", "");
        int i = contentType.indexOf("boundary=");
        // For "multipart/related; boundary=\"abc\"; type=x", the text after boundary= is cut at
        // the first ';', its quotes are removed and it is trimmed, giving abc. A missing header
        // defaults to "", which has no boundary= and gives null.
        return i < 0 ? null : contentType.substring(i + "boundary=".length()).split(";")[0].replace("\"", "").trim();
    }
}
