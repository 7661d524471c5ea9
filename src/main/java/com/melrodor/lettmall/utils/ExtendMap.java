/*
 * HashMap with lenient typed reads that never throw for a missing key, used for the values
 * ResponseParse copies out of a JSON object.
 */
package com.melrodor.lettmall.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 解析后的接口数据，按需取字符串或整数
 */
public class ExtendMap<K, V> extends HashMap<K, V> {

    /**
     * 嵌套的对象或数组返回其 JSON 文本，其他值返回文本，没有该键时返回 ""
     */
    public String getString(K key) {
        Object value = get(key);
        if (value == null) {
            return "";
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        return String.valueOf(value);
    }

    /**
     * 数字或数字字符串返回其整数值，其他情况返回 0
     */
    public int getInt(K key) {
        Object value = get(key);
        // Numbers are truncated, so 2.9 gives 2; a string like " 8 " is trimmed and parsed to 8; a
        // missing key becomes "null", which fails to parse and gives 0.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
