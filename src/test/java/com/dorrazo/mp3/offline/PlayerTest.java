/*
 * Robolectric tests that drive the Audio597522 screen and AudioService through row taps, button
 * clicks and menu items, then check the service state, the views and the foreground notification,
 * and that drive SoundboardService through action intents. registerTracks makes every bundled
 * track a fake 30 s media file before each test. Each helper idles through AppHost after acting,
 * so the assertions see settled state. open must run before any helper that reads activity or
 * service, because it sets both fields.
 */
package com.dorrazo.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.class)
public class PlayerTest {
    /**
     * Every bundled track resolves to this data source once registerTracks maps each file
     * descriptor to "asset", so one media info registered for it covers all tracks.
     */
    private static final DataSource ASSET = DataSource.toDataSource("asset");
    private Audio597522 activity;
    private AudioService service;

    @Before
    public void registerTracks() {
        // The bundled tracks open as asset file descriptors; each is a 30 s track here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // MediaInfo(30000, 0) gives a 30000 ms duration with no preparation delay, so a track
        // starts at once and ends after play(30000).
        ShadowMediaPlayer.addMediaInfo(ASSET, new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    private void open(Intent intent) {
        // The service is read only after idling, so it reflects what the screen set up during
        // setup().
        activity = Robolectric.buildActivity(Audio597522.class, intent).setup().get();
        AppHost.idle();
        service = AppHost.service(AudioService.class);
    }

    /**
     * The row is a child position among the laid-out RecyclerView children, not an adapter
     * position.
     */
    private void tap(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        AppHost.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        AppHost.idle();
    }

    /**
     * Advancing the main looper's clock is how playback time passes against the fake 30 s tracks;
     * for example, play(30000) right after a tap reaches the end of the track.
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String title(int track) {
        return activity.getResources().getStringArray(R.array.Audio597522_track_titles)[track];
    }

    /**
     * Checks the service, its playlist index and the on-screen title together, so the screen and
     * the service must agree on the track.
     */
    private void assertPlaying(int track) {
        assertTrue(service.isPlaying());
        assertEquals(track, service.getPlaylist().getCurrentIndex());
        assertEquals(title(track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        open(null);
        tap(1);

        assertPlaying(1);
        assertTrue(activity.findViewById(R.id.pause).isShown());
        assertFalse(activity.findViewById(R.id.play).isShown());
        // The seek bar's maximum is the 30000 ms duration, and "0:30" is that value shown as
        // minutes and seconds.
        assertEquals(30000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:30", text(R.id.time_total));
        play(100); // a frame lays out the rows again
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A bold title marks the row of the playing track.
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.track_row_title)).getTypeface().getStyle() == Typeface.BOLD);
        assertEquals(title(1) + " (playing)",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString());
    }

    @Test
    public void pausePlayResumesAndStopFromButtonAndMenu() {
        open(null);
        click(R.id.play); // no track chosen yet: the first plays
        play(5000);
        click(R.id.pause);

        assertTrue(service.isPaused());
        assertTrue(activity.findViewById(R.id.play).isShown());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE));
        // The paused state must also show in the notification title, taken from the notification
        // manager's first notification.
        assertEquals(title(0) + " (paused)", shadowOf(notifications.getAllNotifications().get(0)).getContentTitle());
        TextView time = activity.findViewById(R.id.time_current);
        // While paused, the current-time text is expected to change its visibility within 500 ms.
        int visibility = time.getVisibility();
        play(500);
        assertNotEquals(visibility, time.getVisibility());

        click(R.id.play);
        assertPlaying(0);
        // Resuming continues from the paused position, which lies at or after the 5000 ms already
        // played.
        assertTrue(service.getCurrentPosition() >= 5000);

        click(R.id.stop);
        assertTrue(service.isStopped());
        // A stopped service reports a position of -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertTrue(shadowOf(service).isForegroundStopped());

        tap(2);
        // Stopping from the menu while paused must also leave no notifications at all.
        click(R.id.pause);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(0, notifications.size());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        open(null);
        tap(0);
        click(R.id.next);
        assertPlaying(1);
        // Two prevs from track 1 go to 0 and then wrap to 2, the last of the three tracks.
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(2);
    }

    @Test
    public void theEndOfATrackAdvancesByRepeatAndShuffleModes() {
        open(null);
        tap(2);
        // With repeat off, the end of the last track stops playback instead of wrapping.
        play(30000);
        assertTrue(service.isStopped());

        // With repeat all, the end of track 2 wraps to track 0.
        menu(R.id.repeat_mode_all);
        tap(2);
        play(30000);
        assertPlaying(0);

        menu(R.id.repeat_mode_single);
        // With repeat single, the end of track 0 plays track 0 again.
        play(30000);
        assertPlaying(0);

        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_on);
        // An order in which the last track is followed by the first, unlike the sequential one.
        service.getPlaylist().shuffleOrder = Arrays.asList(2, 0, 1);
        tap(2);
        play(30000);
        assertPlaying(0);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(null);
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a drag would (fromUser true) at 12000 ms, which must seek the
        // service and show "0:12"; a 100 ms tolerance allows for time passing.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        AppHost.idle();

