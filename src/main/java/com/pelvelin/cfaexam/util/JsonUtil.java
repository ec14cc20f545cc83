package com.pelvelin.cfaexam.util;

import c.a.b.m;

import java.lang.reflect.Type;

public class JsonUtil {
    /**
     * One shared instance serves every parse and serialization call.
     */
    static c.a.b.e_2 gson = new c.a.b.e_2();

    public static m parseJsonObject(String json) {
        return gson.i(json, c.a.b.j.class).g();
    }

    public static <T> T fromJson(String json, Type type){
        return gson.j(json, type);
    }

    public static String toJson(Object obj) {
        return gson.r(obj);
    }
}
