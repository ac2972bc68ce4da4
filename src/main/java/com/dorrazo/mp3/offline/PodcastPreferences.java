package com.dorrazo.mp3.offline;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Streaming is the only mode this app has.
     */
    public static StreamMode getStreamMode(Context context) {
        return StreamMode.STREAM;
    }
}
