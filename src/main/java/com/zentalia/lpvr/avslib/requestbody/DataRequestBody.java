/*
 * Adapts OkHttp's writeTo(BufferedSink) to a subclass writeTo(RequestBodySink). The sink wraps the
 * OkHttp sink, the subclass writes the audio into it, and any IOException the sink recorded is
 * rethrown afterwards so that OkHttp sees the upload fail.
 */
package com.zentalia.lpvr.avslib.requestbody;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import sink.RequestBodySink;

/**
 * A streamed audio body: writeTo(RequestBodySink) writes the audio as it is captured, and each
 * write goes out at once (chunked, since the length is not known).
 */
public abstract class DataRequestBody extends RequestBody {

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public void writeTo(@NonNull BufferedSink bufferedSink) throws IOException {
        RequestBodySink sink = new RequestBodySink(bufferedSink);
        writeTo(sink);
        // The subclass writer declares no IOException, so errors are read back from the sink only
        // after it returns.
        if (sink.getError() != null) {
            throw sink.getError();
        }
    }

    public abstract void writeTo(@NonNull RequestBodySink sink);
}
