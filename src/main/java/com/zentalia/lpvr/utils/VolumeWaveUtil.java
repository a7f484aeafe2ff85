/*
 * Turns recorded audio buffers into a volume level for listeners and a pause score. isPausing and
 * updateRecordVolume each compute a level between 0 and 1. They add it to a shared sum and count,
 * and the first level of a window posts a message for 200 ms later. When that message arrives on
 * the main thread, the handler averages the window and rounds it up to a tenth. It passes the
 * result to every listener from the latest list handed in, then reopens sampling. All state is
 * static and shared across callers until resetAllData clears it.
 */
package com.zentalia.lpvr.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zentalia.lpvr.lpvrlistener.AVSListener;

import java.util.List;

public class VolumeWaveUtil {
    /**
     * 平滑后的平均能量
     */
    private static double mAvgEnergy = 0;

    /**
     * 是否正在统计一个音量采样周期
     */
    private static boolean isSampling = false;

    private static final int VOLUMEWAVE_MSG = 666;
    /**
     * One second of 16-bit samples at 16000 samples per second, in bytes.
     */
    private static final int ONE_SEC = 16000 * 2;

    private static float mLevelSum = 0;

    private static int mLevelCount = 0;

    private static List<AVSListener> mAvsListeners;

    @SuppressLint("HandlerLeak")
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            float result = 0;
            float value;
            switch (msg.what) {
                case VOLUMEWAVE_MSG:
                    // With no levels in the window, 0/0 gives NaN and the window closes with no
                    // callback.
                    value = mLevelSum / mLevelCount;
                    if (Float.isNaN(value)){
                        isSampling = false;
                        return;
                    }
                    // Levels round up to the next tenth, so 0.23 becomes 0.3 and anything below
                    // 0.05 becomes 0.05. A value exactly on a step, such as 0.3, reaches the last
                    // branch and is passed on unchanged.
                    if (value < 0.05f) {
                        result = 0.05f;
                    } else if (value > 0.05f && value < 0.1f) {
                        result = 0.1f;
                    } else if (value > 0.1f && value < 0.2f) {
                        result = 0.2f;
                    } else if (value > 0.2f && value < 0.3f) {
                        result = 0.3f;
                    } else if (value > 0.3f && value < 0.4f) {
                        result = 0.4f;
                    } else if (value > 0.4f && value < 0.5f) {
                        result = 0.5f;
                    } else if (value > 0.5f && value < 0.6f) {
                        result = 0.6f;
                    } else if (value > 0.6f && value < 0.7f) {
                        result = 0.7f;
                    } else if (value > 0.7f && value < 0.8f) {
                        result = 0.8f;
                    } else if (value > 0.8f && value < 0.9f) {
                        result = 0.9f;
                    } else if (value > 0.9f && value < 1) {
                        result = 1.0f;
                    } else {
                        result = value;
                    }

                    if (mAvsListeners != null) {
                        for (AVSListener listener : mAvsListeners) {
                            listener.recordMeterLevel(result);
                        }
                    }

                    isSampling = false;
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    public static boolean isPausing(int bytesRead, byte[] buffer, List<AVSListener> avsListeners) {
        mAvsListeners = avsListeners;

        double score = getPauseScore(bytesRead, buffer);
        // A value is kept only when the score lies in [0, 1], meaning the current energy is at
        // least the running average. Silence (energy 0) gives score 0 and value 1.
        float value = (float) (1 - score);
        if (value >= 0 && value <= 1) {
            if(!isSampling) {
                isSampling = true;
                mLevelCount = 0;
                mLevelSum = 0;
                // A message left from an earlier window is dropped, so only one is pending when
                // the new window starts.
                if (mHandler.hasMessages(VOLUMEWAVE_MSG)) {
                    mHandler.removeMessages(VOLUMEWAVE_MSG);
                }

                mHandler.sendEmptyMessageDelayed(VOLUMEWAVE_MSG, 200);
            }

            mLevelCount ++;
            mLevelSum += value;
        }

        // True when the running average energy is more than seven times the latest second's
        // energy, meaning the input has gone much quieter than before.
        return score > 7.0;
    }

    /**
     * 根据录制的音量大小去进行回调波形调节视图
     */
    public static void updateRecordVolume(byte[] buffer, int bytesRead, List<AVSListener> avsListeners) {
        mAvsListeners = avsListeners;
        int sum = 0;
        // 累加每个字节的绝对值
        for (int i = 0; i < bytesRead; i++) {
            // Math.abs works on the byte promoted to int, so -128 counts as 128. Each byte adds
            // between 0 and 128.
            sum += Math.abs(buffer[i]);
        }

        // An average above 100 gives more than 1 and is skipped. bytesRead of 0 gives NaN, which
        // fails both comparisons and is skipped too.
        float value = ((float) sum / bytesRead / 100);
        if (value >= 0 && value <= 1) {
            if(!isSampling) {
                isSampling = true;
                mLevelCount = 0;
                mLevelSum = 0;
                if (mHandler.hasMessages(VOLUMEWAVE_MSG)) {
                    mHandler.removeMessages(VOLUMEWAVE_MSG);
                }

                mHandler.sendEmptyMessageDelayed(VOLUMEWAVE_MSG, 200);
            }

            mLevelCount ++;
            mLevelSum += value;
        }
    }

    /**
     * 计算最近一秒内16位PCM采样的平方和
     */
    private static long getEnergy(int bytesRead, int oneSecond, byte[] buffer) {
        long sum = 0;
        // Only the last ONE_SEC bytes are summed. The start is moved to an even offset so that
        // each pair is one sample.
        int offset = bytesRead - oneSecond;
        if (offset < 0) {
            offset = 0;
        }
        if (offset % 2 != 0) {
            offset += 1;
        }

        for (int i = offset; i < bytesRead; i += 2) {
            short curSample = getShort(buffer[i], buffer[i + 1]);
            // The largest square, 32768², is 1073741824 and still fits an int before it is added
            // to the long sum.
            sum += curSample * curSample;
        }
        return sum;
    }

    /**
     * 两个字节合成一个short采样值
     */
    private static short getShort(byte low, byte high) {
        // Little-endian: masking the low byte stops sign extension. Low 0x34 and high 0x12 give
        // 0x1234.
        return (short) ((high << 8) | (low & 0xFF));
    }


    private static double getPauseScore(int bytesRead, byte[] buffer) {
        final long energy = getEnergy(bytesRead, ONE_SEC, buffer);

        if (energy == 0) {
            // Silence returns 0 and leaves the average unchanged.
            return 0.0;
        }

        // 平均能量与当前能量之比，随后更新平均能量
        double score = mAvgEnergy / energy;
        // The ratio is taken before the update. With average 300 and energy 900, the score is 0.33
        // and the new average is 500.
        mAvgEnergy = (2 * mAvgEnergy + energy) / 3;

        return score;
    }

    /**
     * 每次初始化数据
     */
    public static void resetAllData() {
        // Pending handler messages and the listener list are left alone. A message still queued
        // then finds a count of 0 and ends without a callback.
        mAvgEnergy = 0;
        isSampling = false;
        mLevelSum = 0;
        mLevelCount = 0;

    }
}
