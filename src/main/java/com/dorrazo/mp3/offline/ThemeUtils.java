package com.dorrazo.mp3.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the theme attribute holds (the default colour of a colour list), 0 when unset.
     */
    public static int getColor(Context context, int attr) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    /**
     * The resource the theme attribute points at, 0 when unset.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
        int resId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return resId;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the fallback when the theme has none.
     */
    public static int getSecondaryColor(Context context, int fallback) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = typedArray.getColor(0, fallback);
        typedArray.recycle();
        return color;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }
}
