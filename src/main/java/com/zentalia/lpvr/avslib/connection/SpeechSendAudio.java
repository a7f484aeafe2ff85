/*
 * Uploads one voice request. sendAudio builds a multipart body from the Recognize event JSON and
 * the streamed DataRequestBody, runs it synchronously on the shared client, and then either hands
 * a multipart answer to the AndroidSystemHandler or sets the manager's speech state to idle.
 * running, canceled and currentCall are volatile because cancelRequest and the getters are called
 * from other threads while sendAudio blocks. The initiator from setInitiator is used once, by the
 * next body build, and then cleared.
 */
package com.zentalia.lpvr.avslib.connection;

import android.util.Log;

import com.zentalia.lpvr.avslib.AndroidSystemHandler;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.requestbody.DataRequestBody;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a SpeechRecognizer.Recognize event with the audio streamed from a DataRequestBody, and
 * hands the answer (StopCapture, Speak ...) to the AndroidSystemHandler.
 */
public class SpeechSendAudio {

    private static final String TAG = "AVS_TAG";

    private final LPAVSManager manager;
    private final AndroidSystemHandler handler;
    private volatile boolean running;
    private volatile boolean canceled;
    /**
     * Holds the call only while execute() is in flight, so cancelRequest has something to cancel;
     * it is cleared in finally.
     */
    private volatile Call currentCall;
    private Initiator initiator;

    public SpeechSendAudio(LPAVSManager manager, AndroidSystemHandler handler) {
        this.manager = manager;
        this.handler = handler;
    }

    /**
     * True from sendAudio until its answer has been handled.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * True after cancelRequest until the next sendAudio.
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Used by the next sendAudio only.
     */
    public void setInitiator(Initiator initiator) {
        this.initiator = initiator;
    }

    /**
     * Ends the capture. The stop button (isButton) still waits for the answer to what was said;
     * a new press drops the request and its answer.
     */
    public void cancelRequest(boolean isButton) {
        Log.i(TAG, "SpeechSendAudio : cancelRequest isButton = " + isButton);
        // The flag is set whether or not the call is cancelled, so isCanceled reads true in both
        // cases.
        canceled = true;
        Call call = currentCall;
        // With no call in flight, before currentCall is set or after finally clears it, only the
        // flag changes.
        if (!isButton && call != null) {
            call.cancel();
        }
    }

    /**
     * Blocks the calling thread while the audio streams and until the answer has been handled.
     */
    public void sendAudio(String url, String token, DataRequestBody body, String profile) {
        // Reset first, so that a cancel of the previous request does not carry over.
        canceled = false;
        running = true;
        try {
            MultipartBody multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("metadata", null, RequestBody.create(GenericSendEvent.JSON_TYPE,
                            LPAVSEvent.getRecognizeEvent(profile, initiator)))
                    .addFormDataPart("audio", null, body)
                    .build();
            // Cleared right after it goes into the event, so a later request without setInitiator
            // passes null to getRecognizeEvent.
            initiator = null;
            Request request = new Request.Builder()
                    .url(url)
                    .post(multipartBody)
                    .addHeader("Authorization", "Bearer " + token)
                    .build();
            Call call = ClientUtil.getInstance().getClient().newCall(request);
            currentCall = call;
            try (Response response = call.execute()) {
                Log.i(TAG, "SpeechSendAudio : code = " + response.code());
                String boundary = ClientUtil.getBoundary(response);
                // A 204 has no Content-Type boundary, so getBoundary returns null and the state
                // goes to idle, as it does for a refused answer.
                if (response.isSuccessful() && boundary != null && response.body() != null) {
                    handler.handleMultipartResponse(response.body(), boundary);
                } else {
                    // Nothing to say (204) or refused: no speech follows.
                    manager.setSpeechState(LPAVSManager.LpSpeechState.LP_SPEECH_STATE_IDLE);
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "SpeechSendAudio : " + e);
            manager.setSpeechState(LPAVSManager.LpSpeechState.LP_SPEECH_STATE_IDLE);
        } finally {
            currentCall = null;
            running = false;
        }
    }
}
