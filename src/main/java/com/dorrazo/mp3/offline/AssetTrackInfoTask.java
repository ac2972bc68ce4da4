/*
 * Reads an asset's tags on the inherited task's worker step and returns them as an ASSET
 * AudioItem. The source-setting step is handed to the inherited readTags as a Runnable, so
 * readTags decides when the retriever gets its data.
 */
package com.dorrazo.mp3.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags of an asset, given as its descriptor, which is closed afterwards.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any others passed to execute are ignored.
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.type = AudioItem.AudioItemType.ASSET;
        readTags(retriever, new Runnable() {
            @Override
            public void run() {
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            }
        }, builder);
        // The descriptor is closed only after readTags has returned, because the Runnable reads
        // its file descriptor, offset and length.
        try {
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.build();
    }
}
