package com.zentara.todays.weather.forecast.radar;

import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;

import java.lang.reflect.Field;

/**
 * Clears what the app keeps in statics, which outlive a test's application.
 */
public final class Statics {
    /** PreferenceHelper keeps the boolean store of the first context it saw. */
    public static void freshBooleanStore() throws Exception {
        clear(PreferenceHelper.class, "preferencesBooleanSPR");
    }

    /**
     * Clears a static field by reflection. The field must be declared on owner itself and hold a
     * reference type, or the set throws.
     */
    public static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
