/*
 * Tests the download cache end to end. Each test opens the Audio597522 screen under AppHost and
 * appends four remote tracks (song, other, page, missing) that a local HTTP server serves. It then
 * picks context-menu entries by group and playlist index and runs the loopers with AppHost.idle.
 * Finally it checks the cache map, the files on disk, local broadcasts, the download notification
 * and the server's request counts. setUp clears statics that would carry over between tests and
 * starts the server, and each test calls open before select.
 */
package com.dorrazo.mp3.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The offline cache as the screen drives it, against an HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.class)
public class CacheTest {
    /**
     * 40000 zero bytes, served for every path except page.mp3; the first 20000 go out before any
     * hold.
     */
    private static final byte[] SONG = new byte[40000];
    /**
     * Prefix of the extra names that the app's intents carry.
     */
    private static final String X = "com.dorrazo.mp3.offline.extra.";
    private HttpServer server;
    /**
     * Requests per path; written from the server's threads and read from the test thread, hence a
     * concurrent map.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Filled on the main looper by the receiver that open registers.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private String base;
    /**
     * Accept header of the most recent request.
     */
    private String accept;
    private volatile CountDownLatch hold; // when set, responses stop halfway until it opens
    private int first; // playlist index of song.mp3; then other.mp3, page.mp3, missing.mp3

