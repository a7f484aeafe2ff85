/*
 * Sends form-encoded POST requests through one shared OkHttpClient and reports each result to an
 * HttpCallback. The request is built on the caller's thread and enqueued, and OkHttp's dispatcher
 * thread later calls onSuccess with a Response2 or onFailure with an exception. The body is read
 * in full before the status is checked, so a failing status can carry the server's text in its
 * message.
 */
package com.dramevex.http;

import android.util.Log;

import com.dramevex.bean.Response2;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's own small HTTP helper over OkHttp. Calls run on OkHttp's threads and answer the
 * callback exactly once.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";
    /**
     * One client serves every call, so its connection pool and dispatcher threads are shared by
     * all requests.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Sends bodyFields as a form POST. A 2xx answer reaches onSuccess with the body as text;
     * any other status or a network error reaches onFailure.
     */
    public static void post(String url, final HttpCallback<Response2> callback, List<Header> headers, List<Header> bodyFields) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Header field : bodyFields) {
            // A null field value is sent as an empty string rather than passed to FormBody.
            formBuilder.add(field.getName(), field.getValue() == null ? "" : field.getValue());
        }
        Request.Builder requestBuilder = new Request.Builder().url(url).post(formBuilder.build());
        for (Header header : headers) {
            requestBuilder.addHeader(header.getName(), header.getValue());
        }
        Log.i(TAG, "post " + url);
        // enqueue returns at once; neither callback method runs on the calling thread.
        client.newCall(requestBuilder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                // try-with-resources closes the body on every path, including when string()
                // throws.
                try (ResponseBody responseBody = response.body()) {
                    body = responseBody.string();
                } catch (IOException e) {
                    callback.onFailure(e);
                    return;
                }
                if (response.isSuccessful()) {
                    callback.onSuccess(new Response2(body));
                } else {
                    // Example: a 404 whose body is "missing" reaches onFailure as an IOException
                    // with the message "HTTP 404: missing".
                    callback.onFailure(new IOException("HTTP " + response.code() + ": " + body));
                }
            }
        });
    }

    /**
     * A name/value pair, for request headers and for form fields.
     */
    public static class Header {
        private final String name;
        private final String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Both methods are called on OkHttp's threads; an implementation that touches the UI has to
     * switch threads itself.
     */
    public interface HttpCallback<T> {
        void onSuccess(T response);

        void onFailure(Exception e);
    }
}
