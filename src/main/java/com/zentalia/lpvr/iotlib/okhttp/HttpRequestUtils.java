/*
 * Sends GET or JSON POST requests asynchronously through one shared OkHttpClient and reports each
 * result on a ResultCallback. Both public methods build a Request, copy the caller's headers onto
 * it and hand it to execute, which enqueues the call. The callback then runs on an OkHttp worker
 * thread, not the caller's. Any HTTP status, error codes included, arrives through onSuccess as an
 * OkHttpResponseItem, so callers must check the code themselves.
 */
package com.zentalia.lpvr.iotlib.okhttp;

import android.util.Log;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 功能描述: 基于OkHttp的异步请求，结果通过ResultCallback在OkHttp线程回调
 */
public class HttpRequestUtils {

    private static final String TAG = "IOT_TAG";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client serves every request, so all calls share its connection pool and thread pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /* 请求结果回调：onSuccess 收到 OkHttpResponseItem（任何HTTP状态码），onFailure 收到网络异常 */
    public interface ResultCallback {
        void onSuccess(Object result);

        void onFailure(Exception e);
    }

    public static void get(String url, Map<String, String> headers, ResultCallback callback) {
        Request.Builder builder = new Request.Builder().url(url).get();
        addHeaders(builder, headers);
        execute(builder.build(), callback);
    }

    public static void postJson(String url, Map<String, String> headers, String json, ResultCallback callback) {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON, json));
        addHeaders(builder, headers);
        execute(builder.build(), callback);
    }

    /**
     * headers must not be null; pass an empty map when there are none. header() replaces an
     * earlier value for the same name rather than adding a second one.
     */
    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
    }

    private static void execute(final Request request, final ResultCallback callback) {
        Log.i(TAG, "HttpRequestUtils : " + request.method() + " " + request.url());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "HttpRequestUtils : " + request.url() + " failed : " + e.getMessage());
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                // try-with-resources closes the body so the connection goes back to the pool.
                // Reading the body can still fail; that is reported through onFailure and
                // onSuccess is skipped.
                try (ResponseBody responseBody = response.body()) {
                    body = responseBody.string();
                } catch (IOException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(new OkHttpResponseItem(response.code(), body));
            }
        });
    }
}
