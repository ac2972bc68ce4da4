/*
 * Runs playlist jobs one at a time on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL actions, and reports each outcome through local broadcasts. The status is kept
 * in an instance field and also written to private shared preferences, so the static query methods
 * can read it without a service instance. The loaded playlist lives in a static field that
 * outlives each service instance: LOAD sets it, EXPAND replaces it with a copy that has tracks
 * from string-array resources added, and SAVE writes it to a file. EXPAND can also chain into a
 * save. CANCEL is handled in onStartCommand on the main thread, where it flags the running store
 * or builder and stops the service.
 */
package com.dorrazo.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio597522_PlaylistManager extends IntentService
{
  /**
   * Broadcast actions sent to local receivers; like the command actions below, they all begin with
   * the prefix returned by getActionPrefix.
   */
  private static String                    ACTION_BROADCAST_ERROR               = "com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.ERROR";
  private static String                    ACTION_BROADCAST_PLAYLIST_EXPANDED   = "com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static String                    ACTION_BROADCAST_PLAYLIST_LOADED     = "com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static String                    ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static String                    ACTION_BROADCAST_PLAYLIST_SAVED      = "com.dorrazo.mp3.offline.Audio597522.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Command actions: onHandleIntent acts on LOAD, EXPAND and SAVE, and onStartCommand acts on
   * CANCEL.
   */
  private static String                    ACTION_CANCEL                        = "com.dorrazo.mp3.offline.Audio597522.PlaylistManager.action.CANCEL";
  private static String                    ACTION_EXPAND                        = "com.dorrazo.mp3.offline.Audio597522.PlaylistManager.action.EXPAND";
  private static String                    ACTION_LOAD                          = "com.dorrazo.mp3.offline.Audio597522.PlaylistManager.action.LOAD";
  private static String                    ACTION_SAVE                          = "com.dorrazo.mp3.offline.Audio597522.PlaylistManager.action.SAVE";
  /**
   * Extra keys use a shorter prefix than the actions, so they do not begin with getActionPrefix.
   */
  static final String                      EXTRA_DESCRIPTIONS_RES_ID            = "com.dorrazo.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String                      EXTRA_FILENAME                       = "com.dorrazo.mp3.offline.PlaylistManager.extra.FILENAME";
  static final String                      EXTRA_FILES_RES_ID                   = "com.dorrazo.mp3.offline.PlaylistManager.extra.FILES_RES_ID";
  static final String                      EXTRA_MAX_AGE_MILLISECS              = "com.dorrazo.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String                      EXTRA_PLAYLIST_ID                    = "com.dorrazo.mp3.offline.PlaylistManager.extra.PLAYLIST_ID";
  static final String                      EXTRA_SAVE_AFTER_EXPANDING           = "com.dorrazo.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String                      EXTRA_STATUS                         = "com.dorrazo.mp3.offline.PlaylistManager.extra.STATUS";
  static final String                      EXTRA_TITLES_RES_ID                  = "com.dorrazo.mp3.offline.PlaylistManager.extra.TITLES_RES_ID";
  static final String                      EXTRA_TRACK_TYPES_RES_ID             = "com.dorrazo.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Name of the private preferences file and the key under which the status is stored as its enum
   * name.
   */
  private static final String              PLAYLIST_MANAGER_PREFS               = "com.dorrazo.mp3.offline.Audio597522.PlaylistManager";
  private static final String              PREF_STATUS                          = "STATUS";
  /**
   * Static, so it is shared by every instance and keeps its value after the service is destroyed.
   */
  private static Playlist                  currentPlaylist                      = null;
  /**
   * Set by onStartCommand on the main thread and read by the worker thread, hence volatile;
   * nothing in this class resets it.
   */
  private volatile boolean                 cancelled;
  /**
   * Mirrors the stored preference; broadcastError and the NOT_LOADED broadcast read it as the
   * reason they send.
   */
  private volatile PlaylistManagerStatus   status                               = PlaylistManagerStatus.UNKNOWN;
  private LocalBroadcastManager            broadcastManager;
  /**
   * Held in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
   * work the worker thread is doing.
   */
  private volatile Playlist.PlaylistBuilder      playlistBuilder;
  private volatile Playlist.PlaylistStore        playlistStore;

  public Audio597522_PlaylistManager()
  {
    // Names the worker thread that IntentService runs onHandleIntent on.
    super("Audio597522_PlaylistManager");
  }

  /**
   * Passing a max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
   * without this extra defaults to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio597522_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return (intent);
  }

  /**
   * Returns a playlist only when the file loads and is not too old; every other case returns null,
   * and the reason is left in the status. Cancellation is the exception, since it leaves the
   * status unchanged. The new store goes into the field before loading so that a CANCEL can reach
   * it.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs)
  {
    Playlist playlist = null;

    playlistStore = new Playlist.PlaylistStore();

    if (playlistStore != null)
    {
      try
      {
        // The time is taken before the load, so the time spent loading is not counted in the age.
        long currentTime = System.currentTimeMillis();

        playlistStore.load(this, fileName);

        // A cancelled store returns null without changing the status, and the caller reports the
        // cancel. A failed one returns null with ERROR_LOADING, and the caller reports NOT_LOADED.
        if (!playlistStore.isCancelled() && playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED)
        {
          // Example: a createdDate of 1000 read at 5000 gives an age of 4000, which with a max of
          // 3000 is STALE. A negative age (a created date in the future) is also STALE, and a max
          // of 0 is never stale.
          long playlistAge = currentTime - playlistStore.createdDate;

          if (maxAgeInMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeInMilliSecs))
          {
            setStatus(PlaylistManagerStatus.STALE);
          }
          else
          {
            // The playlist is built from the store and the audio service is told about it here,
            // but the static current playlist is only set by the caller.
            playlist = new Playlist(playlistStore, this);

            setStatus(PlaylistManagerStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (!playlistStore.isCancelled())
        {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the stored status so it can be called from any context; it returns UNKNOWN when no
   * status has ever been written.
   */
  static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

    if (prefs != null)
    {
      if (prefs.contains(PREF_STATUS))
      {
        status = PlaylistManagerStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
      }
    }

    return (status);
  }

  public static String getActionPrefix()
  {
    return ("com.dorrazo.mp3.offline.Audio597522.PlaylistManager.");
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return (currentPlaylist);
  }

  /**
   * Answers from the static field only; the context argument is not used.
   */
  static boolean hasPlaylist(ContextWrapper contextWrapper)
  {
    return (currentPlaylist != null);
  }

  /**
   * This and the helpers below read the stored status, so they reflect the last setStatus of any
   * instance, which may be a value left from an earlier run.
   */
  static boolean isSaved(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus status = getStatus(contextWrapper);
    boolean              result =
      (status == PlaylistManagerStatus.SAVED);

    return (result);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus status = getStatus(contextWrapper);
    boolean              result =
      (status == PlaylistManagerStatus.EXPANDING);

    return (result);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    boolean                result = false;
    PlaylistManagerStatus  status = getStatus(contextWrapper);

    if (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING)
    {
      result = true;
    }

    return (result);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    boolean               result = false;
    PlaylistManagerStatus status = getStatus(contextWrapper);

    if (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING)
    {
      result = true;
    }

    return (result);
  }

  /**
   * A null playlist or a null or empty file name skips the save and falls through to ERROR_SAVING
   * with an error broadcast. On success the status becomes SAVED before the saved broadcast is
   * sent.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if (playlist != null && fileName != null && !"".equals(fileName))
    {
      setStatus(PlaylistManagerStatus.SAVING);

      playlistStore = new Playlist.PlaylistStore(playlist);

      if (playlistStore == null)
      {
        return;
      }

      try
      {
        playlistStore.save(this, fileName);

        setStatus(PlaylistManagerStatus.SAVED);

        broadcastSaved(fileName);

        // Returning here keeps a successful save out of the error path below.
        return;
      }
      catch (IOException e)
      {
        // An IOException also falls through to ERROR_SAVING.
        e.printStackTrace();
      }
    }

    setStatus(PlaylistManagerStatus.ERROR_SAVING);

    broadcastError(fileName, null);
  }

  /**
   * The field and the preference are updated together, so the in-process status and the one
   * getStatus reads stay the same.
   */
  private void setStatus(PlaylistManagerStatus status)
  {
    this.status = status;
    putStatusPref(PREF_STATUS, status);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();

    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);

    broadcastManager.sendBroadcast(intent);
  }

  private void putStatusPref(String key, PlaylistManagerStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit is synchronous, so the new status is in the preferences by the time setStatus
        // returns.
        editor.commit();
      }
    }
  }

  /**
   * The reason sent is the current status field, so callers set the status first; every call in
   * this class does this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();

    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, so the broadcast helpers can use it without a null
    // check.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Cancel any load or expansion that is still in progress.
    if (status != PlaylistManagerStatus.SAVING && playlistStore != null && (playlistStore.state == Playlist.PlaylistStore.StoreState.IDLE || playlistStore.state == Playlist.PlaylistStore.StoreState.RUNNING))
    {
      // A store that is being saved is left alone; an idle or running store is only marked
      // CANCELLED, and stores in any other state are not touched.
      playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    }

    // The builder is cancelled only while it is idle or in progress.
    if (playlistBuilder != null && (playlistBuilder.buildState == Playlist.PlaylistBuilder.BuildState.IDLE || playlistBuilder.buildState == Playlist.PlaylistBuilder.BuildState.IN_PROGRESS))
    {
      playlistBuilder.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        Playlist      playlist;
        String        fileName;
        long          maxAgeInMilliSecs;

        // Set first, so isLoadingOrExpanding reports true for the whole load, including the file
        // name check.
        setStatus(PlaylistManagerStatus.LOADING);

        fileName = intent.getStringExtra(EXTRA_FILENAME);

        // With no extra the max age is one day; createLoadIntent passes 0, which turns the check
        // off.
        maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        if (fileName == null || "".equals(fileName))
        {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);

          broadcastError(fileName, null);
        }
        else
        {
          playlist = loadPlaylist(fileName, maxAgeInMilliSecs);

          // Cancellation is detected by the flag, by the store, or by a cancelled builder left
          // from an earlier EXPAND in this instance.
          if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled()))
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The current playlist changes only on a successful load, so a NOT_LOADED result
              // keeps the previous one.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME,    fileName);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            }
            else
            {
              Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
              // ERROR_LOADING.
              broadcastIntent.putExtra(EXTRA_STATUS,   status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // Cancellation is reported through the error broadcast, marked with the
            // CANCELLED_LOADING status.
            setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistManagerStatus.EXPANDING);

        // This local hides the static field, which is not replaced until the expansion succeeds,
        // so getCurrentPlaylist still returns the old playlist until then.
        Playlist currentPlaylist = Audio597522_PlaylistManager.getCurrentPlaylist();
        String   playlistId      = null;

        if (currentPlaylist != null)
        {
          playlistId = currentPlaylist.id;

          int     filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int     titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int     descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int     trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String  filename = intent.getStringExtra(EXTRA_FILENAME);
          // A save needs the extra set to true and a file name that is not empty; a missing file
          // name still passes this check, and savePlaylist then reports ERROR_SAVING.
          boolean saveNewPlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          if (cancelled)
          {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            // Clearing the local stops the expansion below from running.
            currentPlaylist = null;
          }
          else
          {
            if (currentPlaylist != null)
            {
              Resources res = getResources();

              if (res != null)
              {
                // The builder starts from the current id and title, and the other metadata is
                // copied across, so the expanded playlist keeps the same id.
                playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

                if (playlistBuilder != null)
                {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] types = res.getStringArray(trackTypesResId);

                  playlistBuilder.description = currentPlaylist.description;
                  playlistBuilder.author = currentPlaylist.author;
                  playlistBuilder.genre = currentPlaylist.genre;
                  playlistBuilder.artwork = currentPlaylist.artwork;

                  // The four resource arrays are passed in the order files, titles, descriptions,
                  // types.
                  currentPlaylist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
                }
                else
                {
                  currentPlaylist = null;
                }
              }
              else
              {
                currentPlaylist = null;
              }
            }
          }

          // A cancelled builder is reported as a cancellation, whatever the build produced.
          if (playlistBuilder != null && playlistBuilder.isCancelled())
          {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistId);
          }
          else
          {
            if (currentPlaylist != null)
            {
              setStatus(PlaylistManagerStatus.EXPANDED);

              // Notify the audio service, passing the playlist as it was before expanding.
              AudioService.onPlaylistExpanded(Audio597522_PlaylistManager.getCurrentPlaylist());

              Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The static field is replaced only after the audio service has been given the old
              // playlist.
              Audio597522_PlaylistManager.currentPlaylist = currentPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

              broadcastManager.sendBroadcast(broadcastIntent);

              // The save runs on the same worker thread after the EXPANDED broadcast, so the
              // status then moves on to SAVING and then to SAVED or ERROR_SAVING.
              if (saveNewPlaylist)
              {
                savePlaylist(currentPlaylist, filename);
              }
            }
            else
            {
              setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else
        {
          // With no current playlist there is nothing to expand, so the error carries no playlist
          // id.
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again, then reports ERROR_SAVING if there is no current
        // playlist or file name.
        setStatus(PlaylistManagerStatus.SAVING);

        savePlaylist(Audio597522_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        ; // Do nothing (handled in onStartCommand()).
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
    // worker is busy. The intent is still passed to super, so it later reaches onHandleIntent,
    // where it does nothing.
    if (intent != null)
    {
      String action = intent.getAction();

      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;

        if (playlistStore != null)
        {
          playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (playlistBuilder != null)
        {
          playlistBuilder.cancel();
        }

        stopSelf();  // Cause onDestroy() to be called soon after cancelling.
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
