/*
 * Marks one downloaded track in a cache file other than the one in use, then saves that file and
 * answers by local broadcast. A map registered under the name is changed in place; otherwise the
 * file is loaded, or a fresh map is made when the file does not exist.
 */
package com.dorrazo.mp3.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one: its registered map is used, or else the file is read. The result
 * broadcast carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The service is started with startForegroundService, so it must call startForeground
        // here, before the worker runs.
        startForeground(AudioCacheSaver.FOREGROUND_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped without a reply broadcast.
        if (!"com.dorrazo.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.dorrazo.mp3.offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorrazo.mp3.offline.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap cmap = AudioCacheService.getCache(filename);
            if (cmap == null)
                cmap = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            // Only the last path segment is kept; setItemFilename rebuilds the full path under the
            // cache directory. This call must come first: it creates the item, which setItemFlag
            // needs, as it ignores unknown keys.
            cmap.setItemFilename(key, new File(intent.getStringExtra("com.dorrazo.mp3.offline.extra.PATH")).getName());
            cmap.setItemFlag(key, true);
            cmap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            cmap.save(file);
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent msgintent = new Intent("com.dorrazo.mp3.offline.AudioCacheUpdater.broadcast." + result);
        msgintent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the listener gets its own KEY, PATH and autoplay
        // values back.
        msgintent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgintent);
    }
}
