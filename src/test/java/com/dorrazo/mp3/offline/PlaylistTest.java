/*
 * Robolectric tests of how the Audio597522 screen and Audio597522_PlaylistManager build, change,
 * save, load and keep the playlist. Manager jobs run synchronously through onHandleIntent. The
 * receiver registered in listen records each local broadcast in heard as its action suffix, plus
 * ":STATUS" when a status extra is present. Tests force the manager's status by writing it into
 * the shared preferences named after P. Screens are built through the screen controller so a test
 * can stop, restart or recreate them. Static state is reset before each test so earlier tests
 * cannot leak a playlist or receivers.
 */
package com.dorrazo.mp3.offline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The playlist: built, shuffled, repeated, stepped, refreshed, saved, loaded and kept across recreation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.class)
public class PlaylistTest {
    /**
     * Shared prefix for the manager's actions and broadcasts; without its final dot it is also the
     * shared-preferences name used by status().
     */
    private static final String P = "com.dorrazo.mp3.offline.Audio597522.PlaylistManager.";
    /**
     * Prefix of every extra the manager reads or sends.
     */
    private static final String X = "com.dorrazo.mp3.offline.PlaylistManager.extra.";
    private static final String FILE = "Audio597522_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The saved playlist file in the app's files directory, read, rewritten or deleted by the load
     * tests.
     */
    private final File file = new File(app.getFilesDir(), FILE);
    /**
     * Filled by the receiver registered in listen; run() and restart() clear it before acting and
     * return a copy.
     */
    private final List<String> heard = new ArrayList<>();
    private Audio597522_PlaylistManager manager;
    private ActivityController<Audio597522> screen;

