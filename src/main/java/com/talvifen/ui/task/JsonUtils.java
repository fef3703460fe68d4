/*
 * Parses a JSON string into the requested class with one shared Gson instance, stripping any
 * byte-order mark first and returning null when parsing fails.
 */
package com.talvifen.ui.task;

import com.google.gson.Gson;

public class JsonUtils {
    private static Gson gson;

    static {
        if (gson == null) {
            gson = new Gson();
        }
    }

    /**
     * A null json throws inside the try, so it also yields null.
     */
    public static <T> T fromJson(String json, Class<T> typeOfT) {
        T object = null;
        if (gson != null) {
            try {
                // 去掉 BOM
                json = json.replace("\ufeff", "");
                object = gson.fromJson(json, typeOfT);
            } catch (Exception e) {
            }
        }
        return object;
    }
}
