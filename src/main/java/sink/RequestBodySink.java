/*
 * Wraps one okio BufferedSink and remembers the first IOException. After that, every write returns
 * at once without touching the sink, and getError hands that first failure to the caller.
 */
package sink;

import java.io.IOException;

import okio.BufferedSink;

/**
 * What a DataRequestBody writes its audio into. Each write goes out at once. A write that fails
 * is kept rather than thrown, so the writer still runs its own ending; DataRequestBody throws it
 * when the writer returns.
 */
public class RequestBodySink {

    private final BufferedSink sink;
    private IOException error;

    public RequestBodySink(BufferedSink sink) {
        this.sink = sink;
    }

    public void write(byte[] data) {
        if (error != null) {
            return;
        }
        try {
            sink.write(data);
            sink.flush();
        } catch (IOException e) {
            error = e;
        }
    }

    public IOException getError() {
        return error;
    }
}
