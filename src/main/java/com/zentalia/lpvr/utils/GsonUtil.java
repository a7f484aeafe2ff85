/*
 * Parses JSON strings into beans, lists and maps and serializes beans back with a default Gson,
 * plus a single-key lookup through org.json. Each parser catches exceptions, logs them at debug
 * level under TAG and returns null, so callers must check the result.
 */
package com.zentalia.lpvr.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据解析工具类
 *
 **/

public class GsonUtil {
    private static String TAG = GsonUtil.class.getSimpleName();

    /**
     * 解析json到bean对象
     *
     * @param json
     * @param clazz
     * @param <T>
     */
    public static <T> T parseJsonToBean(String json, Class<T> clazz) {

        T info = null;

        Gson gson = new Gson();
        try {
            info = gson.fromJson(json, clazz);


        } catch (Exception e) {
            Log.d(TAG, "GsonUtil --> parseJsonToBean(): error: " + e .getMessage());
        }

        return info;
    }


    /**
     * 解析bean到json
     *
     * @param object
     */
    public static String parseBeanToJson(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }


    /**
     * 解析json到list
     *
     * @param json
     * @param type 必须使用 TypeToken 的方式放入泛型信息，否则解析完后，List 中实际为 LinkedTreeMap，例如
     *             new TypeToken&lt;List&lt;AlarmInfo&gt;&gt;() {}.getType()
     * @param <T>
     */
    public static <T> List<T> parseJsonToList(String json, Type type) {

        List<T> lst = null;

        Gson gson = new Gson();
        try {
            // Element types come only from type and nothing here checks them, so a mismatch
            // surfaces only when the caller reads the list.
            lst = gson.fromJson(json, type);
        } catch (Exception e) {
            Log.d(TAG, "GsonUtil --> parseJsonToList(): error: " + e.getMessage());
        }
        return lst;
    }

    /**
     * 解析json到list
     *
     * @param json
     * @param clazz
     * @param <T>
     */
    public static <T> List<T> parseJsonToList(String json, Class<T[]> clazz) {

        List<T> lst = null;

        try {
            Gson gson = new Gson();
            // Parsing into an array gives real element types without a TypeToken. Arrays.asList
            // returns a fixed-size list, so callers cannot add or remove items. A null parse
            // result makes asList throw, and the catch turns that into null.
            lst = Arrays.asList(gson.fromJson(json, clazz));
        } catch (Exception e) {
            Log.d(TAG, "GsonUtil --> parseJsonToList(): error: " + e.getMessage());
        }
        return lst;
    }

    /**
     * 解析json->map
     *
     * @param json
     */
    public static HashMap<String, Object> parseJsonToMap(String json) {

        HashMap<String, Object> resultHashMap = null;

        try {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            // With Object values, Gson stores nested objects as maps and numbers as Double, e.g.
            // {"n":1} gives n = 1.0.
            resultHashMap = gson.fromJson(json, type);
            return resultHashMap;
        } catch (Exception e) {
            Log.d(TAG, "GsonUtil --> parseJsonToMap(): error: " + e.getMessage());
        }
        return resultHashMap;

    }

    /**
     * 根据key拿json中特定的值
     *
     * @param json
     * @param key
     */
    public static String getFieldValue(String json, String key) {

        String value = null;
        // Null or empty json returns null, while the other misses below return an empty string.
        if (TextUtils.isEmpty(json))
            return value;

        // This is a plain text search, so a key that appears only inside a value or a nested
        // object passes here and is then handled by the lookup below.
        if (!json.contains(key))
            return "";

        try {
            JSONObject object = new JSONObject(json);
            // getString reads only top-level keys and converts non-string values to text, e.g.
            // {"n":1} with key n gives "1". A missing key or invalid JSON throws and falls through
            // to the empty string.
            value = object.getString(key);
            return value;

        } catch (JSONException e) {
            Log.d(TAG, "GsonUtil --> getFieldValue(): error: " + e.getMessage());
        }

        return "";
    }
}
