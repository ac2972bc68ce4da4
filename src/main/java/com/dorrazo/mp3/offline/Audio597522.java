/*
 * Runs an audio player screen: a track list built from a playlist, a control bar that mirrors the
 * bound AudioService, and per-track actions for caching, sharing, track info and setting a track
 * as ringtone, notification or alarm sound. onStart binds the player and cache services and
 * registers local broadcast receivers, and onStop undoes both. The playlist is either built here
 * from four resource arrays, or expanded, loaded and saved by Audio597522_PlaylistManager, whose
 * broadcasts swap in a new playlist object. Playback commands go to the service as Intents.
 * isPlayingPlaylist, a match between this activity's playlist and the service's, decides whether a
 * broadcast or button acts on playback.
 */
package com.dorrazo.mp3.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for every control-bar button and as both the track click listener
 * and the track context-menu listener of PlaylistListAdapter. refreshPlaylistView passes this
 * activity to the adapter constructor three times for these roles. Most handlers send an Intent
 * whose action comes from the bound AudioService, so playback commands travel through startService
 * even when the service is already bound.
 */
public class Audio597522 extends AndromoActivity implements View.OnClickListener,
        PlaylistListAdapter.TrackClickListener, PlaylistListAdapter.TrackMenuListener {
    /**
     * Managed dialog ids for showDialog and removeDialog. The progress dialog is shown first, and
     * its onPrepareDialog starts the background fetch. The info dialog then replaces it and shows
     * the fields filled by setTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system screen that grants permission to write system settings.
     * onActivityResult uses it to resume the ringtone request held in pendingRequestCode and
     * pendingTrackIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Values 1 to 3 serve three roles at once: context-menu group ids added in onTrackContextMenu,
     * request codes passed to ActivityCompat.requestPermissions, and keys in the switches that
     * pick a RingtoneManager type. Changing one value changes all three mappings together.
     */
    private static final int REQUEST_RINGDROID_RINGTONE = 1;
    private static final int REQUEST_RINGDROID_NOTIFICATION = 2;
    private static final int REQUEST_RINGDROID_ALARM = 3;
    /**
     * Item id that means no track. onContextItemSelected hands such items to the base class,
     * because every track entry uses its track index as item id.
     */
    private static final int MENU_ID_NONE = -1;

    private int toolbarColor;
    /**
     * Rotation of the default display, read once in onCreate. The value stays -1 when no display
     * is available.
     */
    private int displayRotation = -1;
    private static boolean isFirstLaunch = true;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a bound service
     * consumes it once. It is reset to -1 there, so the track is not started a second time.
     */
    private int autoPlayTrack = -1;
    /**
     * Static, so a single checker serves every instance of this activity. isParentReachable is its
     * only use in this class.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or the unbind in
     * onStop. bindRequested marks a bind that is in flight. It stops onStart from calling
     * bindService again while playTrackAt or an earlier onStart is still waiting for the
     * connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Bound cache service, set in cacheConnection and cleared in onStop. Methods that can run
     * without it fall back to starting AudioCacheService with an action Intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheObserver cacheObserver;
    private AudioService audioService;
    /**
     * Text last passed to setTrackTitle. It is kept even when the title view is missing, and it is
     * saved as StatusText. Several checks compare it with the no_track string to tell whether a
     * real title is on screen.
     */
    private String statusText;
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the one already showing instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the main controls and for the shuffle and repeat indicators. applyThemeColors
     * overwrites both from the toolbar theme or from a swatch color. Until then the initial
     * literal is used.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * True while the blinker has hidden the current-time text. Each blinker run flips it together
     * with the view's visibility.
     */
    private boolean currentTimeHidden = false;
    /**
     * Created with no arguments, so it posts to the looper of the thread that builds the activity.
     * Dialog changes coming from track-info callbacks go through it.
     */
    private final Handler handler = new Handler();
    private CacheStatusTask cacheStatusTask;
    /**
     * Asks for track 0 to start once the service and the playlist are both ready, when no explicit
     * AutoPlayTrack index is given. onCreate sets it to false, and it is cleared after each use.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Created in onCreate. Apart from refreshPlaylistView, the methods that read trackList do so
     * without a null check, so it must be set before any broadcast or click arrives.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Views found lazily with findViewById and cached. onStop clears seekBar and trackTitleView,
     * so the next lookup finds the views again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * State of the track info dialog, held in fields so that onSaveInstanceState can save it and
     * onCreate can restore it. trackInfoScrollY is the dialog's scroll offset, showingTrackInfo
     * marks the dialog as open, and trackInfoItem is the item whose information is still being
     * fetched.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    boolean showingTrackInfo;

    /**
     * Player connection. On connect it caches the service and refreshes the control bar. It then
     * reconciles this activity's playlist with the service's playlist and runs any pending
     * autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below. At this point isPlayingPlaylist
            // compares the service's playlist with the one this activity already holds.
            refreshPlaybackUi();
            // When the activity reconnects to a paused player, the current time starts blinking
            // again.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already has a non-empty playlist keeps it. This activity adopts
                // that object only when matches reports the same playlist, so both sides then
                // share one Playlist and its current index. A service with no playlist, or an
                // empty one, receives this activity's playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy when it plays the same playlist.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same pair of resets, playlistCounter to 0 and
                        // setContinuePlayback(false), follows every place in this class where the
                        // activity hands over or adopts a playlist or steers a particular track.
                        audioService.playlistCounter = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistListAdapter adapter = (PlaylistListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistCounter = 0;
                    audioService.setContinuePlayback(false);
                }
                // An explicit index from the launch Intent wins over autoPlayFirstTrack. Both
                // requests are cleared afterwards, so refreshPlaylistView finds nothing left to
                // play when it runs later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Icons are refreshed last, after the playlist that supplies the shuffle and repeat
            // fallbacks has been settled.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService still points at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache connection. On connect it makes the shared cache file the loaded one and asks
     * AudioCacheLoader to merge this activity's own cache file into it. It then starts a
     * CacheStatusTask pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Open the shared cache file, saving and closing any other one first.
            // Covers three cases. If no cache is loaded, the shared file is loaded. If a cache is
            // loaded under an empty name, the file is loaded with the flag set to true. If a cache
            // is loaded under another non-empty name, that cache is saved and closed before the
            // shared file is loaded. When the shared file is already the loaded one, nothing
            // happens.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (audioCacheService.cache != null) {
                    if (!cacheFilename.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.switchCache(cacheFilename, true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.closeCache(audioCacheService.currentFilename);
                            audioCacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(cacheFilename, false);
                }
            }
            // Merge this activity's own cache file into the shared one.
            String ownCacheFilename = "Audio597522_cache.dat";
            // The merge is skipped when that file is already loaded in the service or is the
            // current cache file. The loader runs as a separate service, started from the cache
            // service's context with the merge-and-delete flag set.
            if (ownCacheFilename.length() > 0 && !AudioCacheService.isCacheLoaded(audioCacheService, ownCacheFilename)
                    && !ownCacheFilename.equals(audioCacheService.currentFilename)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.dorrazo.mp3.offline.extra.FILENAME", ownCacheFilename);
                intent.putExtra("com.dorrazo.mp3.offline.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // A status pass needs audioCacheService, which is only non-null from this point on, so
            // the first check of cached files happens here.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio597522.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheObserver is cleared together with the flag. audioCacheService itself is cleared
            // in onStop.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Blinks the current time while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the visibility once; the blinker's own scheduling decides how often
            // runs happen. With no time view yet, the run does nothing and the flag stays
            // unchanged.
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Polls the service once per second while it plays. The runnable reposts itself only while
     * isPlaying is still true, so the loop ends by itself on pause or stop. refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition reports -1 when it has no position. The label then shows
                    // 0:00 instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the player's local broadcasts registered in onStart. Each action updates only the
     * parts of the control bar it concerns. A state change also starts a new cache status pass, so
     * the list rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than this activity's are ignored, so playback
            // started from another screen does not rewrite this control bar.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dorrazo.mp3.offline.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.dorrazo.mp3.offline.extra.STATE");
                // valueOf throws when the STATE extra is missing or names no PlayerState constant,
                // so the sender must always include a valid name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateString);
                switch (playerState) {
                    // Preparing starts a fresh track. The title is taken from the service, the
                    // pause button shows, blinking stops and the position goes back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and shows the play button.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Clear the title unless it already shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the blinking time. The Preparing,
                    // Playing and Stopped cases stop the blinking again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Update current track's state in playlist.
                cacheStatusTask = new CacheStatusTask();
                cacheStatusTask.activity = Audio597522.this;
                cacheStatusTask.execute();
                // The list is redrawn even if the status pass finds nothing to change, since rows
                // can reflect the player state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorrazo.mp3.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds, and 0 is used when it is missing. For
                    // example, 75000 goes to the seek bar as is and to TimeFormatter for the
                    // label.
                    int msec = intent.getIntExtra("com.dorrazo.mp3.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }
            } else if ("com.dorrazo.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dorrazo.mp3.offline.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string. Otherwise, when the player is
                // stopped and the title shows something other than no_track, the title is blanked
                // instead of showing the new text. This matches what the Stopped case does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.dorrazo.mp3.offline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing for now.
            } else if ("com.dorrazo.mp3.offline.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String error = intent.getStringExtra("com.dorrazo.mp3.offline.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The loaded cache replaces the placeholder map: bring it in line with the files and player.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio597522.this;
            cacheStatusTask.execute();
        }
    }
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Receives results from Audio597522_PlaylistManager. A loaded or expanded playlist replaces
     * this activity's playlist and keeps the current shuffle and repeat modes. A missing saved
     * playlist triggers an expansion from resources. An expansion error only stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is playing our playlist (or nothing yet).
                boolean updatePlaylistOnService = true;
                // The flag is decided before playlist is replaced, so matches compares the
                // service's playlist with the old one. && binds tighter than ||. A missing
                // service, or a service whose non-null playlist differs, clears the flag. A
                // service with no playlist keeps it true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updatePlaylistOnService = false;
                }

                // Save shuffle and repeat modes to set on new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Retrieve playlist from playlist manager.
                Playlist newPlaylist = Audio597522_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist == null) {
                    return;
                }
                // The modes read above are written onto the new object, so a loaded file cannot
                // change the user's shuffle or repeat choice.
                playlist = newPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // playlist already refers to newPlaylist when this call runs. syncServicePlaylist
                // relies on that when it compares with the service's copy.
                syncServicePlaylist(playlist);

                refreshPlaylistView();

                updateModeIcons();

                // Save so that playlist manager's copy has correct playlist state.
                savePlaylist();

                // The new object goes to the service only when the service was on this activity's
                // playlist, or had none, before the swap.
                if (updatePlaylistOnService) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistCounter = 0;
                }

                // Refreshes the control bar against the new playlist, then restarts blinking if
                // the service is paused on it.
                refreshPlaybackUi();

                if (audioService != null && isPlayingPlaylist()
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startTitleBlink();
                }
            } else if ("com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved playlist, so the playlist is rebuilt from resources.
                // The result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylistFromResources();
            } else if ("com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service is playing our playlist (or nothing yet).
                boolean updatePlaylistOnService = true;
                // Same rule as for PLAYLIST_LOADED. Unlike that branch, nothing is saved here,
                // because expandPlaylistFromResources asks the manager to save after expanding.
                // The refresh progress is stopped on every exit.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updatePlaylistOnService = false;
                }

                // Save shuffle and repeat modes to set on new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Retrieve playlist from playlist manager.
                Playlist newPlaylist = Audio597522_PlaylistManager.getCurrentPlaylist();
                // stopRefreshAnimation is also called on this early exit, so the progress does not
                // keep spinning when the manager has no playlist.
                if (newPlaylist == null) {
                    stopRefreshAnimation();
                    return;
                }
                playlist = newPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);

                refreshPlaylistView();

                updateModeIcons();

                if (updatePlaylistOnService) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistCounter = 0;
                }
                stopRefreshAnimation();
            } else if ("com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing for now.
            } else if ("com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dorrazo.mp3.offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when STATUS names no PlaylistManagerStatus constant. Only
                    // ERROR_EXPANDING has an effect; other errors leave the screen unchanged.
                    PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Registered in onStart for the two ringtone results. Both branches are empty.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorrazo.mp3.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing for now.
            } else if ("com.dorrazo.mp3.offline.SetRingtoneService.ERROR".equals(action)) {
                // Nothing for now.
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Builds the share text for one item. Album, artist and year join in that order inside
     * parentheses, each only if non-empty, and a remote item appends its URI after a space. For
     * example, title T, album A, year Y and remote URI U give T (A, Y) U. An item without a title
     * uses its URI alone, and a null item gives an empty description. The result is always wrapped
     * in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                description = name;

                boolean metaAlbum = (item.album != null && item.album.length() > 0);
                boolean metaArtist = (item.artist != null && item.artist.length() > 0);
                boolean metaYear = (item.year != null && item.year.length() > 0);

                if (metaAlbum || metaArtist || metaYear) {
                    description += " (";
                    if (metaAlbum) {
                        description += item.album;
                        if (metaArtist) {
                            description += ", " + item.artist;
                        }
                        if (metaYear) {
                            description += ", " + item.year;
                        }
                    } else if (metaArtist) {
                        description += item.artist;
                        if (metaYear) {
                            description += ", " + item.year;
                        }
                    } else if (metaYear) {
                        description += item.year;
                    }
                    description += ")";
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * View containing current song's info to display in track info dialog.
     */
    private View trackInfoView;

    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * True only for a non-null value that differs from lastBadHtml. A null argument is never new,
     * and while lastBadHtml is null every non-null value is new. onPrepareDialog uses it to decide
     * whether to fetch stream information for a live stream URI.
     */
    private boolean isNewBadHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Fills the dialog fields for one item. != compares references, so only the exact instance
     * returned by ShoutcastInfo.empty() counts as no information. With information, the title
     * becomes the item title followed by two line separators and the song title, when that song
     * title is non-empty. The stream text then holds five lines: online status, current and unique
     * listeners, peak listeners, maximum listeners and bitrate.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()
                    : item.title;
            shoutcastText = getString(shoutcastInfo.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners,
                            shoutcastInfo.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blank here, so onPrepareDialog hides their sections.
        // The description comes straight from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with the fetched data, or with null or empty information when the fetch fails. Task
     * and item are cleared at once. A recreation before the posted work runs then no longer saves
     * GettingTrackInfo, and onCreate does not treat the fetch as still pending.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posting moves the dialog calls onto the handler's thread, whichever thread runs the
            // callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog instead of only hiding it.
                    // The next showDialog for it therefore runs onCreateDialog and onPrepareDialog
                    // again and starts a new fetch.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, shoutcastInfo);
                    // A new dialog starts at the top. A saved offset only applies after
                    // recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service plays this activity's playlist; play shows in every other case. Both buttons are
     * looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from
     * Playlist.isExpandable, and the value is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Whether the playlist is built by expansion through the playlist manager. onStop saves and
     * onRestart reloads only in that case.
     */
    private boolean playlistIsExpandable;

    /**
     * A ringtone request that waits for a permission, stored as a request code from 1 to 3 and a
     * track index. Both are set together. Both are reset to -1 together when the request ends in
     * any way: done, denied, cancelled or refused in settings.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    public final void onTrackClicked(int position) {
        // A negative position is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Source id used only for the fallback share text. onCreate replaces -1 with the default from
     * SourceNames.
     */
    int sourceId = -1;

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // Track info is offered only when the item exists; without an item the header falls back
        // to a generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone entry needs telephony. Notification and alarm sounds only need their flag.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(REQUEST_RINGDROID_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(REQUEST_RINGDROID_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(REQUEST_RINGDROID_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    // Controls.
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows an OK/Cancel dialog whose two buttons share one click listener, which tells them apart
     * through the which argument. The cancel listener covers back presses and touches outside the
     * dialog.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Used when writing system settings is not yet allowed. The pending code and index are stored
     * first, then the rationale is shown. OK opens the system screen and the flow continues in
     * onActivityResult. Cancel or any dismissal clears the pending request.
     */
    private final void requestSettingsThenSetTrack(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Let the user grant the Write Settings permission in system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app instead of
                                // the general list.
                                intent.setData(Uri.parse("package:com.dorrazo.mp3.offline"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step of setting a ringtone, run once writing settings is allowed. If storage
     * permission is already granted, the track is set right away. Otherwise the permission is
     * requested, with a rationale first if the system advises one. The work then finishes in
     * onRequestPermissionsResult, which receives requestCode back and maps it to the ringtone
     * type.
     */
    private final void requestStorageThenSetTrack(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to save to external storage.
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode still holds requestCode here, unless
                                        // a later request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio597522.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Nothing more happens now. pendingTrackIndex keeps the track for
            // onRequestPermissionsResult.
            return;
        }

        // If we get here, we have the needed permission.
        switch (requestCode) {
            case REQUEST_RINGDROID_RINGTONE:
                setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_RINGDROID_NOTIFICATION:
                setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_RINGDROID_ALARM:
                setTrackAs(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after an immediate success, so a later permission result cannot reuse a finished
        // request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGDROID_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_RINGDROID_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_RINGDROID_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Yields audio_event.
     */
    private final static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Refresh menu item, or null when the menu has not been built or refresh was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh started before the menu existed; onCreateOptionsMenu starts the progress
     * once refreshMenuItem is known. Saved across recreation as StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;

    /**
     * Starts the refresh progress on the Refresh action menu item, or remembers
     * to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The action view replaces the item's icon with the refresh_progress layout until it
            // is set back to null.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the Refresh action menu item progress, if it exists.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes seek bar, times, track title and play/pause buttons from the audio service.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If an audio track is playing, enable playback UI for it.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service has prepared a track.
                // Before that the bar stays at 0 but is already enabled.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached,
                    // nothing has been shown yet, or no_track is shown. While the view is cached,
                    // an error message or a blanked title set by a broadcast therefore stays.
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int msec = audioService.getCurrentPosition();
                    String strPosition;
                    // -1 means no position, so the bar and the label go to zero. The duration
                    // below follows the same rule.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        strPosition = TimeFormatter.format(msec);
                    } else {
                        seekBar.setProgress(0);
                        strPosition = "0:00";
                    }
                    setCurrentTimeText(strPosition);
                    int dur = audioService.getDuration();
                    String strDuration;
                    if (dur != -1) {
                        strDuration = TimeFormatter.format(dur);
                    } else {
                        strDuration = "0:00";
                    }
                    setTotalTimeText(strDuration);

                    // Starts the once-per-second polling only while playing; progressRunnable
                    // stops itself afterwards.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh, and only user drags count. The seek
                // goes to the service only while it still plays this playlist, but the label
                // follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Chooses the play or pause button from the service's actual state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            // Otherwise, display default media UI.
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // The list is redrawn so no row keeps showing a track as playing.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Determine action based on the clicked control.
        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play always makes this activity's playlist the service's playlist first.
                    // Pressing play while another screen's playlist plays therefore switches to
                    // this one. The track is the playlist's current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistCounter = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int curIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorrazo.mp3.offline.extra.TRACK_INDEX", curIndex);
                    intent.putExtra("com.dorrazo.mp3.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // When the service is on this playlist, the service moves to the previous track.
                // Otherwise only the local cursor moves and the list redraws; nothing plays until
                // play is pressed.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                // Same split as prev. The local move passes AdvanceReason.MANUAL to Playlist.next.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggle shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Move to the next repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the checks that
     * compare it still see the intended text.
     */
    private final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private final void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private final void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == MENU_ID_NONE) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        AudioItem item;
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        trackInfoItem = item;
                        // trackInfoItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog starts the fetch for that field.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case REQUEST_RINGDROID_RINGTONE:
                if (!ringtoneEnabled) {
                    break;
                }
                // Permission order is write settings first, then storage, then the ringtone
                // service. For example, on a device that may not write settings, the rationale
                // dialog comes first and requestStorageThenSetTrack runs later from
                // onActivityResult.
                if (canWriteSettings()) {
                    requestStorageThenSetTrack(REQUEST_RINGDROID_RINGTONE, trackIndex);
                } else {
                    requestSettingsThenSetTrack(REQUEST_RINGDROID_RINGTONE, trackIndex);
                }
                break;
            case REQUEST_RINGDROID_NOTIFICATION:
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStorageThenSetTrack(REQUEST_RINGDROID_NOTIFICATION, trackIndex);
                } else {
                    requestSettingsThenSetTrack(REQUEST_RINGDROID_NOTIFICATION, trackIndex);
                }
                break;
            case REQUEST_RINGDROID_ALARM:
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStorageThenSetTrack(REQUEST_RINGDROID_ALARM, trackIndex);
                } else {
                    requestSettingsThenSetTrack(REQUEST_RINGDROID_ALARM, trackIndex);
                }
                break;
            case 4:
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String message = describeTrack(item);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, SourceNames.getSourceName(this, sourceId));
                        }

                        // A plain-text ACTION_SEND lets the user pick any app that shares text. A
                        // missing item or playlist shows a toast and starts nothing.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            // Download then play. Live streams and items that cannot be cached are skipped. The
            // cache service receives a PendingIntent that starts AudioService playing this track,
            // so playback can begin after the download without this activity.
            case 11: {
                // Download to cache, then play.
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodeGenerator. The
                        // system treats PendingIntents with the same request code and equal
                        // intents as one, so fixed codes would let one request replace another.
                        int requestCode = RequestCodeGenerator.next();
                        String title = item.title;
                        // The play intent carries what the player needs without this activity: the
                        // track index, the playlist id, the manager's action prefix, the title
                        // when known, and a PendingIntent that loads Audio597522_playlist.json.
                        Intent playIntent = new Intent("com.dorrazo.mp3.offline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dorrazo.mp3.offline.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dorrazo.mp3.offline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dorrazo.mp3.offline.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dorrazo.mp3.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio597522_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorrazo.mp3.offline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio597522_PlaylistManager.createLoadIntent(this,
                                "Audio597522_playlist.json");
                        playIntent.putExtra("com.dorrazo.mp3.offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the DOWNLOAD
                            // action, with the same autoplay extras, starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dorrazo.mp3.offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorrazo.mp3.offline.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dorrazo.mp3.offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorrazo.mp3.offline.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, under the same cacheability rules as group 11, with AUTOPLAY false
            // when the service has to be started.
            case 12: {
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Download to cache.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.dorrazo.mp3.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorrazo.mp3.offline.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.dorrazo.mp3.offline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Needs the bound cache service to read the item's status. Only QUEUED or
                // DOWNLOADING items are cancelled, through FileDownloader, with the URI, the
                // current time and the cache file name.
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Cancel the download if it is queued or in progress.
                        String uri = item.uri;
                        if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState status = audioCacheService.cache.getStatus(uri);
                            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.dorrazo.mp3.offline.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.dorrazo.mp3.offline.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.dorrazo.mp3.offline.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.dorrazo.mp3.offline.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Both groups play the chosen track the same way a tap on the row does.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause applies only when the service plays this playlist and this row is its
                    // current track. For any other row, pause does nothing.
                    boolean curTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (curTrack) {
                        audioService.playlistCounter = 0;
                        audioService.setContinuePlayback(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                // Stop follows the same rule as pause.
                if (audioService != null && playlist != null) {
                    boolean curTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (curTrack) {
                        audioService.playlistCounter = 0;
                        audioService.setContinuePlayback(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case 18: {
                // Resets the row's stored listening progress to 0. On the current track of this
                // playlist, the player also seeks to the start. Without a bound cache service only
                // that seek happens, and for other rows nothing happens at all.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistCounter = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the item from the cache, directly when the service is bound and through the
            // DELETE action otherwise.
            case 19: {
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.dorrazo.mp3.offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dorrazo.mp3.offline.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names listed in the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the string material.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio597522_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Feature switches, all true here. The first four gate both the context-menu entries and their
     * handling in onContextItemSelected. showShareAction decides whether the share item stays in
     * the options menu.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title in toolbar.
        setToolbarTitle(R.string.Audio597522_activity_title);

        // Inflate the music player controller.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // With View.NO_ID the inflated layout keeps the id it declares instead of taking one
            // from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // Hide layout.
                stub.setVisibility(View.GONE);
            }
        }

        // Every control present in the layout gets this activity as its click listener, and
        // onClick tells them apart by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton btnShuffle = findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        ImageButton btnRepeat = findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = SourceNames.getDefaultSourceId(this);
        }

        // Restore fields that were saved in onSaveInstanceState().
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys read here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved GettingTrackInfo item means a fetch was running, which also counts as
            // restoring the track info dialog.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored at once, before any service connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The value is -1 when the extra is absent, so no track is started.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirstTrack = false;

        // Three paths. Without a manager playlist, an expandable playlist is requested from the
        // manager's saved file, and a fixed one is built from resource arrays right here. When the
        // manager already holds a playlist, that object is reused.
        if (!Audio597522_PlaylistManager.hasPlaylist(this)) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A day is the maximum age accepted for the stored playlist. 0 is passed instead
                // while the track info dialog is being shown or restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the bundled resources.
                playlist = createDefaultPlaylist();
                refreshPlaylistView();
            }
        } else {
            // Only a first launch recomputes the flags. A restored instance keeps the saved ones.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this);
            }
            // The refresh progress is shown while the manager is still busy with an earlier
            // request. The manager's playlist is shown again, as after a rotation, until that
            // request's result replaces it.
            if (Audio597522_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshAnimation();
            }
            playlist = Audio597522_PlaylistManager.getCurrentPlaylist();
            refreshPlaylistView();
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.loadBannerAd(this, layout);
        // Get screen orientation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Starts the given track of this activity's playlist. The playlist cursor moves even without a
     * service. Playback only starts when the adapter returns an item and audioService is set; the
     * service then gets this playlist and a PLAY action with the index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistListAdapter adapter = (PlaylistListAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistCounter = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dorrazo.mp3.offline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // Without a connection, binding with the play intent leads to onServiceConnected,
            // which refreshes the control bar. bindRequested keeps onStart from binding a second
            // time.
            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in trackInfoView so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialog = new AlertDialog.Builder(this);
                trackInfoDialog.setTitle(R.string.track_info_dialog_title);
                dialog = trackInfoDialog.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way clears showingTrackInfo, so a later
                        // recreation does not reopen it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item. It
                        // then removes the dialog, so the next request builds it anew. When no
                        // task is running, the dialog is only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the fixed playlist directly from four parallel resource arrays, where element i of
     * each array describes track i. Unless all four exist with equal lengths, items stays null.
     * For example, three files, titles, descriptions and types give three items in that order.
     * Every type string must name an AudioItemType constant, or valueOf throws.
     */
    private Playlist createDefaultPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio597522/playlist_0";
        builder.buildState = Playlist.PlaylistBuilder.BuildState.IN_PROGRESS;

        Resources res = getResources();
        String[] files = res.getStringArray(R.array.Audio597522_track_files);
        String[] titles = res.getStringArray(R.array.Audio597522_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio597522_track_descriptions);
        String[] trackTypes = res.getStringArray(R.array.Audio597522_track_types);

        builder.items = null;
        builder.buildState = Playlist.PlaylistBuilder.BuildState.IN_PROGRESS;
        boolean cancelled = false;
        if (files != null
                && titles != null
                && descriptions != null
                && trackTypes != null
                && files.length == titles.length
                && files.length == descriptions.length
                && files.length == trackTypes.length) {
            builder.items = new ArrayList<>(files.length);
            for (int i = 0, len = files.length; i < len; ++i) {
                if (builder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                    cancelled = true;
                    break;
                }

                String url = files[i];
                AudioItem.AudioItemType audioItemType = AudioItem.AudioItemType.valueOf(trackTypes[i]);

                AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                itemBuilder.uri = url;
                itemBuilder.title = titles[i];
                itemBuilder.description = descriptions[i];
                itemBuilder.type = audioItemType;
                AudioItem audioItem = itemBuilder.build();

                builder.items.add(audioItem);
            }
        }
        if (!cancelled) {
            // Only a finished build gets a timestamp and the COMPLETE state.
            builder.timestamp = System.currentTimeMillis();
            builder.buildState = Playlist.PlaylistBuilder.BuildState.COMPLETE;
        }

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is this activity's fully qualified class name. expandPlaylistFromResources uses
        // the same name and id.
        builder.id = getClass().getName();

        return builder.build();
    }

    private Playlist playlist;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Hands the playlist to the playlist manager and asks it to save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorrazo.mp3.offline.Audio597522.PlaylistManager.action.SAVE",
                null, this, Audio597522_PlaylistManager.class);
        intent.putExtra("com.dorrazo.mp3.offline.PlaylistManager.extra.FILENAME", "Audio597522_playlist.json");
        // The playlist travels through the manager's static current playlist, not through the
        // intent, so it is set before the service starts.
        Audio597522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to load the playlist with the given maximum age.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.dorrazo.mp3.offline.Audio597522.PlaylistManager.action.LOAD",
                null, this, Audio597522_PlaylistManager.class);
        intent.putExtra("com.dorrazo.mp3.offline.PlaylistManager.extra.FILENAME", "Audio597522_playlist.json");
        // Tells the manager how old the saved file may be. onCreate passes 0 while the track info
        // dialog is open or being restored.
        intent.putExtra("com.dorrazo.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only applies the main tint. SEQUENTIAL
     * and any other value restore the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryControlColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's playlist, which may
     * be the same object. It then updates the icon, stores the mode and shows the message.
     * Entering SHUFFLE reshuffles this playlist every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffle order when it fits the service's playlist.
                boolean copied = false;
                // The order is copied only when it fits. For example, a 5-entry order fits a
                // service playlist of 5 items or one with no items, while 7 items make the service
                // playlist shuffle itself.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE. getSavedShuffleMode reads it back, and that stored
                // value then takes precedence over the playlist's own mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the three repeat modes. OFF uses the plain icon with the secondary tint, ONE_TRACK
     * uses the repeat-one icon, and ALL_TRACKS uses the plain icon with the main tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryControlColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service, on this playlist and on the icon, then stores it under
     * REPEAT_MODE and shows the message. Unlike shuffle, the service gets the mode through its own
     * setter.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True when the cache service is bound and the file at its cached path for the given path
     * exists. CacheStatusTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * when the service already plays a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Both callers assign the field before calling. current and newPlaylist are
                // therefore the same object here, and the comparison is between the service's
                // playlist and the new one.
                Playlist current = playlist;
                boolean samePlaylist = true;
                // Different objects count as the same only when every listed field is equal.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.trackIndex, current.trackIndex)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // A service on an unrelated playlist keeps it, and this method returns without
                    // handing over the new one.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept while it still points at the item the
                    // service plays. Otherwise the item is searched for in the new list, first
                    // with equals and then by URI ignoring case. For example, a playing URI
                    // a/Song.MP3 matches an entry a/song.mp3 at position 2, which gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Match the playing item itself first, then its URI.
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new playlist before it is handed
                // over.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service had no playlist, which then gets the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistCounter = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and afterwards only has its text replaced,
            // so quick changes show the latest message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the control tints. An argument of -1 asks for the toolbar theme's primary color; when
     * no toolbar theme exists, controlColor keeps its previous value. The secondary tint is
     * derived from controlColor through the theme when one exists and equals controlColor
     * otherwise. Each view is tinted only if it is present.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        secondaryControlColor = controlColor;
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                    controlColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(controlColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and a phone for ringtones. Each failure shows a toast naming the problem. On
     * success, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorrazo.mp3.offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dorrazo.mp3.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorrazo.mp3.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Name used in messages: alarm, ringtone or notification sound. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it
     * afterwards. The manager first gets an empty shell with the name, id and current modes, so it
     * fills a playlist with the same identity. Refresh progress starts here and stops on the
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent("com.dorrazo.mp3.offline.Audio597522.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio597522_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio597522/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio597522_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dorrazo.mp3.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio597522_track_files);
        intent.putExtra("com.dorrazo.mp3.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio597522_track_titles);
        intent.putExtra("com.dorrazo.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio597522_track_descriptions);
        intent.putExtra("com.dorrazo.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio597522_track_types);
        intent.putExtra("com.dorrazo.mp3.offline.PlaylistManager.extra.FILENAME", "Audio597522_playlist.json");
        intent.putExtra("com.dorrazo.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist. It then scrolls back to
     * the saved position and runs any pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistListAdapter(this, this, this, playlist));
        } else {
            PlaylistListAdapter adapter = (PlaylistListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so a request plays when the service is stopped or when
                // it is paused on a different playlist. For example, a service paused on this same
                // playlist keeps its track, and the request is dropped anyway.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no first-track request there is nothing to do, and the flag is already
                // false.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Named preference file that holds the shuffle and repeat modes. It is separate from the
     * activity preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dorrazo.mp3.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. getSavedRepeatMode falls back to OFF inside the preference lookup, so
     * the playlist, service and OFF fallbacks here run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // valueOf throws if the stored string names no RepeatMode constant.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * getPreferences uses a file private to this activity. Index 0, the top, is used when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, for example when one
     * tall row fills the screen. The playlist's player state and current index are written next to
     * it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows position zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The test behind most playback decisions: true only when the service is set and its playlist
     * matches this activity's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23, writing system settings needs a separate grant; older versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * No TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Posts the blinker's runnable once after its interval. The running flag prevents a second
     * chain when blinking is already on.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            if (!titleBlinker.running) {
                titleBlinker.handler.postDelayed(titleBlinker.runnable, titleBlinker.interval);
                titleBlinker.running = true;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops the blinker and makes the time visible again. When the time view was never looked up,
     * the method does nothing.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSetTrack(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylistFromResources();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String message = "";
                // Share text is the service's now-playing text when a track is prepared, plus the
                // URI for a remote item. Failing that, it is the description of this playlist's
                // current item, and as a last resort the source name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, SourceNames.getSourceName(this, sourceId)) : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The title always gets text, with track_has_no_title when empty. Each of five
            // sections, artist, album, year, stream info and description, shows its heading,
            // divider and text only when its field is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position of the dialog.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after this call returns and the new
                            // text is in place.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Picks the fetch for the pending item. A live stream is queried for stream
            // information unless its URI equals lastBadHtml; in that case the dialog opens with
            // empty information. An asset is read through a file descriptor, and anything else
            // through its URI.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(AudioItem infoItem, ShoutcastInfo shoutcastInfo) {
                                showTrackInfoDialog(infoItem, shoutcastInfo);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                    return;
                }
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfo(AudioItem infoItem, ShoutcastInfo shoutcastInfo) {
                        showTrackInfoDialog(infoItem, shoutcastInfo);
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty folder prefixes the asset path. Folder music with URI a.mp3
                        // gives music/a.mp3, while a null or empty folder leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoDialog(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                UriTrackInfoTask task = new UriTrackInfoTask(callback);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // With no pending item, the progress dialog is removed. The removal is posted, so it
            // runs after this call and the show that triggered it have returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistManagerStatus status = Audio597522_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylistFromResources();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open. Otherwise the key
        // is left out and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // streamMode is read from PodcastPreferences each time the activity starts.
        streamMode = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dorrazo.mp3.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorrazo.mp3.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.dorrazo.mp3.offline.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrazo.mp3.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.dorrazo.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorrazo.mp3.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorrazo.mp3.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorrazo.mp3.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrazo.mp3.offline.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrazo.mp3.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorrazo.mp3.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The control bar shows defaults until the connection arrives and refreshes it again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio597522_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is reset only after a completed bind. A bind that is still pending
            // keeps it set.
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache state of every playlist item in line with the cached files
     * and the audio service's playback state.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute. The background work reads and writes the activity's
         * playlist and services through it.
         */
        Audio597522 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service, the pass changes nothing and returns
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable;
                // Read-only storage counts as available; only the existence of cached files is
                // checked.
                if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    storageAvailable = false;
                } else {
                    storageAvailable = true;
                }
                boolean connected = NetworkState.isConnected();
                // With the player bound, both file flags and playback statuses are reconciled;
                // otherwise only the file flags are, in the branch below.
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, an empty item is used. The
                        // checks below also require playingPlaylist before treating a row as
                        // current.
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            // A downloaded flag whose file is gone, or whose storage is
                            // unavailable, is cleared. A DOWNLOADED status without the flag sets
                            // the flag when the file exists and falls back to NONE when it does
                            // not.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued items start downloading only while the network is
                                // connected and the item is cacheable and not live.
                                if (connected && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing, and PAUSED
                            // while paused. In any other player state it is left alone.
                            if (playingPlaylist && isCurrent) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the downloaded flags are checked, with the same
                    // rules as above.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list redraws only for a pass that was not cancelled and changed something.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
