package app.theme;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Context a themed view is built with.
 */
public final class ThemeContexts {

    /**
     * The app defines no theme overlay attribute for its views, so the view keeps the context it
     * was inflated with (the inflater already applies android:theme).
     */
    public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        return context;
    }
}
