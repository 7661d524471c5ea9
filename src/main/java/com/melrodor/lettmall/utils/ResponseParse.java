/*
 * Copies the top-level fields of a JSON object text into an ExtendMap, logging the error on bad
 * input instead of throwing.
 */
package com.melrodor.lettmall.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 接口返回数据解析
 */
public class ResponseParse {

    /**
     * 把 JSON 对象的第一层字段读入 ExtendMap；不是 JSON 对象时返回空表
     */
    public static ExtendMap<String, Object> parseMapData(String json) {
        ExtendMap<String, Object> map = new ExtendMap<>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values keep their org.json types: nested objects and arrays stay JSONObject or
                // JSONArray, and a JSON null is stored as JSONObject.NULL rather than Java null.
                map.put(key, object.get(key));
            }
        } catch (JSONException e) {
            Log.e("parseMapData", String.valueOf(e));
        }
        return map;
    }
}
