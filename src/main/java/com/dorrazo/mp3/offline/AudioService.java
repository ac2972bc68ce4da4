/*
 * Commands arrive as intents in onStartCommand, are matched against the action getters and end in
 * playTrack or playItem, which builds a new MediaPlayer per track and prepares it asynchronously;
 * onPlayerPrepared then starts it. Every state change goes through setPlayerState, which mirrors
 * the state onto the playlist and broadcasts it, and updateNotification ties foreground mode to
 * Playing. The static instance lets the playlist manager hand back a playlist that a deferred play
 * request waits for. Playback positions are written to and read from the cache map registered as
 * "audio_cache.dat", and the empty protected hooks are left for subclasses.
 */
package com.dorrazo.mp3.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the items of a playlist one at a time and tells the screen by local broadcasts what it
 * does. SoundboardService replaces its actions and several of its hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener {
    /**
     * Also copied onto the playlist and broadcast by name in STATE_CHANGED.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * Tracked locally so focus is requested and abandoned at most once per change.
     */
    enum FocusState { FOCUSED, UNFOCUSED }

    private static final String ACTION = "com.dorrazo.mp3.offline.audio.action.";
    private static final String BROADCAST = "com.dorrazo.mp3.offline.broadcast.";
    private static final String EXTRA = "com.dorrazo.mp3.offline.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The started service, so that the playlist manager can reach it. */
    private static AudioService instance;

    /**
     * Tracks started since the screen last handed over a playlist or acted on a track; the screen
     * resets it each time.
     */
    public int playlistCounter;
    PlayerState playerState = PlayerState.Stopped;
    PlaybackControls playbackControls;
    FocusState focusState = FocusState.UNFOCUSED;
    FocusManager focusManager;

    /**
     * Replaced for every track and set to null by stop; it is non-null only between playItem and
     * stop.
     */
    private MediaPlayer player;
    /**
     * True only after the current player finished preparing; position, duration and recordPosition
     * depend on it.
     */
    private boolean prepared;
    /**
     * True only when the current item is played straight from a remote URI, not from an asset or a
     * cached file.
     */
    private boolean streaming;
    /** When set, a track starts at the position recorded for it in the shared cache map. */
    private boolean continuePlayback;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private String notificationText = "";
    /**
     * Kept across requests when an intent lacks PLAYER_TYPE, and echoed in every state broadcast.
     */
    private int playerType;
    private AudioFocusRequest focusRequest;
    private NotificationManager notificationManager;
    /** A track asked for while its playlist is being loaded, with that playlist's id. */
    private int pendingTrack = -1;
    /**
     * onPlaylistLoaded acts only when the loaded playlist's id equals this one.
     */
    private String pendingPlaylistId;

    /**
     * onStartCommand matches intents against these getters, so overriding them changes which
     * actions are handled.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set on every creation; onDestroy clears it only if it still points here.
        instance = this;
        focusManager = new FocusManager();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Stopping first records the position and releases the player before the static reference
        // goes.
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action is ignored; START_NOT_STICKY keeps the system from
        // restarting the service with a null intent.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPrevAction().equals(action)) {
                // Without a playlist, or when previous gives -1, playback stops.
                playOrStop(playlist != null ? playlist.previous() : -1);
            } else if (getNextAction().equals(action)) {
                skip();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the TRACK_INDEX item of the playlist, or resumes the loaded item when the intent names
     * it or no track. A request for a playlist the service does not hold sends the request's load
     * intent first; onPlaylistLoaded then plays the track.
     */
    void play(Intent intent) {
        // Without TRACK_INDEX the index is -1, which means the loaded or current track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // A load is started only for a playlist id other than the one held; the request is then
        // finished later by onPlaylistLoaded.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingTrack = index;
            pendingPlaylistId = playlistId;
            try {
                // A cancelled load intent is swallowed; the request stays pending until a playlist
                // with that id is loaded.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
            return;
        }
        // Resumes instead of restarting when the asked track is the one already loaded: while
        // playing nothing happens, and while paused the same player starts again. With index 3
        // naming the current item during playback, the call does nothing.
        if (playerState != PlayerState.Stopped && currentItem != null
                && (index == -1 || playlist != null && AudioItem.sameItem(playlist.getItem(index), currentItem))) {
            if (playerState == PlayerState.Paused) {
                requestAudioFocus();
                player.start();
                // Reused so the state turns Playing and the notification updates as after a fresh
                // prepare.
                onPrepared(player);
            }
        } else if (index == -1 && playlist != null && playlist.getCurrentIndex() == -1) {
            // No track chosen yet: the first in play order.
            playTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
        } else {
            // With no index, the playlist's current track restarts from the beginning.
            playTrack(index == -1 && playlist != null ? playlist.getCurrentIndex() : index);
        }
    }

    /** Plays the intent's data URI, titled by its TITLE extra. */
    void playUrl(Intent intent) {
        // An intent without data does nothing; the item has no playlist folder and is not tied to
        // the playlist.
        if (intent.getData() != null) {
            AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
            builder.uri = intent.getDataString();
            builder.title = intent.getStringExtra(EXTRA + "TITLE");
            builder.type = AudioItem.AudioItemType.REMOTE;
            playItem(builder.build(), null);
        }
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (playerState == PlayerState.Playing) {
            pause(true);
        }
    }

    /**
     * Pauses a playing track and records its position. With updateNotification the notification
     * turns to "(paused)" and may be dismissed.
     */
    void pause(boolean updateNotification) {
        // Only a playing track pauses; in any other state the call does nothing.
        if (playerState == PlayerState.Playing) {
            player.pause();
            // The position is recorded while the player is still prepared, before the state
            // changes.
            recordPosition();
            setPlayerState(PlayerState.Paused);
            if (updateNotification) {
                setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
                updateNotification();
            }
        }
    }

    void stop() {
        if (player != null) {
            // Must come before release, because the position is read from the player.
            recordPosition();
            player.release();
            player = null;
        }
        prepared = false;
        playbackControls = null;
        abandonAudioFocus();
        // true removes the notification as well as leaving foreground mode.
        stopForeground(true);
        setPlayerState(PlayerState.Stopped);
    }

    /** Goes on to the next track; past the end of the playlist this stops. */
    void skip() {
        playOrStop(playlist != null ? playlist.next(Playlist.AdvanceReason.MANUAL) : -1);
    }

    void rewind() {
        seekTo(0);
    }

    private void playOrStop(int index) {
        if (index != -1) {
            playTrack(index);
        } else {
            stop();
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An index the playlist gives no item for changes nothing, not even the counter.
        if (item != null) {
            playlist.setCurrentIndex(index);
            playlistCounter++;
            playItem(item, playlist.folder);
        }
    }

    /**
     * Prepares the item: an asset from the playlist folder, a file the shared cache holds, else
     * the URI itself (a remote one streams).
     */
    private void playItem(AudioItem item, String folder) {
        // The old player is released before a new one is made, so two tracks never play at once.
        if (player != null) {
            player.release();
        }
        prepared = false;
        playbackControls = null;
        currentItem = item;
        // Falls back to the URI when the title is null or empty; this text also feeds the
        // notification and the error message.
        nowPlayingText = item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        // The service's own handler is used, so onPrepared is also free to be called directly when
        // resuming.
        player.setOnPreparedListener(mp -> onPlayerPrepared(mp));
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnInfoListener(this);
        requestAudioFocus();
        setPlayerState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        // Looked up on every track, so a map registered or replaced later is used from the next
        // track on.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        streaming = false;
        try {
            if (item.isAsset()) {
                // A null or empty folder means the URI is a path from the assets root.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                // The descriptor is closed as soon as the data source is set.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (cache != null && cache.isCached(item.uri)) {
                // A cached file is played from disk, so streaming stays false.
                player.setDataSource(cache.getItemPath(item.uri));
            } else {
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
            onSourceChanged(item.uri);
            player.prepareAsync();
        } catch (Exception e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void onPlayerPrepared(MediaPlayer mp) {
        prepared = true;
        playbackControls = new PlaybackControls(mp);
        onMetadata("duration", mp.getDuration());
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // With continuePlayback on, the track resumes at the position recorded for its URI; a
        // progress of 0 means a start from the beginning.
        if (continuePlayback && cache != null && cache.getItem(currentItem.uri).progress > 0) {
            mp.seekTo(cache.getItem(currentItem.uri).progress);
        }
        mp.start();
        onPrepared(mp);
    }

    /** Called once the player has started the prepared (or paused) track. */
    public void onPrepared(MediaPlayer mp) {
        setPlayerState(PlayerState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Subclasses may replace this hook; by default it goes on to the next track.
        onPlaybackComplete();
        // A hook that started no other track (the soundboard's) leaves the ended player: stop it.
        if (player == mp) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // stop releases the player first; returning true marks the error handled, so MediaPlayer
        // does not also call onCompletion.
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.audio_error_playing, nowPlayingText)));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // The position is broadcast before the subclass hook runs.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
        onSeekComplete();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            onBufferingStart();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            onBufferingEnd();
        }
        // false lets other info listeners, or the default handling, see the event too.
        return false;
    }

    /** At the end of a track the playlist moves on by its repeat and shuffle modes, or stops. */
    protected void onPlaybackComplete() {
        // COMPLETED rather than MANUAL tells the playlist that the track ended by itself, not by a
        // skip.
        playOrStop(playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1);
    }

    protected void onMetadata(String key, long value) {
    }

    protected void onSourceChanged(String source) {
    }

    protected void onBufferingStart() {
    }

    protected void onBufferingEnd() {
    }

    protected void onSeekComplete() {
    }

    /** Records the playback position in the shared cache map, which keeps it only for its items. */
    private void recordPosition() {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Only a prepared player is asked for its position.
        if (cache != null && currentItem != null && prepared) {
            cache.updateProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    void setPlayerState(PlayerState state) {
        // The playlist copy is what a screen reading the playlist sees, so both are set together.
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // Receivers filtering on the default category receive these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows the notification text: in the foreground while playing, dismissable otherwise. */
    void updateNotification() {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(notificationText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setShowWhen(false)
                .build();
        // Foreground mode holds only while playing; stopForeground(false) keeps the notification,
        // which is then reposted as a normal one.
        if (playerState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    String getTitle() {
        return nowPlayingText;
    }

    int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(getAudioUsage()).setContentType(getAudioContentType()).build();
    }

    AudioFocusRequest getFocusRequest() {
        // Built once and reused, so abandoning focus passes the same request object that gained
        // it.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusManager)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // Nothing is asked when focus is already held; a refused request leaves the state
        // UNFOCUSED, so the next play asks again.
        if (focusState != FocusState.FOCUSED && focusManager != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusManager.requestFocus(getFocusRequest())
                : focusManager.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        // If the system refuses to abandon focus, the state stays FOCUSED.
        if (focusState == FocusState.FOCUSED && focusManager != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusManager.abandonFocus(getFocusRequest())
                : focusManager.abandonFocus())) {
            focusState = FocusState.UNFOCUSED;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // False after stop, as the player is then null.
        return streaming && player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** -1 when no track is prepared. */
    public int getCurrentPosition() {
        // An unprepared player is never asked, so this cannot fail between tracks.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int msec) {
        // Ignored until the track is prepared, and for tracks with no positive duration.
        if (playbackControls != null && playbackControls.supports(PlaybackControls.Command.SEEK_TO)) {
            playbackControls.seekTo(msec);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist this reports OFF and SEQUENTIAL, and setting the repeat mode changes
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist manager after a load, on its worker thread: the service that waits
     * for this playlist takes it and plays the pending track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        // A playlist loaded by anyone else, or with a null id, is ignored.
        if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            // Posted to the main thread, because the caller runs on a worker and the player must
            // be driven from one thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                service.setPlaylist(loaded);
                service.pendingPlaylistId = null;
                service.playTrack(service.pendingTrack);
            });
        }
    }

    /** Called by the playlist manager after an expand: the service keeps that playlist if it plays it. */
    public static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = instance;
        // The expanded playlist replaces the held one directly, not by a post to the main thread.
        if (service != null && expanded != null && expanded.matches(service.playlist)) {
            service.playlist = expanded;
        }
    }

    /** Seeks the prepared player when its track has a length (a live stream has none). */
    static class PlaybackControls {
        enum Command { SEEK_TO }

        private final MediaPlayer player;

        PlaybackControls(MediaPlayer player) {
            this.player = player;
        }

        boolean supports(Command command) {
            // The command is not checked; seeking needs a positive duration.
            return player.getDuration() > 0;
        }

        void seekTo(int msec) {
            player.seekTo(msec);
        }
    }

    /** Asks for and gives up the audio focus; a loss of focus pauses. */
    class FocusManager implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Made when the outer service builds the manager, so it uses that service's context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every loss kind has a negative code, so any loss pauses; gains are ignored, so
            // playback does not resume by itself.
            if (focusChange < 0) {
                focusState = FocusState.UNFOCUSED;
                pauseIfPlaying();
            }
        }
    }
}
