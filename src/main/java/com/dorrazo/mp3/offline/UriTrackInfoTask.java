/*
 * Reads a track's embedded tags on the AsyncTask background thread into an item that keeps the
 * given URI and always has type REMOTE. The result reaches the callback through TrackInfoTask.
 */
package com.dorrazo.mp3.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded tags of a track given by URI: a remote one over the network, else a path.
 */
public class UriTrackInfoTask extends TrackInfoTask<String> {
    public UriTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected AudioItem doInBackground(String... uris) {
        final String uri = uris[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = uri;
        builder.type = AudioItem.AudioItemType.REMOTE;
        readTags(retriever, new Runnable() {
            @Override
            public void run() {
                // HTTP and HTTPS URIs use the overload that takes request headers, here an empty
                // map; anything else is passed as a path.
                if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    retriever.setDataSource(uri, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(uri);
                }
            }
        }, builder);
        return builder.build();
    }
}
