// Stand-in for the closed JSON parser library's GsonParser (no registry serves it), built on Gson.
package com.json.parser;

import com.google.gson.Gson;

public class GsonParser {
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
