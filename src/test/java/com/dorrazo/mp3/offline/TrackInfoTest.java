/*
 * Robolectric tests of the audio screen's per-track context menu and its share action. They cover
 * track info for an asset and for a live stream, cancelling the info lookup, share text, and
 * setting a track as ringtone, notification or alarm sound with and without the needed
 * permissions. Before each test the media store authority goes to MediaStoreStandIn, external
 * storage is mounted, asset descriptors get names, and the screen's private playlist is read by
 * reflection. Tests act through long presses and menu choices, then call AppHost.idle() before
 * checking dialogs, started intents, toasts or stored rows.
 */
package com.dorrazo.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.class)
public class TrackInfoTest {
    /**
     * The info texts are expected to break lines with the platform separator, so the expected
     * strings are built from it rather than a literal newline.
     */
    private static final String NL = System.getProperty("line.separator");
    private Audio597522 screen;
    private Playlist playlist;
    /**
     * A new provider for each test instance, so inserts from one test never show up in another.
     */
    private final MediaStoreStandIn media = new MediaStoreStandIn();

    /**
     * The media store as an app targeting API 28 sees it, adding entries by file path (Robolectric's
     * own takes no path, as for apps targeting 29 and later).
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Holds each inserted set of values in insert order, for tests to read the columns the
         * screen wrote.
         */
        final List<ContentValues> added = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            added.add(values);
            // The id is the count after adding, so the first insert gets id 1, the second id 2;
            // the default-sound test relies on this.
            return ContentUris.withAppendedId(uri, added.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void open() {
        // Each asset opens as a descriptor named by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Storage starts mounted; one test unmounts it to reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Puts this provider behind the MediaStore authority, so the screen's inserts land in
        // media.added.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        screen = Robolectric.buildActivity(Audio597522.class).setup().get();
        AppHost.idle();
        // The reference the screen itself holds, so tests can change its items and current index.
        playlist = ReflectionHelpers.getField(screen, "playlist");
    }

    /** Long-presses a row: the screen's context menu opens. */
    private AlertDialog longPress(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // Returns the latest alert dialog shown, so if this press opened no menu, an earlier one
        // would come back.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Picks the entry whose shown text equals the string resource; a missing entry fails with its
     * title instead of an index error.
     */
    private void choose(AlertDialog menu, int titleId) {
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(screen.getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(titleId));
    }

    /**
     * Long-press and choice in one step; tests that change something while the menu is open call
     * longPress and choose separately.
     */
    private void choose(int row, int titleId) {
        choose(longPress(row), titleId);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private AudioItem liveStream(String uri) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = uri;
        builder.title = "Radio";
        builder.type = AudioItem.AudioItemType.LIVE_STREAM;
        return builder.build();
    }

    private String shared() {
        // Takes the next started activity off the queue, so each call consumes one share; it must
        // be ACTION_SEND with the text in EXTRA_TEXT.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void assetInfoShowsTheTitleFromItsTags() throws Exception {
        // Opens the same asset the screen will read; its start offset gives the name set up in
        // open(), so the tag is stored under the data source the retriever will see.
        try (AssetFileDescriptor fd = screen.getAssets().openFd(playlist.getItem(1).uri)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        }
        choose(1, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The lookup begins behind a progress dialog that is still showing before anything is
        // idled.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        AppHost.idle();
        // After idling, the latest dialog is the info dialog, and its title comes from the tag.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tagged Title", text(info, R.id.title_text));
    }

    @Test
    public void liveStreamInfoShowsTheServerStatus() throws Exception {
        // The server builds its status page from these fields on each request, so they are set
        // before the menu choice; stop() in finally frees the port even if a step inside throws.
        ShoutcastServer server = new ShoutcastServer();
        try {
            server.currentListeners = 12;
            server.uniqueListeners = 9;
            server.peakListeners = 30;
            server.maxListeners = 100;
            server.bitrate = 128;
            server.songTitle = "Band - Song, Live";
            // Row 0 becomes a live stream on this server, so track info reads the server's status
            // page.
            playlist.items.set(0, liveStream(server.getStreamUrl()));
            choose(0, R.string.audio_context_menu_track_info);
            AppHost.idle();
        } finally {
            server.stop();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The song title ends the title text after a blank line; its comma must come through
        // whole, as the song title is the last field of the status line.
        assertTrue(text(info, R.id.title_text).endsWith(NL + NL + "Band - Song, Live"));
        // Each value gets its own line: 12 current with 9 unique, peak 30, maximum 100 and bitrate
        // 128.
        assertEquals("Server online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() {
        choose(1, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Read before the result arrives, so its state can be checked once the cancel has run.
        TrackInfoTask<?> task = ReflectionHelpers.getField(screen, "trackInfoTask");
        // The lookup has read the tags; its result is on its way to the main thread.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Cancelling before delivery must cancel the task and keep any info dialog from opening:
        // the progress stays the latest dialog, now hidden.
        progress.cancel();
        AppHost.idle();
        assertTrue(task.isCancelled());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void shareATrackFromItsMenu() {
        // Changes the item in place; the share text is Listening to, then the title, then
        // whichever of album, artist and year are set, in parentheses.
        AudioItem item = playlist.getItem(1);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2001";
        choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Middle Tone (Album, Artist, 2001)", shared());
    }

    @Test
    public void shareFromTheOptionsMenuPrefersWhatIsPlaying() {
        // With nothing playing, the share names the source SourceNames gives for -1.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + SourceNames.getSourceName(screen, -1), shared());

        // Setting the current index without playback is enough for share to use item 2; only album
        // is set, so the parentheses hold just Album.
        playlist.getItem(2).album = "Album";
        playlist.setCurrentIndex(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to High Tone (Album)", shared());

        // Every asset now maps to one data source with a 30-second duration the media player can
        // load; after tapping row 0, share names Low Tone, which has no album set, in place of
        // item 2 from above.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        AppHost.idle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Low Tone", shared());
    }

    /**
     * Where a copied track is expected: the public folder for its sound type, under the item's uri
     * as the file name.
     */
    private File copied(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    @Test
    public void withPermissionsTheTrackBecomesEachDefault() {
        // Storage permission is granted up front, so no rationale dialog stands between a choice
        // and the copy.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        // Row i goes to sound type i in turn; since ids count inserts, the i-th default points at
        // id i+1 and the i-th stored row has only flag i true.
        for (int i = 0; i < 3; i++) {
            choose(i, entries[i]);
            AppHost.idle();
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
            File file = copied(folders[i], playlist.getItem(i).uri);
            // A non-empty file shows the asset was copied, and its absolute path is what the
            // stored row records as DATA.
            assertTrue(file.length() > 0);
            ContentValues entry = media.added.get(i);
            assertEquals(file.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j, entry.getAsBoolean(flags[j]));
            }
        }
    }

    @Test
    public void withoutPermissionsTheSettingsAndStorageRequestsComeFirst() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // Write-settings is refused through app ops and a storage rationale is due, so the alarm
        // choice first asks to open the system settings screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(2, R.string.audio_context_menu_alarm_sound);
        positive(R.string.write_settings_permission_request);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Settings are now allowed; on return, even with RESULT_CANCELED, the screen goes on to
        // the storage rationale.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        positive(R.string.file_save_permission_request);
        // The screen's own request code is handed back with a grant; after idling, the alarm
        // default is set and the copy exists.
        int request = shadowOf(screen).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        assertTrue(copied(Environment.DIRECTORY_ALARMS, playlist.getItem(2).uri).exists());
    }

    /** Agrees to the rationale dialog that shows the message. */
    private void positive(int messageId) {
        // The rationale is a support-library AlertDialog, unlike the context menu; its message
        // must match before the positive button is pressed, and idling the main looper runs what
        // the click posts.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(messageId), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamsNoPhoneAndNoStorageEachGiveTheirToast() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A live stream can't be made any of the sounds; the refusal comes as a toast naming the
        // sound type.
        playlist.items.set(0, liveStream("http://radio.invalid/live"));
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // The menu is opened first and the phone type set to none afterwards; the ringtone choice
        // then gives the no-phone toast.
        AlertDialog menu = longPress(1);
        TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(menu, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the alarm choice gives its toast, and after idling
        // AppHost.service has no SetRingtoneService to return.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        AppHost.idle();
        assertEquals(null, AppHost.service(SetRingtoneService.class));
    }
}
