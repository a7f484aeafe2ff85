/*
 * Runs a bound service that owns at most one downchannel call at a time. rebootDownchannel cancels
 * the old call and queues openDownchannel on the downchannel thread; that method asks the account
 * for a token and then blocks in readDownchannel while the system handler parses the multipart
 * stream. A generation counter guarded by the service lock lets reboots and cancels invalidate
 * opens that are still queued or waiting for a token. While a channel is open, pingRunnable on the
 * main looper starts a ping on a cached thread every interval. setNetworkState reports each open
 * or closed change to LPAVSManager.
 */
package com.zentalia.lpvr.avslib;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.lpvrcallback.AvsAccountStateCallback;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps the AVS downchannel: a GET on the directives URL whose multipart answer stays open and
 * carries the directives the cloud pushes. It is pinged every 5 minutes while it is open.
 */
public class ZentaLiaAVSConnectionService extends Service {

    private static final String TAG = "AVS_TAG";
    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    private static final long PING_INTERVAL = 5 * 60 * 1000;

    private final DownchannelBinder binder = new DownchannelBinder();
    private final Handler pingHandler = new Handler(Looper.getMainLooper());
    /**
     * The call that is open or being opened. It is guarded by the service lock and cleared by
     * closeCall.
     */
    private Call downchannelCall;
    // Each reboot or cancel starts a new generation; a queued open of an older one is dropped.
    private int generation;
    /**
     * Volatile because it is written from the downchannel thread and the callers' threads, and
     * read without the lock.
     */
    private volatile int networkState;

    public class DownchannelBinder extends Binder {
        public ZentaLiaAVSConnectionService getService() {
            return ZentaLiaAVSConnectionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Also bumps the generation, so an open still queued when the service is destroyed returns
        // without starting a call.
        cancelDownchannel();
        super.onDestroy();
    }

    /**
     * Closes the channel if it is open and opens it again on the downchannel thread.
     */
    public void rebootDownchannel() {
        final int openGeneration;
        synchronized (this) {
            openGeneration = ++generation;
            // closeCall nulls downchannelCall, so the cancelled call's finally block sees it is no
            // longer current and leaves the state to the new generation.
            closeCall();
        }
        // Turns back to 1 only once the new channel answers with a multipart body.
        setNetworkState(0);
        ThreadPoolUtil.getInstance().getDownchannelThread().execute(new Runnable() {
            @Override
            public void run() {
                openDownchannel(openGeneration);
            }
        });
    }

    public void cancelDownchannel() {
        synchronized (this) {
            generation++;
            closeCall();
        }
        setNetworkState(0);
    }

    /**
     * 1 while the downchannel is open, 0 while it is not.
     */
    public int getNetworkState() {
        return networkState;
    }

    private void closeCall() {
        // Stops the ping schedule; a ping already handed to a cached thread still runs.
        pingHandler.removeCallbacks(pingRunnable);
        if (downchannelCall != null) {
            // Cancelling makes the blocked execute or body read on the downchannel thread fail,
            // which ends readDownchannel.
            downchannelCall.cancel();
            downchannelCall = null;
        }
    }

    private void openDownchannel(final int openGeneration) {
        final LPAVSManager manager = LPAVSManager.getInstance(this);
        // On failure or no login nothing is retried here; the channel stays closed until the next
        // rebootDownchannel.
        manager.getAccount().checkLoggedIn(new AvsAccountStateCallback() {
            @Override
            public void onAccountValid(String token) {
                readDownchannel(manager, token, openGeneration);
            }

            @Override
            public void onFailure(Exception e) {
                Log.i(TAG, "downchannel : " + e);
            }

            @Override
            public void onAccountNotLogin() {
                Log.i(TAG, "downchannel : not logged in");
            }
        });
    }

    /**
     * Blocks the downchannel thread while the channel is open; the multipart answer is parsed as
     * it arrives.
     */
    private void readDownchannel(LPAVSManager manager, String token, int openGeneration) {
        Request request = new Request.Builder()
                .url(manager.getDirectivesUrl())
                .get()
                .addHeader("Authorization", "Bearer " + token)
                .build();
        // The answer stays open, so it has no read timeout.
        OkHttpClient client = ClientUtil.getInstance().getClient().newBuilder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        Call call = client.newCall(request);
        // Checked after the token lookup, since a reboot or cancel may have come in meanwhile.
        // Registering the call under the same lock lets any later closeCall cancel it.
        synchronized (this) {
            if (openGeneration != generation) {
                return;
            }
            downchannelCall = call;
        }
        Log.i(TAG, "downchannel : open " + request.url());
        try (Response response = call.execute()) {
            Log.i(TAG, "downchannel : code = " + response.code());
            String boundary = ClientUtil.getBoundary(response);
            // Only a successful answer with a boundary and a body counts as open; anything else
            // ends at once, with the state left at 0.
            if (response.isSuccessful() && boundary != null && response.body() != null) {
                setNetworkState(1);
                pingHandler.postDelayed(pingRunnable, PING_INTERVAL);
                // The handler reads the stream on this thread, so the try block lasts as long as
                // the channel.
                manager.getAndroidSystemHandler().handleMultipartResponse(response.body(), boundary);
            }
        } catch (IOException e) {
            Log.i(TAG, "downchannel : closed " + e);
        } finally {
            boolean current;
            synchronized (this) {
                // Only the call still registered may close and report 0; a call replaced by a
                // reboot was already closed by that reboot.
                current = downchannelCall == call;
                if (current) {
                    closeCall();
                }
            }
            if (current) {
                setNetworkState(0);
            }
        }
    }

    private final Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            // Rescheduled first, so pings keep their spacing however long one takes, until
            // closeCall removes the callback.
            pingHandler.postDelayed(this, PING_INTERVAL);
            // The network request is moved off the main looper that runs this Runnable.
            ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
                @Override
                public void run() {
                    ping();
                }
            });
        }
    };

    private void ping() {
        final LPAVSManager manager = LPAVSManager.getInstance(this);
        manager.getAccount().checkLoggedIn(new AvsAccountStateCallback() {
            @Override
            public void onAccountValid(String token) {
                Request request = new Request.Builder()
                        .url(manager.getPingUrl())
                        .get()
                        .addHeader("Authorization", "Bearer " + token)
                        .build();
                // Uses the shared client with its own timeouts, unlike the downchannel's client
                // without a read timeout.
                try (Response response = ClientUtil.getInstance().getClient().newCall(request).execute()) {
                    Log.i(TAG, "ping : code = " + response.code());
                } catch (IOException e) {
                    Log.i(TAG, "ping : " + e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.i(TAG, "ping : " + e);
            }

            @Override
            public void onAccountNotLogin() {
            }
        });
    }

    private void setNetworkState(int state) {
        // Only changes are sent to LPAVSManager, so repeated closes report once.
        if (networkState != state) {
            networkState = state;
            LPAVSManager.getInstance(this).sendDownchannelState();
        }
    }
}
