package app.attrs;

import android.content.Context;
import android.util.TypedValue;

/**
 * Flags read from the current theme.
 */
public final class ThemeFlags {

    /** Returns the theme's boolean for attr, or defaultValue when the theme does not set one. */
    public static boolean getBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defaultValue;
    }
}
