/*
 * Converts EMessageStyle objects to and from Gson JSON. Serializing walks the fields declared on
 * the runtime class and then on its direct superclass, calls each field's public getter and writes
 * every value as a string. Deserializing reads the style key and lets a plain Gson fill the
 * subclass numbered 1 to 10.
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
import com.drarano.app.style.EMessageStyle;
import com.drarano.app.style.EMessageStyle1;
import com.drarano.app.style.EMessageStyle10;
import com.drarano.app.style.EMessageStyle2;
import com.drarano.app.style.EMessageStyle3;
import com.drarano.app.style.EMessageStyle4;
import com.drarano.app.style.EMessageStyle5;
import com.drarano.app.style.EMessageStyle6;
import com.drarano.app.style.EMessageStyle7;
import com.drarano.app.style.EMessageStyle8;
import com.drarano.app.style.EMessageStyle9;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

class EMessageStyleTypeAdapter implements JsonSerializer<EMessageStyle>,
        JsonDeserializer<EMessageStyle> {

    @Override
    public JsonElement serialize(EMessageStyle src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        Class<?> clazz = src.getClass();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            Method method;
            try {
                // The getter name is get plus the capitalised field name, so field pic maps to
                // getPic; getMethod sees only public methods, inherited ones included.
                method = clazz.getMethod("get" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1));
                Object obj = method.invoke(src);
                // Values go through toString and null becomes an empty string, so an int 2 is
                // written as "2" and a null pic as "".
                jsonObject.add(field.getName(), new JsonPrimitive(obj == null ? "" : obj.toString()));
            } catch (Exception e) {
                // A field with no such getter, or whose getter throws, is left out of the output,
                // and the loop goes on to the next field.
                e.printStackTrace();
            }
        }
        // Only one level up is walked, so fields declared on a grandparent class are not written.
        clazz = clazz.getSuperclass();
        if (clazz != null) {
            fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                Method method;
                try {
                    // The getter is looked up on the superclass but invoked on src, so an override
                    // in the subclass still supplies the value.
                    method = clazz.getMethod("get" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1));
                    Object obj = method.invoke(src);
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
    public EMessageStyle deserialize(JsonElement json, Type typeOfT,
                                     JsonDeserializationContext context) throws JsonParseException {
        // Only a JSON object is accepted; a string or an array is rejected here.
        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("The date should be a JsonObject value");
        }
        JsonObject jsonObject = json.getAsJsonObject();
        // getAsString also accepts a numeric primitive, so both 2 and "2" select style 2, and
        // exact matching keeps "10" apart from "1".
        String style = jsonObject.get("style").getAsString();
        if ("1".equals(style)) {
            // A fresh Gson carries no custom adapters, so the chosen subclass is filled by Gson's
            // default field reflection rather than by this adapter.
            return new GsonBuilder().create().fromJson(json,
                    EMessageStyle1.class);
        } else if ("2".equals(style)) {
            return new GsonBuilder().create().fromJson(json,
                    EMessageStyle2.class);
        } else if ("3".equals(style)) {
            return new GsonBuilder().create().fromJson(json,
                    EMessageStyle3.class);
        } else if ("4".equals(style)) {
            return new GsonBuilder().create().fromJson(json,
                    EMessageStyle4.class);
        } else if ("5".equals(style)) {
            return new GsonBuilder().create().fromJson(json,
                    EMessageStyle5.class);
        } else if ("6".equals(style)) {
            return new GsonBuilder().create().fromJson(json,
                    EMessageStyle6.class);
        } else if ("7".equals(style)) {
            return new GsonBuilder().create().fromJson(json,
                    EMessageStyle7.class);
        } else if ("8".equals(style)) {
            return new GsonBuilder().create().fromJson(json,
                    EMessageStyle8.class);
        } else if ("9".equals(style)) {
            return new GsonBuilder().create().fromJson(json,
                    EMessageStyle9.class);
        } else if ("10".equals(style)) {
            return new GsonBuilder().create().fromJson(json,
                    EMessageStyle10.class);
        } else {
            // A style outside 1 to 10, for example "11", yields null rather than an exception.
            return null;
        }
    }
}
