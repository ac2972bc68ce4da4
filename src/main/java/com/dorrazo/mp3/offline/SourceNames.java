package com.dorrazo.mp3.offline;

import android.content.Context;

/**
 * Names the source of what is shared. The app is its only source: its id is the string resource
 * of the app's label.
 */
public final class SourceNames {
    private SourceNames() {
    }

    public static int getDefaultSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the source's string resource, or the app's label when the id is none.
     */
    public static String getSourceName(Context context, int sourceId) {
        if (sourceId > 0) {
            return context.getString(sourceId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
