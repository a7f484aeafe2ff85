/*
 * Prepares the test application before the real startup runs: permissions are granted, the
 * connection service is built and registered for binding, and a device id is set.
 * MainApplication.onCreate runs last, so each of these is in place when it starts.
 */
package com.dramevex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import com.zentalia.lpvr.avslib.ZentaLiaAVSConnectionService;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The application Robolectric starts in tests. It plays two parts of Android that Robolectric
 * leaves out: the install-time (normal) permissions of the manifest are granted, and the connection
 * service, which Android would create and bind when the SDK asks, is created and attached to this
 * application as Android attaches it, with its binder handed to bindService before the app starts.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        ZentaLiaAVSConnectionService service = new ZentaLiaAVSConnectionService();
        // Attach is called through reflection with the base context and this application, passing
        // null for the thread, token and activity manager, so the service has a context before
        // onCreate.
        ReflectionHelpers.callInstanceMethod(Service.class, service, "attach",
                ClassParameter.from(Context.class, getBaseContext()),
                ClassParameter.from(ActivityThread.class, null),
                ClassParameter.from(String.class, ZentaLiaAVSConnectionService.class.getName()),
                ClassParameter.from(IBinder.class, null),
                ClassParameter.from(Application.class, this),
                ClassParameter.from(Object.class, null));
        // Created before its binder is taken, in the order the platform uses.
        service.onCreate();
        Intent intent = new Intent(this, ZentaLiaAVSConnectionService.class);
        // Any bindService for this component now connects to the binder of this one service
        // instance.
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, ZentaLiaAVSConnectionService.class), service.onBind(intent));
        // The phone has an ANDROID_ID; the account reads it as the device serial when it is made.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "standin0android0id");
        // Last, so the app's own startup finds the permissions, the bindable service and the id.
        super.onCreate();
    }
}
