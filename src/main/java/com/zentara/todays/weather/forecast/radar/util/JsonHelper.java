package com.zentara.todays.weather.forecast.radar.util;

import com.google.b.r;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Parses JSON with Gson; a parse failure or null input returns null.
 */
public class JsonHelper {

    public static <T> T fromJson(String json, Class<T> tClass) {
        T obj = null;

        try {
            if (json != null) {
                // The class is wrapped as a parameterized type whose raw type and its only type
                // argument are both tClass.
                obj = new com.google.b.e().a(json, (Type) new JsonHelper.ParameterizedTypeImpl(tClass));
            }

        } catch (r e) {
            com.google.a.a.a.a.a.a_2.a(e);
        }

        return obj;
    }

    /**
     * A minimal ParameterizedType with no owner type.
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
