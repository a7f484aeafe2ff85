/*
 * Groups compile-time boolean switches as public static final constants. Because they are
 * constants, Java inlines them into any code that tests them, so changing one needs a rebuild of
 * that code.
 */
package com.zentalia.lpvr.app;

public class SdkConstants {
    /*是否IOT控制*/
    public static final boolean IOT_CONTROL = false;
    public static final boolean PURE_SDK = false;
    /*调试使用的IOT服务器*/
    public static final boolean IOT_TEST_SERVER = false;
    public static final boolean SEND_APP_STATE = false;
    public static final boolean DARK_THEME = false;
    public static final boolean MSBC_DECODER = true;

    public static final boolean AUTO_CONTROL = true;
    public static final boolean SAVE_LOCAL_RECORD_FILE = false;

    public static final boolean AMA_OTA = true;
    public static final boolean CHECK_SDK_VALID = false;
    public static final boolean CHECK_TRULY_HANDS_FREE = false;
    public static final boolean AVS_AUTO = false;
    public static final boolean AVS_COMMS = false;

}
