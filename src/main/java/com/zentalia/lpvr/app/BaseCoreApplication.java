/*
 * Publishes the application in a static field when it is created and counts started activities
 * through lifecycle callbacks registered in onCreate. A listener, if one is set, hears
 * onForeground when the count goes from 0 to 1 and onBackground when it drops back to 0; every
 * other lifecycle event is ignored.
 */
package com.zentalia.lpvr.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zentalia.lpvr.lpvrlistener.AppStateListener;

/**
 * The Application the SDK needs: it holds the instance the SDK reaches from anywhere and reports
 * when the app comes to the foreground (the first activity starts) and goes to the background
 * (the last one stops).
 */
public class BaseCoreApplication extends Application {
    /**
     * Null until onCreate runs; a subclass that calls super.onCreate first has it set before its
     * own setup.
     */
    @SuppressLint("StaticFieldLeak")
    public static BaseCoreApplication mInstance;

    private AppStateListener appStateListener;
    /**
     * Started minus stopped activities. Example: A starts (1, foreground), B starts (2), A stops
     * (1), B stops (0, background).
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                // The count changes even with no listener set, so a listener set later hears only
                // the transitions after it was set.
                if (startedActivities == 1 && appStateListener != null) {
                    appStateListener.onForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                if (startedActivities == 0 && appStateListener != null) {
                    appStateListener.onBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void setAppStateListener(AppStateListener appStateListener) {
        // Replaces any earlier listener; passing null stops the reports.
        this.appStateListener = appStateListener;
    }
}
