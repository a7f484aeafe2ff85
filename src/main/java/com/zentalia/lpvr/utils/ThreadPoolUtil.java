/*
 * Holds one shared set of executors behind a lazily created singleton. getInstance uses
 * double-checked locking. The volatile field makes a fully built instance visible to other
 * threads. Each getter creates its executor on first call and returns that same executor
 * afterwards, so callers that use the same getter share one queue. All getters except
 * getCachedThread hand out a single-thread executor. Such an executor runs its tasks one at a time
 * in the order they were submitted, which keeps the steps of one job in sequence.
 */
package com.zentalia.lpvr.utils;

import android.annotation.SuppressLint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {

    @SuppressLint("StaticFieldLeak")
    private volatile static ThreadPoolUtil mInstance;
    private ExecutorService mCachedThread;
    private ExecutorService mDownchannelThread;
    private ExecutorService mSendEventThread;
    private ExecutorService mSendAudioThread;
    private ExecutorService mPlayThread;
    private ExecutorService mSpeakThread;
    private ExecutorService mDecodeSoundDataThread;
    private ExecutorService mCheckSppDataThread;
    private ExecutorService mSendData2BleThread;
    private ExecutorService mOtaDownloadThread;
    private ThreadPoolUtil() { }

    public static ThreadPoolUtil getInstance() {
        if (mInstance == null) {
            synchronized (ThreadPoolUtil.class) {
                if (mInstance == null) {
                    mInstance = new ThreadPoolUtil();
                }
            }
        }
        return mInstance;
    }

    /**
     * A cached pool starts threads as needed and reuses idle ones, so tasks submitted here may run
     * in parallel and in no fixed order.
     */
    public ExecutorService getCachedThread(){
        if (mCachedThread == null) {
            mCachedThread = Executors.newCachedThreadPool();
        }
        return mCachedThread;
    }

    public ExecutorService getDownchannelThread(){
        if (mDownchannelThread == null) {
            // A single worker serialises this queue. Submitting to one getter never blocks another
            // getter's tasks.
            mDownchannelThread = Executors.newSingleThreadExecutor();
        }
        return mDownchannelThread;
    }

    public ExecutorService getSendEventThread(){
        if (mSendEventThread == null) {
            mSendEventThread = Executors.newSingleThreadExecutor();
        }
        return mSendEventThread;
    }

    public ExecutorService getSendAudioThread(){
        if (mSendAudioThread == null) {
            mSendAudioThread = Executors.newSingleThreadExecutor();
        }
        return mSendAudioThread;
    }

    public ExecutorService getPlayThread(){
        if (mPlayThread == null) {
            mPlayThread = Executors.newSingleThreadExecutor();
        }
        return mPlayThread;
    }

    public ExecutorService getSpeakThread(){
        if (mSpeakThread == null) {
            mSpeakThread = Executors.newSingleThreadExecutor();
        }
        return mSpeakThread;
    }

    public ExecutorService getDecodeSoundDataThread(){
        if (mDecodeSoundDataThread == null) {
            mDecodeSoundDataThread = Executors.newSingleThreadExecutor();
        }
        return mDecodeSoundDataThread;
    }

    public ExecutorService getCheckSppDataThread(){
        if (mCheckSppDataThread == null) {
            mCheckSppDataThread = Executors.newSingleThreadExecutor();
        }
        return mCheckSppDataThread;
    }

    public ExecutorService getSendData2BleThread(){
        if (mSendData2BleThread == null) {
            mSendData2BleThread = Executors.newSingleThreadExecutor();
        }
        return mSendData2BleThread;
    }

    public ExecutorService getOtaDownloadThread(){
        if (mOtaDownloadThread == null) {
            mOtaDownloadThread = Executors.newSingleThreadExecutor();
        }
        return mOtaDownloadThread;
    }
}
