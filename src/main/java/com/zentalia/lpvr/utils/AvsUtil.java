/*
 * Static helpers shared across the SDK: the default preferences store, logging of messages longer
 * than logcat keeps, a connectivity check, and toasts that may be requested from any thread.
 * Wherever a context is kept beyond the call, the helpers use the application context instead of
 * the one passed in. This way an Activity handed to them is not held by preferences or by a posted
 * toast.
 */
package com.zentalia.lpvr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

public class AvsUtil {
    /*logcat truncates longer lines*/
    private static final int LOG_CHUNK = 3000;

    /**
     * The SDK's settings and tokens, in the app's default preferences.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static void printLongLog(String tag, String msg) {
        if (msg == null) {
            return;
        }
        // Logs the message in slices of 3000 characters, with Math.min capping the last slice at
        // the end of the string. For example, a 7000-character message logs as characters 0–2999,
        // 3000–5999 and 6000–6999. An empty message logs nothing because the loop never starts.
        for (int start = 0; start < msg.length(); start += LOG_CHUNK) {
            Log.i(tag, msg.substring(start, Math.min(msg.length(), start + LOG_CHUNK)));
        }
    }

    public static boolean isNetworkAvalible(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showAuthToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_LONG);
    }

    /**
     * Callers are on worker threads too, so the toast is shown from the main looper.
     */
    private static void showToast(Context context, final String msg, final int duration) {
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, duration).show();
            }
        });
    }
}
