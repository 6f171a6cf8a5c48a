// Stand-in for the Android support library's TextUtilsCompat (android.support.v4.text).
package android.support.v4.text;

import android.text.TextUtils;

import java.util.Locale;

public final class TextUtilsCompat {
    public static int getLayoutDirectionFromLocale(Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }
}
