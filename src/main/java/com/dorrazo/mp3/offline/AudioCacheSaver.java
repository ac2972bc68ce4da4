package com.dorrazo.mp3.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder. With no map
 * registered there is nothing to write: CANCELLED.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Foreground id of the saver and the updater, apart from AudioCacheService's download
     * notification.
     */
    static final int FOREGROUND_ID = 1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Both the saver and the updater are started with startForegroundService.
     */
    static Notification foregroundNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(FOREGROUND_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FILENAME");
        AudioCacheMap cmap = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            if (cmap != null)
                cmap.save(getFileStreamPath(filename));
            else
                result = "CANCELLED";
        }
        catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent msgintent = new Intent("com.dorrazo.mp3.offline.AudioCacheSaver.broadcast." + result);
        msgintent.addCategory(Intent.CATEGORY_DEFAULT);
        msgintent.putExtra("com.dorrazo.mp3.offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgintent);
    }
}
