package com.dorrazo.mp3.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up what the track info dialog shows, off the main thread. The callback runs on the main
 * thread, and never after cancel.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioItem> {
    public interface Callback {
        void onTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo);
    }

    private final Callback callback;
    /** Set by a stream lookup; null gives the dialog just the item. */
    ShoutcastInfo shoutcastInfo;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Fills title, artist, album and year from the tags of the retriever's data source, which
     * setter sets. An unreadable source leaves them empty. The retriever is released.
     */
    static void readTags(MediaMetadataRetriever retriever, Runnable setter, AudioItem.AudioItemBuilder builder) {
        try {
            setter.run();
            builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            builder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            builder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            builder.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        callback.onTrackInfo(item, shoutcastInfo);
    }
}
