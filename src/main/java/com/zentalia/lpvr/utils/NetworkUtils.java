/*
 * Finds the Wi-Fi MAC address by trying three sources in turn: the hardware address of the wlan0
 * interface, then WifiInfo, then the fixed DEFAULT_MAC value. Every path returns a non-null
 * string, so callers never need a null check.
 */
package com.zentalia.lpvr.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtils {
    /*What Android 6+ reports instead of the Wi-Fi MAC*/
    private static final String DEFAULT_MAC = "02:00:00:00:00:00";

    /**
     * The Wi-Fi MAC, upper case with colons. Since Android 6 WifiInfo hides it, so the wlan0
     * interface is read first.
     */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    // An empty or unreadable address ends the loop, because only wlan0 is wanted,
                    // and the lookup falls back to WifiInfo.
                    break;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte becomes two upper-case hex digits even when negative, so bytes
                    // 0x0A and 0xFF give "0A:FF".
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                // Upper-cased so that both sources return the same letter case.
                return info.getMacAddress().toUpperCase();
            }
        }
        return DEFAULT_MAC;
    }
}
