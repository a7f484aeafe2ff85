/*
 * Drives the SDK's React Native modules under Robolectric without any JavaScript runtime.
 * StandInServer is started first and is stopped in a finally block whatever happens. A bridge
 * context is built on MainApplication.instance, and the modules come from the first package of
 * getPackages(). Each module's name and constants are printed, then every public @ReactMethod
 * named getState is invoked reflectively with a Callback that prints its arguments. Emitted events
 * go to a registered lambda that prints them, and the main looper is drained at the end so work
 * posted there prints before the server stops.
 */
package com.dramevex;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the React Native host: starts the stand-in server, creates the modules through
 * MainApplication's package, calls a few @ReactMethods as JavaScript would and prints what comes
 * back and the events emitted. Run with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            // Relies on MainApplication.instance, which is set only once MainApplication.onCreate
            // has run.
            ReactApplicationContext context = new ReactApplicationContext(MainApplication.instance);
            // Modules that emit through RCTDeviceEventEmitter reach this lambda, which prints the
            // event name and payload instead of passing them to JavaScript.
            context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                    (eventName, data) -> System.out.println("event  " + eventName + " = " + data));
            List<NativeModule> modules = MainApplication.instance.getPackages().get(0).createNativeModules(context);
            // Puts the context in the resumed state before any method is called, as a running host
            // would be.
            context.onHostResume(null);
            for (NativeModule module : modules) {
                // The cast assumes every module extends ReactContextBaseJavaModule; any other
                // module type would throw ClassCastException here.
                ReactContextBaseJavaModule javaModule = (ReactContextBaseJavaModule) module;
                System.out.println("module " + javaModule.getName() + " constants " + javaModule.getConstants());
                for (Method method : javaModule.getClass().getMethods()) {
                    if (method.isAnnotationPresent(ReactMethod.class) && method.getName().equals("getState")) {
                        Callback callback = args -> System.out.println("answer " + javaModule.getName()
                                + ".getState -> " + Arrays.toString(args));
                        // invoke passes the callback as the only argument, so a getState with any
                        // other parameter list throws IllegalArgumentException here.
                        method.invoke(javaModule, callback);
                    }
                }
            }
            // Runs the tasks waiting on the main looper, so answers and events posted there print
            // before the server is stopped.
            ShadowLooper.idleMainLooper();
        } finally {
            server.stop();
        }
    }
}
