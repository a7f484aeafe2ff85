/*
 * Builds a multipart POST whose only part is the entity's event JSON, sends it synchronously with
 * the shared client and a bearer token, and passes a multipart answer to
 * AndroidSystemHandler.handleMultipartResponse before telling the entity's callback. Refused
 * answers and IO errors go to the callback's onFailure. The callback may be null, in which case
 * the result is only logged.
 */
package com.zentalia.lpvr.avslib.connection;

import android.util.Log;

import com.zentalia.lpvr.avslib.AndroidSystemHandler;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.EventQueueEntity;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.lpvrexception.AvsException;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one queued event to AVS as the "metadata" part of a multipart POST. Directives in the
 * answer go to the AndroidSystemHandler.
 */
public class GenericSendEvent {

    /**
     * Shared with SpeechSendAudio for its metadata part.
     */
    static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=UTF-8");

    private final AndroidSystemHandler handler;

    public GenericSendEvent(LPAVSManager manager, AndroidSystemHandler handler) {
        this.handler = handler;
    }

    /**
     * Blocks the calling thread until the answer has been handled.
     */
    public void sendEvent(String url, String token, EventQueueEntity entity) {
        AvsSendEventCallback callback = entity.getCallback();
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("metadata", null, RequestBody.create(JSON_TYPE, entity.getEventData()))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Authorization", "Bearer " + token)
                .build();
        // try-with-resources closes the response on exit, so handleMultipartResponse has to finish
        // reading the body before it returns.
        try (Response response = ClientUtil.getInstance().getClient().newCall(request).execute()) {
            Log.i("AVS_TAG", "GenericSendEvent : code = " + response.code());
            if (!response.isSuccessful()) {
                if (callback != null) {
                    callback.onFailure(new AvsException("Event refused: " + response.code()));
                }
                return;
            }
            String boundary = ClientUtil.getBoundary(response);
            // A success without a multipart body, such as a 204, still counts as success for the
            // callback.
            if (boundary != null && response.body() != null) {
                handler.handleMultipartResponse(response.body(), boundary);
            }
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (IOException e) {
            Log.i("AVS_TAG", "GenericSendEvent : " + e);
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }
}
