/*
 * Wraps one shared Gson instance for parsing JSON text and for converting objects to and from
 * JSON.
 */
package com.pelvelin.cfaexam.util;

import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class JsonUtil {
    static com.google.gson.Gson gson = new com.google.gson.Gson();

    public static JsonObject parseJsonObject(String json) {
        // getAsJsonObject throws when the text parses to an array or a primitive rather than an
        // object.
        return gson.fromJson(json, com.google.gson.JsonElement.class).getAsJsonObject();
    }

    public static <T> T fromJson(String json, Type type){
        return gson.fromJson(json, type);
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }
}
