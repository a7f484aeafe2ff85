/*
 * Location helpers. One picks the freshest cached position from the device's providers without
 * requesting a new fix. The other hands a destination to the Google Maps app as a directions link.
 * Both swallow platform failures, returning null or only logging, so callers must handle a null
 * location or a map that never opens.
 */
package com.zentalia.lpvr.utils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.app.BaseCoreApplication;

public class LocationUtil {
    private static final String GOOGLE_MAP_PACKAGE = "com.google.android.apps.maps";

    /**
     * The newest last known location of the enabled providers, or null without permission or fix.
     */
    public static Location getLocation() {
        Context context = BaseCoreApplication.mInstance;
        // Either fine or coarse permission is enough; null is returned only when both are missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("LocationUtil", "no location permission");
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Only enabled providers are asked, and the newest timestamp wins. For example, a
            // network fix from 10 seconds ago beats a GPS fix from 5 minutes ago.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Permission can be revoked between the check and this call; in that case the best
            // location found before the exception is still returned.
            e.printStackTrace();
        }
        return best;
    }

    /**
     * Opens directions to the destination in Google Maps. placeId may be empty.
     */
    public static void skipGoogleMap(Context context, String placeId, String destination) {
        Uri.Builder builder = Uri.parse("https://www.google.com/maps/dir/").buildUpon()
                .appendQueryParameter("api", "1")
                .appendQueryParameter("destination", destination == null ? "" : destination);
        // Without a place id, only the destination text is sent; a null destination is sent as an
        // empty parameter.
        if (!TextUtils.isEmpty(placeId)) {
            builder.appendQueryParameter("destination_place_id", placeId);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        // Callers are not Activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pinning the Maps package means there is no browser fallback, so when Maps is missing the
        // catch below only logs.
        intent.setPackage(GOOGLE_MAP_PACKAGE);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("LocationUtil", "no Google Maps", e);
        }
    }
}