    @Before
    public void listen() {
        // Both outlive a test: a static playlist and a broadcast manager holding earlier screens' receivers.
        Audio597522_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String a : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR")) {
            filter.addAction(P + "broadcast." + a);
        }
        // An IntentFilter rejects any intent carrying a category the filter lacks, so the default
        // category is added to keep broadcasts sent with it matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Cuts off P plus "broadcast." (10 characters); for example, P +
                // "broadcast.PLAYLIST_NOT_LOADED" with status STALE is recorded as
                // "PLAYLIST_NOT_LOADED:STALE".
                heard.add(intent.getAction().substring(P.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
        // The service is only created, not started, so tests hand it jobs directly through
        // onHandleIntent.
        manager = Robolectric.buildService(Audio597522_PlaylistManager.class).create().get();
    }

    private Intent job(String action, String fileName) {
        // Every job carries a file name extra, null for CANCEL and empty in the error tests.
        return new Intent(P + "action." + action, null, app, Audio597522_PlaylistManager.class)
                .putExtra(X + "FILENAME", fileName);
    }

    /** EXPAND as the screen sends it, after handing the manager the item-less playlist. */
    private Intent expand() {
        // The builder gets only the id and name, so the manager receives a playlist with no items
        // and must fill it from the four resource arrays.
        Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(app);
        empty.id = Audio597522.class.getName();
        empty.name = "Audio597522/playlist_0";
        Audio597522_PlaylistManager.setCurrentPlaylist(empty.build());
        // SAVE_AFTER_EXPANDING is why a successful expand is heard as PLAYLIST_EXPANDED followed
        // by PLAYLIST_SAVED.
        return job("EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio597522_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio597522_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio597522_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio597522_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs one job on the manager and returns the broadcasts it sent. */
    private List<String> run(Intent intent) {
        heard.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so idling it is what lands the job's
        // broadcasts in heard.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy is returned so the next clear of heard leaves this result intact.
        return new ArrayList<>(heard);
    }

    private void status(PlaylistManagerStatus status) {
        // commit() writes synchronously, so the status is in place before the next step reads it.
        app.getSharedPreferences(P.substring(0, P.length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", status.name()).commit();
    }

    private Audio597522 open(Bundle state) {
        screen = Robolectric.buildActivity(Audio597522.class);
        if (state == null) {
            screen.setup();
        } else {
            // setup(state) passes the bundle as the saved instance state, as after a recreation.
            screen.setup(state);
        }
        AppHost.idle();
        return screen.get();
    }

    /** A screen recreated with the flags it saves when its tracks are expandable. */
    private Audio597522 openExpandable(boolean managerKeptItsList) {
        // True runs EXPAND first so the manager holds a full current playlist; false leaves the
        // null set in listen, as after the process was gone.
        if (managerKeptItsList) {
            manager.onHandleIntent(expand());
        }
        Bundle state = new Bundle();
        // These keys are the ones the screen saves when its tracks can be expanded, so it behaves
        // as if recreated.
        state.putBoolean("PlaylistIsExpandable", true);
        state.putBoolean("NeedRefreshAction", true);
        return open(state);
    }

    private List<String> restart(PlaylistManagerStatus status) {
        status(status);
        heard.clear();
        // restart() then resume() runs the screen's onRestart, onStart and onResume after a stop,
        // which is where the manager is asked to load or expand.
        screen.restart().resume();
        AppHost.idle();
        return new ArrayList<>(heard);
    }

    private void stop() {
        screen.pause().stop();
        AppHost.idle();
    }

    private Playlist shown() {
        // The screen's private playlist field is read reflectively, because the tests compare that
        // instance itself.
        return ReflectionHelpers.getField(screen.get(), "playlist");
    }

    private int rows() {
        // Uses the adapter's item count, so every item counts, not only the laid-out rows.
        return ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        AppHost.idle();
    }

    private void assertToast(int id) {
        assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenAndExpandBuildOneItemPerTrack() {
        String[] files = app.getResources().getStringArray(R.array.Audio597522_track_files);
        open(null);
        assertEquals(files.length, rows());
        // Items follow the order of the files resource array.
        assertEquals(files[2], shown().getItemUri(2));

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        // After expansion the manager's list has the same items as the list the screen built
        // itself.
        assertEquals(shown().items, Audio597522_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void shuffleAndRepeatButtonsStepThroughTheirModesWithToasts() {
        open(null);
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown().shuffleMode);
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown().shuffleMode);

        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // Each click moves to the next repeat mode in enum order and wraps; for i = 0, 1, 2 the
        // expected mode is values()[1], values()[2] and then values()[0], with the matching toast.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertToast(toasts[i]);
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], shown().repeatMode);
        }
    }

    @Test
    public void menuItemsSetTheModesAndShowThemChecked() {
        Audio597522 activity = open(null);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown().repeatMode);

        // A fresh menu is inflated and prepared, so its checked items must come from the
        // playlist's modes rather than from the earlier clicks on the menu.
        Menu menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void modesAreKeptAndComeBackWithTheirIconsAfterARestart() {
        open(null);
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // Destroying the screen and opening a new one checks that the modes are stored, not only
        // held in memory.
        screen.pause().stop().destroy();

        Audio597522 again = open(null);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown().repeatMode);
        ImageView repeat = again.findViewById(R.id.indicator_repeat);
        // The repeat icon must be the repeat-one drawable after the restart, not only the mode.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void prevAndNextWithoutPlaybackMoveTheTrackAlsoWhileTheManagerLoads() {
        open(null);
        AudioService service = AppHost.service(AudioService.class);
        // The service gets another playlist, so the screen's prev and next must move its own list
        // without starting the service.
        service.setPlaylist(new Playlist.PlaylistBuilder("another", null).build());
        // Two nexts leave index 1; two prevs then go to 0 and wrap to 2.
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, shown().getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(2, shown().getCurrentIndex());
        assertTrue(service.isStopped());

        // Opened while the manager is still loading: its list shows until the load replaces it.
        Playlist held = shown();
        // The held list, left at index 2, becomes the manager's playlist while its status reads
        // LOADING.
        Audio597522_PlaylistManager.setCurrentPlaylist(held);
        status(PlaylistManagerStatus.LOADING);
        assertEquals(PlaylistManagerStatus.LOADING, Audio597522_PlaylistManager.getStatus(app));
        open(null);
        assertSame(held, shown());
        assertEquals(3, rows());
        // Next from index 2 wraps to 0 on the held list.
        click(R.id.next);
        assertEquals(0, shown().getCurrentIndex());
    }

    /** The bundled tracks open as asset file descriptors; each is a 30 s track here. */
    private static void tracks() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @Test
    public void refreshRebuildsAndSavesTheListAndStopsItsProgressAndKeepsThePlayingTrack() {
        tracks();
        // Recreated after the process was gone: the screen builds its own list, named unlike an expanded one.
        Audio597522 activity = openExpandable(false);
        // Starts playback of track 1, so the test can check that a refresh keeps it.
        activity.onTrackClicked(1);
        AppHost.idle();
        Playlist before = shown();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // No save has happened yet, because the screen built its own list without the manager.
        assertFalse(file.exists());
        heard.clear();

        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While the refresh runs the menu item shows an action view; it is cleared once EXPANDED
        // and SAVED arrive.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        AppHost.idle();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertNotSame(before, shown());
        assertEquals(3, rows());
        assertTrue(file.exists());
        AudioService service = AppHost.service(AudioService.class);
        // The service is still on track 1 after the refresh; once its 30 s end, playback moves on
        // to track 2.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppHost.idle();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void onRestartLoadsAYoungCopyAndExpandsForAnOldOrMissingOne() throws Exception {
        openExpandable(true);
        Playlist before = shown();
        stop();
        // With status SAVED, a restart loads the file into a new playlist object with the same
        // items, and the manager saves again.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), restart(PlaylistManagerStatus.SAVED));
        assertNotSame(before, shown());
        assertEquals(before.items, shown().items);

        stop();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        try (FileWriter out = new FileWriter(file)) {
            // The createdDate is set 2 × 86400000 ms (48 hours) back, which makes the saved copy
            // stale, so the manager reports STALE and expands instead.
            out.write(json.put("createdDate", System.currentTimeMillis() - 2 * 86400000L).toString());
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                restart(PlaylistManagerStatus.SAVED));

        stop();
        // A missing file is reported as NOT_FOUND and then expanded the same way.
        assertTrue(file.delete());
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                restart(PlaylistManagerStatus.SAVED));

        stop();
        // With status EXPANDED, a restart expands at once without trying to load the file.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), restart(PlaylistManagerStatus.EXPANDED));
        assertEquals(3, rows());
    }

    @Test
    public void cancelTurnsLoadingAndExpandingIntoCancelled() {
        // CANCEL goes through onStartCommand, as a real start would, with start id 1.
        manager.onStartCommand(job("CANCEL", null), 0, 1);
        assertEquals(asList("ERROR:CANCELLED_LOADING"), run(job("LOAD", FILE)));
        // The cancelled expansion leaves no playlist, so ERROR_EXPANDING follows: the one the screen acts on.
        assertEquals(asList("ERROR:CANCELLED_EXPANDING", "ERROR:ERROR_EXPANDING"), run(expand()));
    }

    @Test
    public void anEmptyFileNameOrAFileThatIsNotJsonEndsInError() throws Exception {
        // An empty file name makes both LOAD and SAVE end in ERROR broadcasts, and the SAVE
        // failure is stored as the manager's status.
        assertEquals(asList("ERROR:ERROR_LOADING"), run(job("LOAD", "")));
        assertEquals(asList("ERROR:ERROR_SAVING"), run(job("SAVE", "")));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, Audio597522_PlaylistManager.getStatus(app));

        try (FileWriter out = new FileWriter(file)) {
            // A file that exists but is not JSON gives PLAYLIST_NOT_LOADED with ERROR_LOADING
            // rather than an ERROR broadcast, and leaves the manager neither loading nor
            // expanding.
            out.write("<html>");
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(job("LOAD", FILE)));
        assertFalse(Audio597522_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void recreationShowsTheSamePlaylistStatusTextAndTrackInfoDialog() {
        tracks();
        manager.onHandleIntent(expand());
        Playlist list = Audio597522_PlaylistManager.getCurrentPlaylist();
        Audio597522 activity = open(null);
        // The screen must use the manager's playlist instance itself, not a copy.
        assertSame(list, shown());
        activity.onTrackClicked(1);
        AppHost.idle();
        String title = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        assertEquals(list.getItem(1).title, title);
        // Opens the track info dialog for item 1; the test later checks it returns after
        // recreation.
        activity.showTrackInfoDialog(list.getItem(1), null);
        AppHost.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        screen.recreate();
        AppHost.idle();
        // After recreation the screen still holds the same playlist instance, its three rows and
        // the title of the playing track.
        assertSame(list, shown());
        assertEquals(3, rows());
        assertEquals(title, ((TextView) screen.get().findViewById(R.id.track_title)).getText().toString());
        // Robolectric leaves out the framework's reopening of managed dialogs: reopen it as the framework does.
        screen.get().showDialog(ReflectionHelpers.<Integer>getStaticField(Audio597522.class, "DIALOG_TRACK_INFO"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The reopened dialog shows the same track title as before recreation.
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
