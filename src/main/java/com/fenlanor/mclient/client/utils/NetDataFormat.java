/*
 * fastjson helpers that convert between JSON strings and objects or lists.
 */
package com.fenlanor.mclient.client.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * JSON 转换，无法解析时返回 null
 */
public class NetDataFormat {

    public static <T> T getDataByT(Class<T> clazz, String json) {
        // Any parse exception becomes null, so callers must check the result before use.
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The parameter order is reversed compared with getDataByT: the JSON comes first, then the
     * class.
     */
    public static <T> List<T> getDataByTArray(String json, Class<T> clazz) {
        try {
            return JSON.parseArray(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJSONString(Object object) {
        // Unlike the two parsers, this method does not catch exceptions.
        return JSON.toJSONString(object);
    }
}
