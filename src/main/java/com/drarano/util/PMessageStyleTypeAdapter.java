/*
 * Serializes PMessageStyle objects by calling the public getter of each field declared on the
 * runtime class and on its direct superclass, and writes every value as a JSON string.
 * Deserializes by picking the subclass for style 1 to 4 and letting a plain Gson fill it.
 */
package com.drarano.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.drarano.app.style.PMessageStyle;
import com.drarano.app.style.PMessageStyle1;
import com.drarano.app.style.PMessageStyle2;
import com.drarano.app.style.PMessageStyle3;
import com.drarano.app.style.PMessageStyle4;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * {@link PMessageStyle} 的 json 序列化与反序列化适配器,
 * 反序列化时按 style 字段选择具体的样式子类
 */
class PMessageStyleTypeAdapter implements JsonSerializer<PMessageStyle>,
        JsonDeserializer<PMessageStyle> {

    @Override
    public JsonElement serialize(PMessageStyle src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        Class<?> clazz = src.getClass();
        // getDeclaredFields covers this class alone, so the superclass pass below adds the
        // inherited fields; PMessageStyle2, for example, contributes only pic here.
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            Method method;
            try {
                method = clazz.getMethod("get" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1));
                Object obj = method.invoke(src);
                // Null becomes "", so the output never holds JSON null; a null pic on
                // PMessageStyle2 is written as "pic":"".
                jsonObject.add(field.getName(), new JsonPrimitive(obj == null ? "" : obj.toString()));
            } catch (Exception e) {
                // A missing getter or a failing getter only prints a stack trace, and that field
                // is dropped from the output.
                e.printStackTrace();
            }
        }
        clazz = clazz.getSuperclass();
        if (clazz != null) {
            fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                Method method;
                try {
                    method = clazz.getMethod("get" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1));
                    Object obj = method.invoke(src);
                    // A name the subclass pass already wrote is overwritten here, since JsonObject
                    // keeps one value per key.
                    jsonObject.add(field.getName(), new JsonPrimitive(obj == null ? "" : obj.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        } else {
            return jsonObject;
        }
    }

    @Override
    public PMessageStyle deserialize(JsonElement json, Type typeOfT,
                                     JsonDeserializationContext context) throws JsonParseException {
        if (!(json instanceof JsonObject)) {
            // Non-object input stops here with a JsonParseException.
            throw new JsonParseException("The date should be a JsonObject value");
        }
        JsonObject jsonObject = json.getAsJsonObject();
        // The style is matched by exact string, so "02" or " 2" selects no subclass.
        String style = jsonObject.get("style").getAsString();
        if ("1".equals(style)) {
            // A new Gson without this adapter fills the chosen subclass field by field from the
            // same JSON.
            return new GsonBuilder().create().fromJson(json,
                    PMessageStyle1.class);
        } else if ("2".equals(style)) {
            return new GsonBuilder().create().fromJson(json,
                    PMessageStyle2.class);
        } else if ("3".equals(style)) {
            return new GsonBuilder().create().fromJson(json,
                    PMessageStyle3.class);
        } else if ("4".equals(style)) {
            return new GsonBuilder().create().fromJson(json,
                    PMessageStyle4.class);
        } else {
            // Any other style, such as "5", returns null to the caller.
            return null;
        }
    }

}
