package com.drarano.util;

import com.drarano.app.style.EMessageStyle;
import com.drarano.app.style.PMessageStyle;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * One shared Gson that reads and writes the message models, with the style adapters registered so
 * a style list comes back as its concrete classes.
 */
public class JsonUtil {
    private static final JsonUtil jsonUtil = new JsonUtil();

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(EMessageStyle.class, new EMessageStyleTypeAdapter())
            .registerTypeAdapter(PMessageStyle.class, new PMessageStyleTypeAdapter())
            .create();

    private JsonUtil() {
    }

    public static JsonUtil getJsonUtil() {
        return jsonUtil;
    }

    public Gson getGson() {
        return gson;
    }
}
