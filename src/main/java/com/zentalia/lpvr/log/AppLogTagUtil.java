/*
 * Defines the fixed log tag names and two boolean log switches. getTagsList collects all eight tag
 * constants into a new list each time it is called.
 */
package com.zentalia.lpvr.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppLogTagUtil implements Serializable {
    //打印所有log
    public static final boolean bCatLog = true;
    //过滤出指定的tag打印, true后只有下面的tag才会打印
    public static final boolean bFilterCustomTag = true;


    public static final String AVS_TAG = "AVS_TAG";
    public static final String BLE_TAG = "BLE_TAG";
    public static final String SPP_TAG = "SPP_TAG";
    public static final String RN_APP_TAG = "RN_APP_TAG";
    public static final String ACTION_OTA_TAG = "ACTION_OTA_TAG";
    public static final String BES_OTA_TAG = "BES_OTA_TAG";
    public static final String IOT_TAG ="IOT_TAG";
    public final static String AVS_COMMS = "AVS_COMMS";


    /**
     * Builds a fresh ArrayList on every call, so a caller may add or remove entries without
     * changing later results. The order follows the constant declarations, from AVS_TAG to
     * AVS_COMMS.
     */
    public static List<String> getTagsList(){
        List<String> tags = new ArrayList<>();
        tags.add(AVS_TAG);
        tags.add(BLE_TAG);
        tags.add(SPP_TAG);
        tags.add(RN_APP_TAG);
        tags.add(ACTION_OTA_TAG);
        tags.add(BES_OTA_TAG);
        tags.add(IOT_TAG);
        tags.add(AVS_COMMS);
        return tags;
    }
}
