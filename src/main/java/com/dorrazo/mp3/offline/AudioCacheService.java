/*
 * Keeps the download state of audio items for the current playlist file in an AudioCacheMap and
 * drives helper services that download files, save maps, load maps and update other cache files.
 * Requests arrive through onStartCommand or bound calls. startDownload, saveCache, loadCache and
 * deleteItem start those helpers, whose local broadcasts come back to four inner receivers
 * registered in onCreate. The receivers update the map, the pending-URL set and the
 * activeDownloads counter, then rebroadcast results under AudioCache actions. Maps are shared
 * through a static registry keyed by filename, and the foreground notification is held while
 * activeDownloads is above zero.
 */
package com.dorrazo.mp3.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements PlaylistLoader
{
    /**
     * Reacts to FileDownloader progress and outcome broadcasts. A broadcast tagged with another
     * cache file is handled only when the current map already holds its URL; DOWNLOADED is the
     * exception, since it still forwards the result to that other file. DOWNLOADED, CANCELLED and
     * ERROR each end one counted download when the URL is pending here or the tag matches the
     * current file: the URL leaves the pending set and activeDownloads drops by one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fromUri;
            String toPath;

            // If the broadcast is for a different audio cache, only process it when the current cache has the item.
            String afn = intent.getStringExtra("com.dorrazo.mp3.offline.extra.AUDIO_CACHE_FILENAME");
            // startDownload tags its downloader request with currentFilename. A tag missing from
            // the broadcast counts as another cache, and after a switchCache an older download's
            // tag no longer matches.
            boolean isCurrentCache = (afn != null && afn.equals(currentFilename));

            // This is a plain if, and the chain below starts again at DOWNLOADED. The actions are
            // distinct strings, so at most one branch runs per broadcast.
            if ("com.dorrazo.mp3.offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                fromUri = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FROM_URI");
                // An empty or missing URL is ignored here and in every branch below, and another
                // cache's download is dropped unless this map has the item.
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (!isCurrentCache)
                    {
                        if (!cache.hasItem(fromUri))
                            return;
                    }

                    // Below, the item is marked DOWNLOADING and its URL joins the pending set even
                    // when this service did not start the download. That way the later DOWNLOADED,
                    // CANCELLED or ERROR for it still lowers activeDownloads, which is clamped at
                    // zero there.
                    toPath = intent.getStringExtra("com.dorrazo.mp3.offline.extra.TO_PATH");

                    // Set the item as downloading
                    cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // Store the key in pending
                    trackPendingUrl(fromUri);

                    // Pass the message on to other receivers
                    Intent msgintent = new Intent();
                    // Listeners get the same URL and target path under the service's own
                    // DOWNLOADING action.
                    msgintent.setAction("com.dorrazo.mp3.offline.AudioCache.broadcast.DOWNLOADING");
                    msgintent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgintent.putExtra("com.dorrazo.mp3.offline.extra.FROM_URI", fromUri);
                    msgintent.putExtra("com.dorrazo.mp3.offline.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(msgintent);
                }
            }

            if ("com.dorrazo.mp3.offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                fromUri = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Unlike the other branches, this one does not return for an unknown item from
                    // another cache. The map is left alone in that case, but the update of the
                    // other file further down still runs.
                    if (isCurrentCache || cache.hasItem(fromUri))
                    {
                        toPath = intent.getStringExtra("com.dorrazo.mp3.offline.extra.TO_PATH");

                        // Set to DOWNLOADED status
                        cache.setItemFlag(fromUri, true);
                        // The item's flag is set true together with the DOWNLOADED status;
                        // deleteItem sets it back to false.
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay sends the PendingIntent passed along by startDownload; a
                        // cancelled PendingIntent is skipped without error.
                        if (intent.getBooleanExtra("com.dorrazo.mp3.offline.extra.AUTOPLAY", false))
                        {
                            PendingIntent pintent = intent.getParcelableExtra("com.dorrazo.mp3.offline.extra.AUTOPLAY_INTENT");
                            if (pintent != null) {
                                try {
                                    pintent.send();
                                }
                                catch (PendingIntent.CanceledException exci) { }
                            }
                        }

                        // countIt must be read before the URL leaves the pending set, because
                        // isPending checks that set.
                        boolean countIt = isCurrentCache || isPending(fromUri);
                        // An emptied set is replaced by null, which isPending and trackPendingUrl
                        // both handle.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two started downloads give activeDownloads 2. The first
                        // DOWNLOADED makes it 1 and keeps the notification. The second makes it 0,
                        // which starts a save if the map changed and removes the foreground
                        // notification.
                        if (countIt) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If a different audio cache started this download, update its file with the status.
                    if (!isCurrentCache) {
                        toPath = intent.getStringExtra("com.dorrazo.mp3.offline.extra.TO_PATH");
                        // The tag, URL and path must all be non-empty. The updater gets every
                        // extra of the downloader broadcast plus the cache filename, key and path.
                        // It is started with startForegroundService, and its outcome returns
                        // through AudioCacheUpdaterReceiver.
                        if (afn != null && !afn.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent msgintent = new Intent("com.dorrazo.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                msgintent.putExtras(intent.getExtras());
                            msgintent.putExtra("com.dorrazo.mp3.offline.extra.AUDIO_CACHE_FILENAME", afn);
                            msgintent.putExtra("com.dorrazo.mp3.offline.extra.KEY", fromUri);
                            msgintent.putExtra("com.dorrazo.mp3.offline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, msgintent);
                        }
                    }
                }
            }
            else if ("com.dorrazo.mp3.offline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                fromUri = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (!isCurrentCache)
                    {
                        if (!cache.hasItem(fromUri))
                            return;
                    }

                    // Missing byte counts default to 0. Both are cast to int for the
                    // notification's progress bar.
                    long progress = intent.getLongExtra("com.dorrazo.mp3.offline.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.dorrazo.mp3.offline.extra.TOTAL_BYTES", 0);
                    toPath = intent.getStringExtra("com.dorrazo.mp3.offline.extra.TO_PATH");
                    if (toPath == null)
                        toPath = "";

                    String filename;
                    // Only the last path segment is shown. Example: "/music/a/song.mp3" gives
                    // "song.mp3". A backslash is tried only when there is no slash, a path with
                    // neither is shown whole, and a missing path shows as empty text.
                    int pos = toPath.lastIndexOf('/');
                    if (pos < 0)
                        pos = toPath.lastIndexOf('\\');
                    if (pos >= 0)
                        filename = toPath.substring(pos + 1);
                    else
                        filename = toPath;

                    // The shared builder keeps this content text until the next progress update,
                    // or until startDownload sets it back to empty.
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) size, (int) progress, false)
                        .build();

                    // Using the same id as startForeground replaces the foreground notification in
                    // place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.dorrazo.mp3.offline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                fromUri = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (!isCurrentCache)
                    {
                        if (!cache.hasItem(fromUri))
                            return;
                    }

                    // The item is marked CANCELLED before deciding whether this service counted
                    // the download. The map therefore records cancellations of downloads started
                    // under another cache too.
                    cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    // Counted the same way as DOWNLOADED, but without autoplay and without
                    // forwarding to another cache file.
                    if (isCurrentCache || isPending(fromUri))
                    {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dorrazo.mp3.offline.FileDownloader.broadcast.ERROR".equals(action))
            {
                fromUri = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (!isCurrentCache)
                    {
                        if (!cache.hasItem(fromUri))
                            return;
                    }

                    cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

                    // Display the error message.
                    String errorMessage = intent.getStringExtra("com.dorrazo.mp3.offline.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded as the text of the FILE extra. Without
                    // one, broadcastError sends an ERROR whose FILE extra is empty. Neither
                    // carries the URL, unlike broadcastErrorMessage.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent msgintent = new Intent();
                        msgintent.setAction("com.dorrazo.mp3.offline.AudioCache.broadcast.ERROR");
                        msgintent.addCategory(Intent.CATEGORY_DEFAULT);
                        msgintent.putExtra("com.dorrazo.mp3.offline.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(msgintent);
                    }
                    else {
                        broadcastError();
                    }

                    if (isCurrentCache || isPending(fromUri))
                    {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hears the outcome of the AudioCacheSaver started by startSaving. Results for any file other
     * than savingFilename are ignored. Each handled outcome clears savingFilename and then starts
     * the load named by pendingFilename, if it is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String afn;

            if ("com.dorrazo.mp3.offline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                afn = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FILENAME");
                // Only a successful save advances lastSaveTime. Example: a save starts at t=100, a
                // status change at t=150 sets lastActivityTime, and SAVED arrives at t=200.
                // lastSaveTime becomes 100, still below 150, so hasUnsavedChanges stays true and
                // the next saveIfChanged saves again.
                if (afn != null && afn.equals(savingFilename))
                {
                    // The save holds the changes made before it started; later ones stay unsaved
                    lastSaveTime = saveStartTime;

                    // Pass the message on to other receivers
                    Intent msgintent = new Intent();
                    msgintent.setAction("com.dorrazo.mp3.offline.AudioCache.broadcast.SAVED");
                    msgintent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgintent.putExtra("com.dorrazo.mp3.offline.extra.FILENAME", afn);
                    broadcastManager.sendBroadcast(msgintent);

                    // Clearing savingFilename lets startSaving accept this file again. loadCache
                    // clears pendingFilename itself when it starts that file, and the next line
                    // clears it in every case.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.dorrazo.mp3.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                afn = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved and the next saveIfChanged tries again.
                if (afn != null && afn.equals(savingFilename))
                {
                    // Pass the message on to other receivers
                    broadcastCancelled(afn);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.dorrazo.mp3.offline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                afn = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FILENAME");
                // As with a cancel, a failed save leaves lastSaveTime alone. Listeners get only a
                // generic ERROR without the filename.
                if (afn != null && afn.equals(savingFilename))
                {
                    // Pass the message on to other receivers
                    broadcastError();

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Hears the outcome of AudioCacheLoader. An ordinary load is acted on only for the file
     * loadCache last started or the current file. A merge-and-delete load instead takes the map
     * registered for another file, merges the current map into it, adopts it as current and
     * deletes that other file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String afn;

            if ("com.dorrazo.mp3.offline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                afn = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FILENAME");

                // For an ordinary load of the current or loading file, switchCache(afn, true)
                // adopts the map for that name, merging the old current map into a registered one.
                // pendingFilename is cleared if it named this file. The load then counts as
                // activity, so the next saveIfChanged writes it, LOADED is broadcast, and
                // loadingFilename is cleared last. Loads of any other file are ignored.
                if (afn != null && afn.length() > 0)
                {
                    // AudioCacheLoader is being used to merge cache data from one file to another and then delete the other file.
                    if (intent.getBooleanExtra("com.dorrazo.mp3.offline.extra.MERGE_AND_DELETE", false))
                    {
                        boolean mergedAll = false;
                        // The other file must differ from the current one. A merge of the current
                        // file into itself does nothing and broadcasts nothing.
                        if (afn != null && afn.length() > 0 && !afn.equals(currentFilename))
                        {
                            // Get the cache map loaded from the other file.
                            AudioCacheMap cmap = AudioCacheService.getCache(afn);
                            // Proceeds only when a map is registered under the other file's name;
                            // otherwise mergedAll stays false and no LOADED is sent.
                            if (cmap != null)
                            {
                                // The adopted map reports deletions and status changes to this
                                // service from now on.
                                cmap.deleteListener = deleteListener;
                                cmap.statusListener = statusListener;

                                // Merge the current cache info into the loaded cache info.
                                if (cmap != cache && cache != null)
                                    cmap.mergeFrom(cache);

                                // Set the known cache map
                                cache = cmap;
                                // The merged map now serves under the current filename, so the
                                // next save of the current file writes the merged data. With an
                                // empty currentFilename, registerCache ignores the call and the
                                // map is held only in the cache field.
                                registerCache(currentFilename, cache);

                                // Delete the other file
                                File file = getFileStreamPath(afn);
                                String path = file.getAbsolutePath();
                                // The file is deleted in the background and its result is ignored.
                                // The other name is then marked not found, so isCacheLoaded still
                                // reports it as loaded. Its registry entry is also dropped, so
                                // getCache no longer returns the merged map under that name.
                                if (file.exists()) {
                                    FileDeleteTask dtask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                        }
                                    });
                                    dtask.execute(path);
                                }

                                // Mark the other file as "not found".
                                markNotFound(AudioCacheService.this, afn);

                                // Remove old file from the static map cache
                                if (afn != null && afn.length() > 0 && caches != null)
                                    caches.remove(afn);

                                mergedAll = true;
                            }
                        }

                        // The LOADED broadcast carries the other file's name, not the current one.
                        if (mergedAll)
                        {
                            // Consider the play list loaded
                            lastActivityTime = System.currentTimeMillis();

                            // Pass the message on to other receivers
                            broadcastLoaded(afn);
                        }
                    }
                    else if (afn.equals(currentFilename) || afn.equals(loadingFilename))
                    {
                        // Make the new cache the current cache
                        switchCache(afn, true);

                        // Reset pending audio cache
                        if (afn.equals(pendingFilename))
                            pendingFilename = "";

                        // Consider the play list loaded
                        lastActivityTime = System.currentTimeMillis();

                        // Pass the message on to other receivers
                        broadcastLoaded(afn);

                        // loadingFilename is cleared only after switchCache. While it still equals
                        // afn, any loadCache call made from switchCache does nothing, so the file
                        // just loaded is not loaded a second time. A file loaded through
                        // LOAD_CACHE that is not yet current becomes current here.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.dorrazo.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // In a merge, a missing source file is only marked not found: nothing is broadcast
                // and loadingFilename is untouched. Otherwise the missing file is reported as a
                // load error only if it was the file being loaded.
                afn = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FILENAME");

                // AudioCacheLoader is being used to merge cache data from one file to another and then delete the other file.
                if (intent.getBooleanExtra("com.dorrazo.mp3.offline.extra.MERGE_AND_DELETE", false))
                {
                    // Mark the missing file as "not found".
                    markNotFound(AudioCacheService.this, afn);
                }
                else if (afn != null && afn.equals(loadingFilename))
                {
                    // Indicate that there was an error loading the play list.
                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if ("com.dorrazo.mp3.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                afn = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FILENAME");
                // Only a cancelled load of loadingFilename is reported. Listeners get CANCELLED
                // with the filename, the same action a cancelled save uses.
                if (afn != null && afn.equals(loadingFilename))
                {
                    // Pass the message on to other receivers
                    broadcastCancelled(afn);

                    loadingFilename = "";
                }
            }
            else if ("com.dorrazo.mp3.offline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Errors during a merge are ignored.
                if (intent.getBooleanExtra("com.dorrazo.mp3.offline.extra.MERGE_AND_DELETE", false))
                    return;

                // Merge errors already returned above without a broadcast. An ordinary load error
                // clears loadingFilename so the same file can be requested again.
                afn = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FILENAME");
                if (afn != null && afn.equals(loadingFilename))
                {
                    // Indicate that there was an error loading the play list.
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Hears results from AudioCacheUpdater, which the DOWNLOADED branch starts to record a
     * download in another cache file. The current map is not touched here. Each outcome only
     * settles the pending set and activeDownloads for URLs still pending in this service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fromUri, toPath;

            if ("com.dorrazo.mp3.offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                fromUri = intent.getStringExtra("com.dorrazo.mp3.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    toPath = intent.getStringExtra("com.dorrazo.mp3.offline.extra.PATH");

                    if (intent.getBooleanExtra("com.dorrazo.mp3.offline.extra.AUTOPLAY", false))
                    {
                        PendingIntent pintent = intent.getParcelableExtra("com.dorrazo.mp3.offline.extra.AUTOPLAY_INTENT");
                        if (pintent != null) {
                            try {
                                pintent.send();
                            } catch (PendingIntent.CanceledException exci) {
                            }
                        }
                    }

                    // Either way a DOWNLOADED broadcast goes out with the key and path. Only a URL
                    // pending here also leaves the pending set and lowers activeDownloads, with
                    // the usual save and stop at zero.
                    boolean countIt = isPending(fromUri);
                    if (countIt) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Pass the message on to other receivers
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.dorrazo.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                fromUri = intent.getStringExtra("com.dorrazo.mp3.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // A cancelled or failed update sends nothing to listeners. As in the ERROR
                    // branch below, it only ends the counted download if the URL was pending.
                    boolean countIt = isPending(fromUri);
                    if (countIt) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dorrazo.mp3.offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                fromUri = intent.getStringExtra("com.dorrazo.mp3.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean countIt = isPending(fromUri);
                    if (countIt)
                    {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the SharedPreferences file holding the not-found marks, stored as booleans under
     * "notfound_" plus the cache filename.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Static registry from cache filename to map, created on the first registerCache and null
     * before that. Being static, it outlives any one service instance, so a later instance and the
     * static getCache still find maps registered earlier.
     */
    @SuppressWarnings("StaticFieldLeak")
    private static Map<String, AudioCacheMap> caches;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for every start and progress notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Package-private and set in onCreate. Every broadcast this service sends or receives stays
     * local to the app process.
     */
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file whose load is running, or empty; null until onCreate registers the loader
     * receiver. loadCache skips a second request for the same name. A request for a different name
     * replaces this value, so results for the older file are then ignored unless it is current.
     */
    private String loadingFilename;
    /**
     * Name of the file whose save is running, or empty. startSaving drops a second save of that
     * name until the saver reports back.
     */
    private String savingFilename;

    /**
     * lastSaveTime and lastActivityTime are wall-clock milliseconds, and the map has unsaved
     * changes when activity is newer than the last save. Both start at 0, so nothing counts as
     * changed until a status change or a completed load.
     */
    private long lastSaveTime;
    /**
     * Time the running save was requested; copied into lastSaveTime when SAVED arrives.
     */
    private long saveStartTime;
    private long lastActivityTime;
    /**
     * Number of holders of the foreground notification. startForegroundNotification adds one, each
     * ended download or release removes one, and the value is clamped at zero.
     */
    private int activeDownloads;
    /**
     * URLs whose download was requested or reported as running and has not ended yet; null instead
     * of an empty set.
     */
    private Set<String> pendingUrls;

    /**
     * Filename of the current playlist's cache file, or empty. Downloads are tagged with it, saves
     * and loads without a filename fall back to it, and saveIfChanged writes to it.
     */
    String currentFilename = "";
    /**
     * A filename to load once the running save ends. It is cleared when that load starts, or when
     * a load of that file finishes.
     */
    private String pendingFilename = "";

    /**
     * Attached to each map this service creates or adopts, and removed again in onDestroy and
     * closeCache. A successful delete is broadcast as DELETED, and a failed one as ERROR with a
     * localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean result)
        {
            if (result) {
                broadcastDeleted(key, path);
            }
            else {
                String msg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, msg);
            }
        }
    };

    /**
     * Starts as a map of defaultCacheSize(). onCreate replaces it if it is null or the shared
     * EMPTY map, then attaches the status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    private PlaylistLoader.AudioCacheStatusListener listener;

    /**
     * Attached to the current map. Each status change stamps lastActivityTime, which is what marks
     * the map as unsaved. It then broadcasts STATUS_CHANGE with the state's enum name and the URL
     * before calling the optional external listener.
     */
    private PlaylistLoader.AudioCacheStatusListener statusListener = new PlaylistLoader.AudioCacheStatusListener()
    {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState status)
        {
            lastActivityTime = System.currentTimeMillis();

            Intent msgintent = new Intent();
            msgintent.setAction("com.dorrazo.mp3.offline.AudioCache.broadcast.STATUS_CHANGE");
            msgintent.addCategory(Intent.CATEGORY_DEFAULT);
            msgintent.putExtra("com.dorrazo.mp3.offline.extra.STATUS", status.name());
            msgintent.putExtra("com.dorrazo.mp3.offline.extra.FILE", url);
            broadcastManager.sendBroadcast(msgintent);

            if (listener != null)
                listener.onStatusChanged(url, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder around this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Created only on Android 8.0 and later, where notifications need a channel. The id
            // must match the "audio_cache" id that getNotificationBuilder uses. The channel has
            // low importance, is hidden on the lock screen, and has no badge, lights or vibration.
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces a null map or EMPTY, so the status listener below is never attached
        // to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        cache.statusListener = statusListener;

        // Each receiver is created and registered only when its field is null, so it is registered
        // at most once until onDestroy unregisters it and clears the field. The saver and loader
        // guards are reset to empty at the same moment.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.dorrazo.mp3.offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dorrazo.mp3.offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dorrazo.mp3.offline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dorrazo.mp3.offline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dorrazo.mp3.offline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.dorrazo.mp3.offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dorrazo.mp3.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dorrazo.mp3.offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.dorrazo.mp3.offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dorrazo.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dorrazo.mp3.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dorrazo.mp3.offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.dorrazo.mp3.offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dorrazo.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dorrazo.mp3.offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Unregisters all receivers first, so results still in flight are no longer handled by this
     * instance, then starts a final save if the map changed.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current cache map if it changed since it was previously written to a file.
        saveIfChanged();

        // The save just above needs the map, so listeners are detached and the field is nulled
        // only afterwards. The map stays registered, and later calls on this instance that check
        // for a null map do nothing.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches started actions. Every action returns START_NOT_STICKY, so the system does not
     * restart the service after killing it. START and SET_ITEM do nothing beyond keeping the
     * service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        String action = intent.getAction();
        String key, savefilename;
        boolean onlyIfChanged;

        if (action.equals("com.dorrazo.mp3.offline.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("com.dorrazo.mp3.offline.AudioCache.action.SAVE_CACHE"))
        {
            // Save the cache map to the current playlist
            savefilename = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FILENAME");
            // A missing FILENAME falls back to currentFilename. If that is empty too, startSaving
            // rejects the empty name and nothing is saved.
            if ((savefilename == null || savefilename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                savefilename = currentFilename;
            // With ONLY_IF_CHANGED, the save is skipped unless lastActivityTime is newer than
            // lastSaveTime. Without it, the map is saved even when unchanged, unless a save of
            // that file is already running.
            onlyIfChanged = intent.getBooleanExtra("com.dorrazo.mp3.offline.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasUnsavedChanges())
                    saveCache(savefilename);
            }
            else {
                saveCache(savefilename);
            }
        }
        else if (action.equals("com.dorrazo.mp3.offline.AudioCache.action.LOAD_CACHE"))
        {
            // Load the cache data from the playlist
            String loadfilename = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FILENAME");
            // Same fallback as SAVE_CACHE. loadCache ignores an empty name or a file that is
            // already loading.
            if ((loadfilename == null || loadfilename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                loadfilename = currentFilename;
            loadCache(loadfilename);
        }
        else if (action.equals("com.dorrazo.mp3.offline.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.dorrazo.mp3.offline.AudioCache.action.DOWNLOAD"))
        {
            // OVERWRITE only makes startDownload skip its already-cached check, and the boolean
            // result of startDownload is dropped here.
            String fromUri = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorrazo.mp3.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorrazo.mp3.offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorrazo.mp3.offline.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dorrazo.mp3.offline.AudioCache.action.DELETE"))
        {
            // DELETE takes the URL in FROM_URI, and the boolean result of deleteItem is dropped.
            key = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FROM_URI");
            deleteItem(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind for clients that bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Raises the holder count before promoting the service. Each call must therefore be matched by
     * one decrement, from a finished download or from releaseForegroundNotification.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Undoes startForegroundNotification when no download was started.
    private void releaseForegroundNotification()
    {
        // Same decrement as when a download ends, including the save and the stop once no holder
        // is left.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * An empty key is ignored, and a null map removes the entry. The registry is a
     * ConcurrentHashMap, which rejects null keys and values, so both checks are needed before put.
     */
    public static void registerCache(String key, AudioCacheMap cmap)
    {
        if (key == null || key.length() == 0)
            return;

        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches == null)
            return;

        if (cmap != null)
            caches.put(key, cmap);
        else
            caches.remove(key);
    }

    /**
     * Returns null for an empty name, before any map was registered, or when nothing is registered
     * under that name.
     */
    public static AudioCacheMap getCache(String key)
    {
        AudioCacheMap cmap = null;

        if (key == null || key.length() == 0)
            return cmap;

        if (caches != null) {
            cmap = caches.get(key);
        }

        return cmap;
    }

    /**
     * key must not be null. An empty key is never marked and gives false.
     */
    static boolean isMarkedNotFound(Context ctx, String key)
    {
        boolean result = false;

        if (key.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
                result = prefs.getBoolean("notfound_" + key, false);
        }

        return result;
    }

    /**
     * A cache file counts as loaded once a map is registered under its name, or once it was marked
     * not found (missing, or merged and deleted).
     */
    static boolean isCacheLoaded(Context ctx, String key)
    {
        return getCache(key) != null || isMarkedNotFound(ctx, key);
    }

    /**
     * apply() writes the mark in the background, but the in-memory preferences change at once, so
     * isMarkedNotFound returns true right after.
     */
    private static void markNotFound(Context ctx, String key)
    {
        if (key != null && key.length() > 0)
        {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under the given name. This also registers the current map under that
     * name, even when it is not currentFilename.
     */
    final void saveCache(String key)
    {
        startSaving(key, cache);
    }

    // Registers the cache map under the filename and starts the saver service for it.
    private void startSaving(String filename, AudioCacheMap cmap)
    {
        // Rejected: an empty name, a null map, or a file whose save is still running. A rejected
        // request is not queued.
        if (filename == null || filename.length() == 0 || cmap == null || filename.equals(savingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is put in the registry under the same filename the intent carries, before the
        // saver is started.
        registerCache(filename, cmap);
        intent.putExtra("com.dorrazo.mp3.offline.extra.FILENAME", filename);
        savingFilename = filename;
        // saveStartTime is taken when the save is requested. SAVED later moves lastSaveTime to
        // this time, not to the time the save ended.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Saves the current map to currentFilename when it changed. Called when the last download ends
     * and in onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Makes filename the current file. A registered map is reused, and with copyFromCurrent the
     * old map's items are merged into it. Otherwise a new empty map takes over at once, is
     * registered, and a load of the file is requested.
     */
    final void switchCache(String filename, boolean copyFromCurrent)
    {
        // Get the cache map of the new playlist, or create an empty one if none was previously loaded.
        AudioCacheMap cmap = AudioCacheService.getCache(filename);
        if (cmap == null) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadCache(filename);
        }
        else {
            // A reused map is rewired to this service's listeners, since closeCache or onDestroy
            // may have removed them.
            cmap.deleteListener = deleteListener;
            cmap.statusListener = statusListener;
            if (copyFromCurrent && cache != null && cmap != cache)
                cmap.mergeFrom(cache);
            cache = cmap;
        }
        // currentFilename changes only after the new map is in place.
        currentFilename = filename;
    }

    /**
     * The caller has just started saving this map, and the saver reads it from the registry, so
     * the map stays registered; it only stops reporting to this service, as in onDestroy.
     */
    final void closeCache(String filename)
    {
        // A name with no registered map does nothing.
        AudioCacheMap cmap = AudioCacheService.getCache(filename);
        if (cmap != null) {
            cmap.statusListener = null;
            cmap.deleteListener = null;
        }
    }

    /**
     * Starts AudioCacheLoader for the file unless the name is empty or already loading. The result
     * arrives in AudioCacheLoaderReceiver.
     */
    final void loadCache(final String filename)
    {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dorrazo.mp3.offline.extra.FILENAME", filename);
        // Setting loadingFilename is what lets AudioCacheLoaderReceiver accept the result for a
        // file that is not yet current.
        loadingFilename = filename;
        startService(intent);

        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    private boolean hasUnsavedChanges()
    {
        // Example: lastSaveTime 1000 and a status change at 1200 give true. After a save requested
        // at 1300 reports SAVED, lastSaveTime is 1300 and the result is false until the next
        // change.
        boolean result = false;

        // If the last save did not save the newest changes to the cache map.
        if (lastActivityTime > lastSaveTime)
            result = true;

        return result;
    }

    /**
     * These item setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setItemStatus(fromUri, status);
    }

    public final void setItemFlag(String fromUri, boolean flag)
    {
        if (cache != null)
            cache.setItemFlag(fromUri, flag);
    }

    public final void updateItemProgressStatus(String fromUri, int progress, CacheItem.CacheState status)
    {
        // Update its cache status
        if (cache != null)
            cache.updateItemProgressStatus(fromUri, progress, status);
    }

    public final void updateProgress(String fromUri, int progress)
    {
        // Update its cache status
        if (cache != null)
            cache.updateProgress(fromUri, progress);
    }

    /**
     * Creates the builder on first use, on the "audio_cache" channel; it is ongoing, alerts only
     * once and hides the time. The instance is shared, so each caller sets its own content text.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String url)
    {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Creates the set on demand; adding a URL twice keeps one entry.
     */
    private void trackPendingUrl(String url)
    {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * A plain download, with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, is already cached with its file present, or a
     * download was requested. Returns false for a missing map or URL, or when DownloadPolicy
     * refuses. Only a requested download keeps the foreground count raised; every other path that
     * raised it releases it again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Checked before the count is raised, so a repeated request neither starts a second
        // download nor adds a holder.
        if (isPending(fromUri))
            return true;

        // Indicate in the notification the item is downloading
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // From here on, each early return must call releaseForegroundNotification to undo this
        // increment.
        startForegroundNotification(notification);

        if (cache == null || fromUri == null || fromUri.length() == 0) {
            releaseForegroundNotification();
            return false;
        }

        // Unless overwriting, an item whose file is already present is not downloaded again.
        if (!overwrite && cache.isCached(fromUri))
        {
            // A cached entry whose file has gone missing falls through and is downloaded again.
            String filename = cache.getItemPath(fromUri);
            if (new File(filename).exists()) {
                // The item is reset to READY and ALREADY_IN_CACHE is broadcast instead of
                // DOWNLOADED. Nothing is added to the pending set.
                cache.setItemStatus(fromUri, CacheItem.CacheState.READY);

                // Transmit message about the already-in-cache item to other interested components.
                broadcastAlreadyInCache(fromUri, filename);

                releaseForegroundNotification();
                return true;
            }
        }

        // Do not download if policy does not allow it.
        if (!DownloadPolicy.isAllowed()) {
            releaseForegroundNotification();
            return false;
        }

        // Set the item to "queued" status
        cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Make sure the directory exists
        File cacheDir = new File(cache.getDirectory());
        // mkdirs returns false when the folder already exists, and its result is not checked.
        cacheDir.mkdirs();

        // Generate and set a filename based on the URL
        String filename = cache.generateFilename(fromUri);
        // The generated filename is stored first, so getItemPath below gives the full target path.
        cache.setItemFilename(fromUri, filename);

        // Request to download the file
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dorrazo.mp3.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorrazo.mp3.offline.extra.TO_PATH", cache.getItemPath(fromUri));
        intent.putExtra("com.dorrazo.mp3.offline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dorrazo.mp3.offline.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of downloader broadcasts with
        // currentFilename to tell this cache's downloads from those of other cache files.
        intent.putExtra("com.dorrazo.mp3.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);

        intent.putExtra("com.dorrazo.mp3.offline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.dorrazo.mp3.offline.extra.AUTOPLAY_INTENT", autoplayIntent);

        // The downloader always gets OVERWRITE false. The overwrite argument only decides whether
        // the cached-file check above runs.
        intent.putExtra("com.dorrazo.mp3.offline.extra.OVERWRITE", false);
        ArrayList<String> unacceptable=new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.dorrazo.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);

        // Track URL of items that are pending to be downloaded.
        trackPendingUrl(fromUri);

        // The URL is in the pending set at this point, so a repeat request returns at the first
        // check until the download ends.
        return true;
    }

    /**
     * Returns false when there is no map or URL, when policy forbids it, or when the item is not
     * cached. Otherwise it returns true, even though the file removal finishes later and may fail.
     */
    public final boolean deleteItem(final String fromUri)
    {
        boolean result = false;

        if (cache == null)
            return result;

        if (fromUri == null || fromUri.length() == 0)
            return result;

        // Cannot do anything if policy does not allow it.
        if (!DownloadPolicy.isAllowed())
            return result;

        if (!cache.isCached(fromUri))
            return result;

        // Delete the item file
        final String path = cache.getItemPath(fromUri);

        // A cached item without a path counts as deleted, and the map is left as it is.
        if (path == null || path.length() == 0)
            return true;

        if (new File(path).exists())
        {
            // The current map is captured, so a later switchCache does not send the result to
            // another file's map.
            final AudioCacheMap cmap = cache;
            FileDeleteTask dtask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean result) {
                    // Runs after the delete finishes, on the map that held the item, which stays
                    // registered after this service is destroyed.
                    if (result) {
                        cmap.setItemFlag(fromUri, false);
                        cmap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fromUri, path);
                    }
                    else {
                        String msg = getString(R.string.unable_to_delete_file, path);
                        broadcastErrorMessage(fromUri, msg);
                    }
                }
            });
            dtask.execute(path);
        }
        else
        {
            // A file that is already missing is cleared from the map at once, without a DELETED
            // broadcast.
            cache.setItemFlag(fromUri, false);
            cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
        }

        return true;
    }

    /**
     * Used by startDownload when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String filename)
    {
        // Transmit message about the already-in-cache item to other interested components.
        Intent msgintent = new Intent();
        msgintent.setAction("com.dorrazo.mp3.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        msgintent.addCategory(Intent.CATEGORY_DEFAULT);
        msgintent.putExtra("com.dorrazo.mp3.offline.extra.FROM_URI", fromUri);
        msgintent.putExtra("com.dorrazo.mp3.offline.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(msgintent);
    }

    /**
     * Sent after an ordinary load and after a merge, with the loaded file's name.
     */
    final void broadcastLoaded(String filename)
    {
        Intent msgintent = new Intent();
        msgintent.setAction("com.dorrazo.mp3.offline.AudioCache.broadcast.LOADED");
        msgintent.addCategory(Intent.CATEGORY_DEFAULT);
        msgintent.putExtra("com.dorrazo.mp3.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msgintent);
    }

    /**
     * Sent both for downloads finished here and for those reported by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent msgintent = new Intent();
        msgintent.setAction("com.dorrazo.mp3.offline.AudioCache.broadcast.DOWNLOADED");
        msgintent.addCategory(Intent.CATEGORY_DEFAULT);
        msgintent.putExtra("com.dorrazo.mp3.offline.extra.FROM_URI", fromUri);
        msgintent.putExtra("com.dorrazo.mp3.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msgintent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent msgintent = new Intent();
        msgintent.setAction("com.dorrazo.mp3.offline.AudioCache.broadcast.DELETED");
        msgintent.addCategory(Intent.CATEGORY_DEFAULT);
        msgintent.putExtra("com.dorrazo.mp3.offline.extra.FROM_URI", fromUri);
        msgintent.putExtra("com.dorrazo.mp3.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msgintent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent msgintent = new Intent();
        msgintent.setAction("com.dorrazo.mp3.offline.AudioCache.broadcast.CANCELLED");
        msgintent.addCategory(Intent.CATEGORY_DEFAULT);
        msgintent.putExtra("com.dorrazo.mp3.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msgintent);
    }

    /**
     * Generic error with an empty FILE extra, used when no message or URL is at hand.
     */
    final void broadcastError()
    {
        Intent msgintent = new Intent();
        msgintent.setAction("com.dorrazo.mp3.offline.AudioCache.broadcast.ERROR");
        msgintent.addCategory(Intent.CATEGORY_DEFAULT);
        msgintent.putExtra("com.dorrazo.mp3.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(msgintent);
    }

    /**
     * Carries the message in ERROR_MESSAGE and the URL in FILE, the layout used for failed
     * deletes.
     */
    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent msgintent = new Intent();
        msgintent.setAction("com.dorrazo.mp3.offline.AudioCache.broadcast.ERROR");
        msgintent.addCategory(Intent.CATEGORY_DEFAULT);
        msgintent.putExtra("com.dorrazo.mp3.offline.extra.ERROR_MESSAGE", message);
        msgintent.putExtra("com.dorrazo.mp3.offline.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(msgintent);
    }

    /**
     * Empty when no map is set, as after onDestroy.
     */
    public final String getCacheDirectory()
    {
        String dir = "";
        if (cache != null)
            dir = cache.getDirectory();
        return dir;
    }

    /**
     * Stored paths are absolute; a relative one is taken as inside the cache folder.
     */
    public final String getCachedFilePath(String path)
    {
        // Example: with cache folder "/data/c", "song.mp3" becomes "/data/c/song.mp3", while
        // "/sd/x.mp3" is returned unchanged. path must not be null.
        if (new File(path).isAbsolute())
            return path;
        return new File(getCacheDirectory(), path).getPath();
    }

    /**
     * These lookups answer from the current map. Once onDestroy has cleared it, they fall back to
     * false, an empty item or empty strings.
     */
    public final boolean hasItem(String fromUri)
    {
        boolean result = false;

        if (cache != null)
            result = cache.hasItem(fromUri);

        return result;
    }

    public final boolean isCached(String fromUri)
    {
        boolean result = false;

        if (cache != null)
            result = cache.isCached(fromUri);

        return result;
    }

    public final CacheItem getItem(String fromUri)
    {
        CacheItem result = CacheItem.empty();

        if (cache != null)
            result = cache.getItem(fromUri);

        return result;
    }

    public final String getItemPath(String fromUri)
    {
        String to = "";

        if (cache != null)
            to = cache.getItemPath(fromUri);

        return to;
    }

    public final String getItemFilename(String fromUri)
    {
        String fn = "";

        if (cache != null)
            fn = cache.getItemFilename(fromUri);

        return fn;
    }

}
