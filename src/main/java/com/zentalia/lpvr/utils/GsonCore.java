/*
 * Converts between objects and JSON with Gson, writing and reading each field under its exact Java
 * name. The two response methods read an OkHttp body into a string and pass it to the matching
 * parser: fromJson for plain classes, and fromModelJson for generic types described by a
 * TypeToken. Parse errors are logged and become a null result. I/O errors from reading the body
 * still reach the caller. Every call builds its own Gson, so no state is shared.
 */
package com.zentalia.lpvr.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import okhttp3.Response;

/**
 * Gson相关操作工具
 *
 **/
public class GsonCore {

    /**
     * 对象(Object)转JSON字符串
     *
     * @param object
     */
    public static String toJson(Object object) {
        // IDENTITY naming keeps output keys equal to field names, matching what the parse methods
        // below expect.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        return gson.toJson(object);
    }

    /**
     * 将 JSON 字符串转为对象操作，本方法容错设计，解析失败不会 crash（解析失败就使用返回 null 来代替）
     *
     * @param jsonString
     * @param clazz
     */
    public static <T> T fromJson(String jsonString, Class<T> clazz) {
        T targetObject = null;
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        try {
            // Non-empty input is trimmed first, and null or empty input goes to Gson unchanged.
            // Any exception, such as malformed JSON or a type mismatch, leaves targetObject null.
            targetObject = gson.fromJson(!TextUtils.isEmpty(jsonString) ? jsonString.trim() : jsonString,
                    clazz);
        } catch (Exception e) {
            Log.e("AVS_TAG", "GsonGore --> fromJson: error: " + e.getMessage());
        }
        return targetObject;
    }

    /**
     * 网络请求响应的解析：读取响应体字符串并交给 fromJson 解析
     *
     * @param response
     * @param targetClass
     */
    public static <T> T fromResponse(Response response, Class<T> targetClass) throws IOException {
        String jsonString = null;
        if (response != null && response.body() != null) {
            // string() reads the whole body into memory and consumes it, so the body cannot be
            // read again afterwards. A missing response or body leaves jsonString null.
            jsonString = response.body().string();
        }
        return fromJson(!TextUtils.isEmpty(jsonString) ? jsonString.trim() : jsonString, targetClass);
    }

    /**
     * 将相对复杂的 JSON 字符串转为对象操作，使用 TypeToken 为 OFRModel 定制序列化
     *
     * @param jsonString
     * @param modelTypeToken
     */
    public static <T> T fromModelJson(String jsonString, TypeToken<T> modelTypeToken) {
        T targetObject = null;
        // Without a token there is no target type, so null is returned before any Gson is built.
        if (modelTypeToken == null) {
            Log.e("AVS_TAG", "GsonGore --> fromModelJson: error: Gson解析所需的 OFRModel TypeToken 不可为空");
            return targetObject;
        }
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        try {
            // getType keeps the full generic type, so generic fields such as the nested lists in
            // the example below get their declared element types.
            targetObject = gson.fromJson(!TextUtils.isEmpty(jsonString) ? jsonString.trim() : jsonString,
                    modelTypeToken.getType());
        } catch (Exception e) {
            Log.e("AVS_TAG", "GsonGore --> fromModelJson: error: " + e.getMessage());
        }
        return targetObject;
    }

    /**
     * 读取网络请求响应体字符串并交给 fromModelJson 解析
     * <p>
     * 比如该方法如果使用来解析如下的相对复杂的 Response json 字符串时：
     * {
     * "code":200,
     * "message":"操作成功",
     * "data":{
     * "deviceInfo":[
     * {
     * .....
     * }, ......
     * ],
     * "pageInfo":{
     * .....
     * }
     * }
     * }
     *
     * @param response       联网访问得到的原生的 Response 对象
     * @param modelTypeToken
     */
    public static <T> T fromModelResponse(Response response, TypeToken<T> modelTypeToken) throws IOException {
        String jsonString = null;
        if (response != null && response.body() != null) {
            jsonString = response.body().string();
        }
        return fromModelJson(!TextUtils.isEmpty(jsonString) ? jsonString.trim() : jsonString,
                modelTypeToken);
    }
}
