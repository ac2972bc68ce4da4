/*
 * Fills the shared registry from a saved cache file on the service's worker thread and replies by
 * a local broadcast whose action ends in the result word. A listener tells the outcomes apart by
 * that action suffix, and it gets back the file name and the merge flag it asked with.
 */
package com.dorrazo.mp3.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the map saved in FILENAME, registers it under that name and reports LOADED,
 * FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        try {
            // A missing file is not an error: nothing is registered and the result is
            // FILE_NOT_FOUND.
            if (file.exists())
                AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
            else
                result = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent msgintent = new Intent("com.dorrazo.mp3.offline.AudioCacheLoader.broadcast." + result);
        msgintent.addCategory(Intent.CATEGORY_DEFAULT);
        msgintent.putExtra("com.dorrazo.mp3.offline.extra.FILENAME", filename);
        // The flag is only passed back to the requester; it defaults to false when the request
        // lacks it.
        msgintent.putExtra("com.dorrazo.mp3.offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dorrazo.mp3.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgintent);
    }
}
