/*
 * Reads colours and resource ids from a context's theme, and wraps a context in another theme.
 * Both colour reads go through getColor, which looks up one attribute and returns the caller's
 * fallback when the theme gives no colour for it.
 */
package com.selberia.radioGlam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme gives the attribute, or 0 if it gives none.
     */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the id of the final resource, not of
        // an attribute pointing at it.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    static int getAccentColor(Context context, int fallback) {
        return getColor(context, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // The styled-attribute array must be recycled after use; the finally does it even when
            // getColor throws.
            array.recycle();
        }
    }
}
