/*
 * Runs one job per intent on the IntentService worker thread, reading the item, folder and
 * ringtone type from the extras. It copies the audio into the public folder for that type, inserts
 * it into the media store and sets it as the system default for the type. The copy reads from an
 * app asset, else from the cached file, else from the network, in that order. Each job ends with
 * exactly one local broadcast: RINGTONE_SET on success, ERROR when any step throws.
 */
package com.dorrazo.mp3.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under AUDIO_FOLDER, a cached file or a remote one) to the public
 * folder for RINGTONE_TYPE, adds it to the media store and makes it that type's default. Sends
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Success is assumed here; the catch below switches it to ERROR, so one broadcast goes out
        // either way.
        String action = "com.dorrazo.mp3.offline.SetRingtoneService.RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra("com.dorrazo.mp3.offline.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.dorrazo.mp3.offline.SetRingtoneService.AUDIO_FOLDER");
            // Without the extra, the type is TYPE_RINGTONE.
            int type = intent.getIntExtra("com.dorrazo.mp3.offline.SetRingtoneService.RINGTONE_TYPE",
                    RingtoneManager.TYPE_RINGTONE);

            // Notification and alarm types get their own folders; ringtone and any other value use
            // the ringtones folder.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // The copy keeps the last path segment of the item URI as its name, e.g.
            // .../songs/a.mp3 becomes a.mp3 in that folder, and overwrites a file of that name.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

            InputStream in;
            // Null when that cache is not loaded, in which case a non-asset track is read from its
            // URL.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            } else if (cache != null && cache.isCached(item.uri)) {
                in = new FileInputStream(cache.getItemPath(item.uri));
            } else {
                in = new URL(item.uri).openConnection().getInputStream();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8 KiB chunks until read returns -1.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For the three known types exactly one of these three flags is true; for any other
            // type none is.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                // A null default would silence the type.
                throw new IOException("Not added to the media store: " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            // Any failure lands here, including an item extra that is missing (the
            // NullPointerException from item.uri).
            e.printStackTrace();
            action = "com.dorrazo.mp3.offline.SetRingtoneService.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
