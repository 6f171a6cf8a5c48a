/*
 * Deserializes a JSON string with Gson into a given class, returning null instead of throwing for
 * null input or malformed JSON.
 */
package com.zentara.todays.weather.forecast.radar.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class JsonHelper {

    public static <T> T fromJson(String json, Class<T> tClass) {
        T obj = null;

        try {
            if (json != null) {
                // The type handed to Gson reports tClass both as its raw type and as its single
                // type argument.
                obj = new Gson().fromJson(json, new ParameterizedTypeImpl<>(tClass));
            }

        } catch (JsonSyntaxException e) {
            ThrowableExtension.printStackTrace(e);
        }

        return obj;
    }

    /**
     * Minimal ParameterizedType built from one class, with no owner type.
     */
    public static class ParameterizedTypeImpl<T> implements ParameterizedType {

        private Class<T> type;

        public ParameterizedTypeImpl(Class<T> tClass) {
            this.type = tClass;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{type};
        }

        @Override
        public Type getRawType() {
            return type;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }

}
