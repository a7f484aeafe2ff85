/*
 * Answers questions about the device from the platform's Build fields and the default Locale. The
 * language checks read Locale.getDefault() on every call, so they follow a change of system
 * language without a restart. The manufacturer and model are read once when the class loads.
 * isDestPhone backs the vendor checks, matching the manufacturer or a model prefix
 * case-insensitively.
 */
package com.zentalia.lpvr.utils;

import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

public class UserPhoneInfo {
    /**
     * Value of MANUFACTURER field of android.os.Build class
     */
    public static final String PhoneName = Build.MANUFACTURER;

    /**
     * Value of MODEL field of android.os.Build class
     */
    public static final String PhoneModel = Build.MODEL;

    /**
     * 判断系统语言是中文
     */
    public static boolean isLanguageZH() {
        boolean result = false;

        // Simplified Chinese needs both the "zh" language and country "cn". zh-TW or zh-HK gives
        // false here and true in isLanguageTW_HK.
        if(Locale.getDefault().getLanguage().endsWith("zh")){
            String country = Locale.getDefault().getCountry().toLowerCase();
            if (!TextUtils.isEmpty(country) && country.equals("cn")) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isLanguageTW_HK(){
        boolean result = false;
        if (Locale.getDefault().getLanguage().endsWith("zh")) {
            String country = Locale.getDefault().getCountry().toLowerCase();
            //hk tw;
            if (!TextUtils.isEmpty(country) && (country.equals("tw") || country.equals("hk"))) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isLanguageDe() {
        return Locale.getDefault().getLanguage().endsWith("de");
    }

    public static boolean isLanguageJapan(){
        return Locale.getDefault().getLanguage().endsWith("ja");
    }

    public static boolean isLanguageKorea(){
        return Locale.getDefault().getLanguage().endsWith("ko");
    }

    public static boolean isLanguageItaly(){
        return Locale.getDefault().getLanguage().endsWith("it");
    }

    public static boolean isLanguagePortuguese(){
        return Locale.getDefault().getLanguage().endsWith("pt");
    }

    public static boolean isLanguageEnglish(){
        return Locale.getDefault().getLanguage().endsWith("en");
    }

    public static boolean isLanguageSpanish() {
        // Upper-casing first means "es" in either case matches.
        return Locale.getDefault().getLanguage().toUpperCase().endsWith("ES");
    }

    public static boolean isLanguageFr() {
        return Locale.getDefault().getLanguage().startsWith("fr");
    }

    public static boolean isLanguageNl() {
        return Locale.getDefault().getLanguage().startsWith("nl");
    }


    /**
     * Check if phone manufacturer is samsung
     *
     * @return true if Samsung
     */
    public static boolean isSamsung() {
        return isDestPhone("samsung", "GT");
    }

    /**
     * Check if phone manufacturer is HUAWEI
     *
     * @return true if HUAWEI
     */
    public static boolean isHuawei() {
        return isDestPhone("HUAWEI","HUAWEI");
    }

    /**
     * 判断是否是指定的的手机型号
     * @param name 手机制造厂商
     * @param model 手机型号前缀
     * @return 厂商或型号匹配时返回 true
     */
    final static boolean isDestPhone(String name, String model)
    {
        // Either test alone is enough, so isSamsung is true for a model starting with "GT"
        // whatever the manufacturer, and "Samsung" matches "samsung".
        return
            PhoneName.toLowerCase().contains(name.toLowerCase()) ||
            PhoneModel.toLowerCase().startsWith(model.toLowerCase());
    }

}
