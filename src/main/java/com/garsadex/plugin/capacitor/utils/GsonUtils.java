/*
 * Static wrappers around one shared Gson instance for converting objects to and from JSON.
 */
package com.garsadex.plugin.capacitor.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class GsonUtils {

    private static final Gson gson = new Gson();

    /**
     * Malformed input throws JsonSyntaxException. Passing a Type, not a Class, lets generic types
     * such as List<TtsChunk> be read with their element type.
     */
    public static <T> T fromJson(String jsonString, Type typeToken) throws JsonSyntaxException {
        return gson.fromJson(jsonString, typeToken);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
