/*
 * Builds the Accept-Language header value from the phone's system language.
 */
package com.zentalia.lpvr.iotlib.okhttp;

import com.zentalia.lpvr.utils.UserPhoneInfo;

/**
 * 功能描述: HTTP请求头
 */
public class HttpHeaderUtil {

    /**
     * 根据系统语言生成 Accept-Language 请求头的值，默认 en-us
     * @return String
     */
    public static String makeAcceptLanguage() {
        // Checks run in order and the first match wins, so a simplified Chinese system gives
        // "zh-cn"; a language not listed falls through to "en-us".
        return UserPhoneInfo.isLanguageZH() ? "zh-cn" : UserPhoneInfo.isLanguageTW_HK() ? "zh-tw" :
                UserPhoneInfo.isLanguageDe() ? "de-de" : UserPhoneInfo.isLanguageJapan() ? "ja-jp" :
                        UserPhoneInfo.isLanguageKorea() ? "ko-kr" : UserPhoneInfo.isLanguageItaly() ? "it-it" :
                                UserPhoneInfo.isLanguagePortuguese() ? "pt-pt" : UserPhoneInfo.isLanguageFr() ? "fr-fr" :
                                        UserPhoneInfo.isLanguageNl() ? "nl-nl" : UserPhoneInfo.isLanguageSpanish() ? "es-es" : "en-us";

    }
}