        assertEquals(12000, service.getCurrentPosition(), 100);
        assertEquals(12000, bar.getProgress(), 100);
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceConnects() {
        // The AutoPlayTrack extra names track index 2 to play as soon as the screen opens.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertPlaying(2);
    }

    @Test
    public void aTrackThatCannotPlayShowsItsError() {
        // Preparing the asset source now throws, so every track fails; the title shows the
        // audio_error_playing text built with the track title.
        ShadowMediaPlayer.addException(ASSET, new IOException("unreadable"));
        open(null);
        tap(1);

        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.audio_error_playing, title(1)), text(R.id.track_title));
    }

    /**
     * Set again by soundboard() after each intent, since the service is fetched after each start.
     */
    private SoundboardService soundboard;

    /** Starts SoundboardService with a playlist of the bundled tracks, playing the first. */
    private void startSoundboard() {
        // STOP first, so each soundboard test starts from a stopped service before the playlist is
        // set.
        soundboard("STOP");
        soundboard.setPlaylist(new Playlist.PlaylistBuilder(soundboard).addTracks(
                new String[]{"track1.mp3", "track2.mp3"}, new String[]{"One", "Two"}, new String[]{"", ""},
                new String[]{"ASSET", "ASSET"}).build());
        soundboard("PLAY");
    }

    private void soundboard(String action) {
        // The action name is appended to a fixed prefix, and every intent carries track index 0.
        Intent intent = new Intent("com.dorrazo.mp3.offline.soundboard.action." + action, null,
                RuntimeEnvironment.getApplication(), SoundboardService.class);
        intent.putExtra("com.dorrazo.mp3.offline.extra.TRACK_INDEX", 0);
        // Only the URL action gets a data URI; its media info is registered in
        // soundboardActionsAndNoisyOutput.
        if (action.equals("URL")) {
            intent.setData(Uri.parse("https://example.com/a.mp3"));
        }
        RuntimeEnvironment.getApplication().startService(intent);
        AppHost.idle();
        soundboard = AppHost.service(SoundboardService.class);
    }

    @Test
    public void soundboardPlayPlaysAndRestartsAPlayingOrEndedSound() {
        startSoundboard();
        assertTrue(soundboard.isPlaying());
        play(4000);
        // PLAY on a sound that is already playing restarts it, so the position falls from about
        // 4000 back to 0.
        soundboard("PLAY");
        assertTrue(soundboard.isPlaying());
        assertEquals(0, soundboard.getCurrentPosition(), 100);

        play(30000); // the sound ends and the soundboard stays on it
        assertTrue(soundboard.isStopped());
        // After the sound has ended, PLAY starts index 0 again; 1000 ms later the position is
        // about 1000.
        soundboard("PLAY");
        play(1000);
        assertTrue(soundboard.isPlaying());
        assertEquals(0, soundboard.getPlaylist().getCurrentIndex());
        assertEquals(1000, soundboard.getCurrentPosition(), 100);
    }

    @Test
    public void soundboardActionsAndNoisyOutput() {
        // The streamed URL gets a 10000 ms duration, which getDuration must report later.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.com/a.mp3"),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        startSoundboard();
        play(4000);
        // REWIND at about 4000 ms returns the position to 0 while the sound keeps playing.
        soundboard("REWIND");
        assertEquals(0, soundboard.getCurrentPosition(), 100);
        soundboard("PAUSE_IF_PLAYING");
        assertTrue(soundboard.isPaused());
        soundboard("PLAY_IF_PAUSED");
        assertTrue(soundboard.isPlaying());
        soundboard("PAUSE");
        assertTrue(soundboard.isPaused());
        soundboard("PLAY");
        // SKIP moves from index 0 to index 1 and keeps playing.
        soundboard("SKIP");
        assertEquals(1, soundboard.getPlaylist().getCurrentIndex());
        assertTrue(soundboard.isPlaying());

        // The audio-becoming-noisy broadcast, sent when the output route changes, must pause the
        // soundboard.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.idle();
        assertTrue(soundboard.isPaused());

        // The URL action switches the soundboard to streaming the data URI set in soundboard().
        soundboard("URL");
        assertTrue(soundboard.isStreaming());
        assertEquals(10000, soundboard.getDuration());
        soundboard("STOP");
        assertTrue(soundboard.isStopped());
    }
}