    @Before
    public void setUp() throws Exception {
        // App and support-library statics outlive a test: a fresh registry and broadcast manager.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Another static the app keeps between tests, cleared as well.
        Audio597522_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source, including one given by file descriptor such as an asset, maps to
        // media info of 60000 ms with no preparation delay, so the player can prepare any track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Port 0 lets the system choose a free loopback port; base is built from it below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before responding, so a test can tell that a request has arrived while its
            // body is still held.
            hits.merge(path, 1, Integer::sum);
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // page.mp3 answers as HTML and missing.mp3 with 404; both still send a body of the
            // stated length.
            boolean html = path.equals("/page.mp3");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = html ? "<html></html>".getBytes() : SONG;
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            // Sends half the body and flushes it, e.g. 20000 of 40000 bytes, or 6 of the 13 HTML
            // bytes. The rest follows once hold, if set, is released.
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            if (hold != null) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    // The handler may throw only IOException, so the interruption is wrapped in
                    // one.
                    throw new IOException(e);
                }
            }
            exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds the activity, lets its services start and bind, then appends the four REMOTE tracks
     * straight into the playlist's item list. first is read before the additions, so first to
     * first+3 index song, other, page and missing.
     */
    private Audio597522 open() {
        Audio597522 activity = Robolectric.buildActivity(Audio597522.class).setup().get();
        AppHost.idle();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        first = playlist.size();
        for (String name : new String[] {"song", "other", "page", "missing"}) {
            AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
            builder.uri = uri(name);
            builder.title = name;
            builder.type = AudioItem.AudioItemType.REMOTE;
            playlist.items.add(builder.build());
        }
        // The default category is added because an intent matches a filter only when all of its
        // categories are in it; broadcasts without categories still match.
        IntentFilter filter = new IntentFilter("com.dorrazo.mp3.offline.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.dorrazo.mp3.offline.AudioCache.broadcast.ERROR");
        filter.addAction("com.dorrazo.mp3.offline.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return activity;
    }

    /**
     * The playlist index travels as the menu item ID and the action as the group ID; the activity
     * must report the item as handled.
     */
    private void select(Audio597522 activity, int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    /**
     * Returns the first broadcast whose action ends with the suffix, or null.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(action)) {
                return intent;
            }
        }
        return null;
    }

    private String uri(String name) {
        return base + "/" + name + ".mp3";
    }

    private static AudioCacheMap cache() {
        return AudioCacheService.getCache("audio_cache.dat");
    }

    private static Object downloadNotification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Null when no download notification is showing.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadsRemoteTrackIntoCacheFolderAndSavesMap() throws Exception {
        Audio597522 activity = open();
        // The notification is checked before any looper runs, so the menu selection itself must
        // show it.
        select(activity, 12, first);
        assertNotNull("progress notification shown", downloadNotification());
        AppHost.idle();

        String path = cache().getItemPath(uri("song"));
        assertEquals(new File(cache().getDirectory()), new File(path).getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().isCached(uri("song")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getStatus(uri("song")));
        assertEquals("audio/*", accept);
        // TOTAL_BYTES is the full 40000, and PROGRESS_BYTES is some positive count.
        assertEquals(SONG.length, received("PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
        assertTrue(received("PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0) > 0);
        assertNull("progress notification removed", downloadNotification());
        // The map was also written to audio_cache.dat, so a fresh load finds the track.
        assertTrue(AudioCacheMap.load(activity.getFileStreamPath("audio_cache.dat")).isCached(uri("song")));

        // The service's own DOWNLOAD intent takes the same way.
        activity.startService(new Intent("com.dorrazo.mp3.offline.AudioCache.action.DOWNLOAD", null, activity,
                AudioCacheService.class).putExtra(X + "FROM_URI", uri("other")));
        AppHost.idle();
        assertTrue(new File(cache().getItemPath(uri("other"))).exists());
        assertTrue(cache().isCached(uri("other")));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDone() {
        Audio597522 activity = open();
        // Group 11 leads to both a download and playback; the player must end up playing the
        // cached copy.
        select(activity, 11, first);
        AppHost.idle();

        AudioService player = AppHost.service(AudioService.class);
        assertTrue(cache().isCached(uri("song")));
        assertTrue(player.isPlaying());
        assertEquals(uri("song"), player.getCurrentItem().uri);
        assertFalse("played from the cache, not streamed", player.isStreaming());
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() throws Exception {
        Audio597522 activity = open();
        // With the latch closed, song.mp3 stops after its first half.
        hold = new CountDownLatch(1);
        select(activity, 12, first);
        select(activity, 12, first + 1);
        // Runs only the main looper: the posted starts reach the downloader, whose worker looper
        // keeps the jobs unrun.
        shadowOf(Looper.getMainLooper()).idle();
        // The downloader works on its own: song.mp3 stops halfway, other.mp3 waits behind it.
        Looper worker = ReflectionHelpers.getField(AppHost.service(FileDownloader.class), "mServiceLooper");
        // The worker runs on its own thread because it blocks inside the song.mp3 response until
        // the test thread opens the latch.
        Thread running = new Thread(() -> shadowOf(worker).idle());
        running.start();
        // Waits until the server has seen the request, so the cancel below meets a running
        // download.
        while (hits.get("/song.mp3") == null) {
            Thread.sleep(10);
        }
        // Group 13 cancels both, while song.mp3 is held and other.mp3 is still queued.
        select(activity, 13, first);
        select(activity, 13, first + 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Releases the held response; join then waits until the worker has no more jobs.
        hold.countDown();
        running.join();
        AppHost.idle();

        for (String name : new String[] {"song", "other"}) {
            assertEquals(CacheItem.CacheState.CANCELLED, cache().getStatus(uri(name)));
            assertFalse(cache().isCached(uri(name)));
            assertFalse(new File(cache().getItemPath(uri(name))).exists());
        }
        assertNull("the queued one never went out", hits.get("/other.mp3"));
        assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesCachedFilesByMenuAndIntent() {
        Audio597522 activity = open();
        // Downloads both first, then removes song by the menu (group 19) and other by a DELETE
        // intent.
        select(activity, 12, first);
        select(activity, 12, first + 1);
        AppHost.idle();
        File song = new File(cache().getItemPath(uri("song")));
        File other = new File(cache().getItemPath(uri("other")));
        assertTrue(song.exists() && other.exists());

        select(activity, 19, first);
        activity.startService(new Intent("com.dorrazo.mp3.offline.AudioCache.action.DELETE", null, activity,
                AudioCacheService.class).putExtra(X + "FROM_URI", uri("other")));
        AppHost.idle();

        assertFalse(song.exists() || other.exists());
        assertFalse(cache().isCached(uri("song")) || cache().isCached(uri("other")));
        // A deleted track goes back to READY, and the first DELETED broadcast carries song's file
        // path.
        assertEquals(CacheItem.CacheState.READY, cache().getStatus(uri("song")));
        assertEquals(song.getPath(), received("DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void resetPositionClearsTheRecordedPosition() {
        Audio597522 activity = open();
        // No idle is needed: the reset is visible as soon as the menu call returns.
        cache().updateItemProgressStatus(uri("song"), 5000, CacheItem.CacheState.PAUSED);
        select(activity, 18, first);
        assertEquals(0, cache().getItem(uri("song")).progress);
    }

    @Test
    public void bindingLoadsSharedCacheAndMergesAndDeletesOwnFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two maps are saved beforehand: the shared audio_cache.dat with a STOPPED entry and the
        // screen's own Audio597522_cache.dat with a PAUSED one.
        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.setItemStatus("http://host/a.mp3", CacheItem.CacheState.STOPPED);
        shared.save(context.getFileStreamPath("audio_cache.dat"));
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setItemStatus("http://host/b.mp3", CacheItem.CacheState.PAUSED);
        own.save(context.getFileStreamPath("Audio597522_cache.dat"));

        Audio597522 activity = open();

        AudioCacheService service = AppHost.service(AudioCacheService.class);
        // After binding, the service's cache is the registry's shared map and holds both entries.
        // The screen's own file is deleted, is not registered and is marked not found.
        assertEquals(service.cache, cache());
        assertEquals(CacheItem.CacheState.STOPPED, cache().getStatus("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.PAUSED, cache().getStatus("http://host/b.mp3"));
        assertFalse(context.getFileStreamPath("Audio597522_cache.dat").exists());
        assertNull(AudioCacheService.getCache("Audio597522_cache.dat"));
        assertTrue(AudioCacheService.isMarkedNotFound(context, "Audio597522_cache.dat"));

        // A file loaded by name through the service's LOAD_CACHE becomes the current cache.
        own.save(context.getFileStreamPath("other_cache.dat"));
        activity.startService(new Intent("com.dorrazo.mp3.offline.AudioCache.action.LOAD_CACHE", null, activity,
                AudioCacheService.class).putExtra(X + "FILENAME", "other_cache.dat"));
        AppHost.idle();
        assertEquals("other_cache.dat", service.currentFilename);
        assertEquals(AudioCacheService.getCache("other_cache.dat"), service.cache);
    }

    @Test
    public void missingOwnCacheFileIsMarkedNotFound() {
        // With no own cache file on storage, opening the screen is enough to mark it not found.
        open();
        assertTrue(AudioCacheService.isMarkedNotFound(RuntimeEnvironment.getApplication(), "Audio597522_cache.dat"));
    }

    @Test
    public void htmlOrNotFoundEndsInError() {
        Audio597522 activity = open();
        // page.mp3 gets HTML and missing.mp3 a 404. Both must end in ERROR with no file left, and
        // the ERROR broadcast's FILE extra names the text/html type.
        select(activity, 12, first + 2);
        select(activity, 12, first + 3);
        AppHost.idle();

        for (String name : new String[] {"page", "missing"}) {
            assertEquals(CacheItem.CacheState.ERROR, cache().getStatus(uri(name)));
            assertFalse(cache().isCached(uri(name)));
            assertFalse(new File(cache().getItemPath(uri(name))).exists());
        }
        assertTrue(received("ERROR").getStringExtra(X + "FILE").contains("text/html"));
        assertNull(downloadNotification());
    }

    @Test
    public void cachedTrackIsNotFetchedAgain() {
        Audio597522 activity = open();
        select(activity, 12, first);
        AppHost.idle();
        // A second download of a cached track sends no request: hits stay at 1, and the status
        // becomes READY.
        select(activity, 12, first);
        AppHost.idle();

        assertEquals(Integer.valueOf(1), hits.get("/song.mp3"));
        assertEquals(CacheItem.CacheState.READY, cache().getStatus(uri("song")));
        assertTrue(cache().isCached(uri("song")));
    }

    @Test
    public void cacheStatusTaskBringsMapInLineWithFilesAndPlayer() throws Exception {
        // A stale map on storage is put right once it has loaded, with no player state change.
        Context context = RuntimeEnvironment.getApplication();
        // Track URIs of the built-in playlist, read from the app's track array resource.
        String[] tracks = context.getResources().getStringArray(R.array.Audio597522_track_files);
        AudioCacheMap stale = new AudioCacheMap(10, null);
        stale.setItemFilename(tracks[1], "gone.mp3");
        stale.setItemFlag(tracks[1], true);
        stale.setItemStatus(tracks[2], CacheItem.CacheState.PLAYING);
        stale.save(context.getFileStreamPath("audio_cache.dat"));
        Audio597522 activity = open();
        AudioCacheMap cache = cache();
        // Loading alone fixes the stale entries: the flagged track whose file is gone is not
        // cached, and a PLAYING status becomes STOPPED.
        assertFalse(cache.isCached(tracks[1]));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(tracks[2]));

        cache.setItemFilename(uri("song"), "gone.mp3"); // flagged, but its file is missing
        cache.setItemFlag(uri("song"), true);
        cache.setItemFilename(uri("other"), "here.mp3"); // downloaded, flag not yet set
        cache.setItemStatus(uri("other"), CacheItem.CacheState.DOWNLOADED);
        new File(cache.getDirectory()).mkdirs();
        Files.write(new File(cache.getItemPath(uri("other"))).toPath(), SONG);
        cache.setItemStatus(uri("page"), CacheItem.CacheState.PLAYING); // no longer the current track

        select(activity, 14, 0); // play the first (asset) track: its state changes run the task
        AppHost.idle();

        // After the task runs, song loses its flag because its file is missing, and other gains
        // one because its file is present. page drops to STOPPED, and the track now playing, index
        // 0, is PLAYING.
        assertFalse(cache.isCached(uri("song")));
        assertTrue(cache.isCached(uri("other")));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(uri("page")));
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(playlist.getItemUri(0)));
    }
}
