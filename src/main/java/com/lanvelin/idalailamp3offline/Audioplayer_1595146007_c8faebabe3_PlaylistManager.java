package com.lanvelin.idalailamp3offline;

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

/**
 * An {@link IntentService} subclass for loading, expanding and saving a playlist in a background
 * thread.
 */
public class Audioplayer_1595146007_c8faebabe3_PlaylistManager extends IntentService {
  /**
   * All action, broadcast and preference names derive from this prefix, and getActionPrefix
   * exposes it so receivers can match them.
   */
  private static final String PREFIX = "com.lanvelin.idalailamp3offline.Audioplayer_1595146007_c8faebabe3.PlaylistManager.";
  private static final String ACTION_PREFIX = PREFIX + "action.";
  /**
   * An action to load a playlist from the file system.
   */
  protected static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  /**
   * An action to expand a loaded playlist.
   */
  protected static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  /**
   * Action to stop loading or expanding a loaded playlist.
   */
  protected static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
  protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  /**
   * Extras use a shorter prefix than actions and broadcasts, so receivers must read them through
   * these constants rather than rebuilding the names from PREFIX.
   */
  private static final String EXTRA_PREFIX = "com.lanvelin.idalailamp3offline.PlaylistManager.extra.";
  protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String SHARED_PREFS_NAME = "com.lanvelin.idalailamp3offline.Audioplayer_1595146007_c8faebabe3.PlaylistManager";
  private static final String SP_STATUS = "STATUS";
  protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * Static, so the active playlist outlives this service instance, which is destroyed once its
   * queue is empty.
   */
  private static Playlist currentPlaylist;
  /**
   * Status flag that can be checked to determine what action this service is currently engaged in, if any.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Flag that will cause loading or expanding to be aborted if true.
   */
  private volatile boolean cancelled;
  /**
   * Loading of playlist file is performed on a separate thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Constructor that sets the name for the {@link IntentService} implementation.
   */
  public Audioplayer_1595146007_c8faebabe3_PlaylistManager() {
    super("Audioplayer_1595146007_c8faebabe3_PlaylistManager");
  }

  /**
   * Create an intent that will trigger asynchronous loading of a playlist.
   *
   * @param context application context
   * @param playlistFile user-defined playlist file
   * @return an intent
   */
  static Intent createLoadIntent(final Context context, final String playlistFile) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595146007_c8faebabe3_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFile);
    // Zero selects the bypass branch in loadPlaylist, so an explicit load never ends as STALE.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // a zero value means to ignore max age checking and force loading of the playlist, if it exists
    return intent;
  }

  /**
   * Create an intent that will trigger asynchronous expansion of the current playlist with the
   * tracks of array resources, saving it to the given file afterwards when that is not empty.
   */
  static Intent createExpandIntent(final Context context, final String playlistFile, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
    return new Intent(ACTION_EXPAND, null, context, Audioplayer_1595146007_c8faebabe3_PlaylistManager.class)
        .putExtra(EXTRA_FILES_RES_ID, filesResId).putExtra(EXTRA_TITLES_RES_ID, titlesResId)
        .putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId).putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId)
        .putExtra(EXTRA_FILENAME, playlistFile).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
  }

  /**
   * Attempts to load the user-defined playlist file from the file system, while validating the
   * integrity of its content and checking if the file's age exceeds the maximum age
   * advisable.
   *
   * @param file user-defined playlist file
   * @param maxAgeMillis maximum age of file in milliseconds that is considered to be acceptable for loading, 0 bypasses age checking
   */
  private Playlist loadPlaylist(final String file, long maxAgeMillis) {
    Playlist playlist = null;
    try {
      playlistFile = new Playlist.PlaylistFile();
      if (playlistFile != null) {
        // Taken before loading so that file age is measured from when the request started, not
        // after the read finished.
        final long now = System.currentTimeMillis();
        playlistFile.load(this, file);
        if (!playlistFile.isCancelled()) {
          final long age = now - playlistFile.lastModified;
          // The age must not be negative, so a file stamped later than the start time counts as
          // stale unless age checking is bypassed. With a one-day limit, a file modified 25 hours
          // ago is stale.
          if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
            // Tells the audio service before the LOADED broadcast is sent from onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
    } catch (final FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Get the current playlist manager processing status.
   *
   * @param context application context
   * @return status
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(SP_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return PREFIX;
  }

  /**
   * Get the playlist that is currently active.
   *
   * @return the playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Set which playlist should be considered to be the currently active one.
   *
   * @param playlist the playlist to make active
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Check whether a playlist expansion operation is in progress.
   *
   * @param context application context
   * @return true if expanding
   */
  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Check whether a playlist loading or expansion operation is in progress.
   *
   * @param context application context
   * @return true if loading or expanding
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Check whether a playlist save or expansion operation is in progress.
   *
   * @param context application context
   * @return true if saving or expanding
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A file being written is not marked cancelled while saving, so a save is not abandoned when
    // the service is destroyed.
    if (status != PlaylistStatus.SAVING &&
        playlistFile != null &&
        (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING)
    ) {
      playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    }
    if (
        playlistExpander != null &&
        (playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING || playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.STARTING)
    ) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Sets the current status.
   *
   * @param status The current status
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    // Persist in shared preferences so it can be picked up when
    // this PlaylistManager gets to run again
    saveStatus(SP_STATUS, status);
  }

  /**
   * Persists a status value in shared preferences.
   *
   * @param name name of the status value entry in the shared preferences
   * @param status status value to store
   */
  private void saveStatus(final String name, final PlaylistStatus status) {
    final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(name, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts information about a playlist error.
   *
   * @param file playlist file which triggered the error
   * @param playlistId id of the playlist which triggered the error
   */
  private void broadcastError(final String file, final String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers read the failure reason from this extra, so setStatus must run before every call.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (file != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, file);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Broadcasts information about a saved playlist.
   *
   * @param file playlist file that was saved
   */
  private void broadcastPlaylistSaved(final String file) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, file);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Saves a playlist to file.
   *
   * @param playlist playlist to save
   * @param filename name of the playlist file to write
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // Empty or null input fails immediately with ERROR_SAVING rather than attempting a write.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Handles the load, expand and save actions on the worker thread.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String file = intent.getStringExtra(EXTRA_FILENAME);
        // A load intent built without this extra allows files up to one day old; createLoadIntent
        // always sends zero instead.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (file != null && !"".equals(file)) {
          final Playlist playlist = loadPlaylist(file, maxAgeMillis);
          // A cancellation wins over a successful load: the loaded playlist is discarded and
          // CANCELLED_LOADING is broadcast.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(file, null);
          } else {
            if (playlist != null) {
              // A playlist was loaded successfully from the configured playlist file
              if (playlist != null) {
                // loaded playlist was OK
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Becomes the active playlist before the broadcast so receivers calling
                // getCurrentPlaylist get the new one.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, file);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              // The playlist file could not be loaded or is too old
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries NOT_FOUND, STALE or ERROR_LOADING as left by loadPlaylist.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, file);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(file, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist != null) {
          final String playlistId = currentPlaylist.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, so only an empty string disables saving here; a
          // null name then fails in savePlaylist.
          boolean savePlaylistAfterExpanding = !("".equals(playlistFile));
          if (savePlaylistAfterExpanding) {
            savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          Playlist playlist;
          // Cancel requests are handled in onStartCommand ahead of this queue, so the flag may
          // already be set before expansion starts.
          if (cancelled) {
            // The operation was cancelled while the time it took to get via the queue to the current thread
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            playlist = null;
          } else if (currentPlaylist != null) {
            // A playlist was configured
            final Resources res = getResources();
            if (res == null) {
              playlist = null;
            } else {
              playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
              if (playlistExpander != null) {
                // load array resources into the expander
                final String[] filesArray = res.getStringArray(filesResId);
                final String[] titlesArray = res.getStringArray(titlesResId);
                final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                final Playlist.PlaylistExpander expander = playlistExpander;
                expander.name = currentPlaylist.name;
                expander.sortType = currentPlaylist.sortType;
                expander.sortOrder = currentPlaylist.sortOrder;
                expander.showHidden = currentPlaylist.showHidden;
                playlist = expander.addTrackData(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                    .build();
              } else {
                playlist = null;
              }
            }
          } else {
            playlist = null;
          }
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            // The operation was cancelled while the time it took to get via the queue to the current thread
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // Receives the expanded playlist, which replaces currentPlaylist just below.
              AudioService.onPlaylistExpanded(playlist);
              if (playlist != null) {
                // expanded playlist was OK
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audioplayer_1595146007_c8faebabe3_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
              }
              if (savePlaylistAfterExpanding) {
                // Runs after the EXPANDED broadcast, so a save failure is reported separately as
                // ERROR_SAVING.
                savePlaylist(playlist, playlistFile);
              }
            } else {
              // Expanded playlist is invalid or does not exist
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = getCurrentPlaylist();
        final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, playlistFile);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is already handled in onStartCommand
      }
    }
  }

  /* (non-Javadoc)
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Runs on the main thread as soon as the intent arrives, ahead of queued work, so an
      // operation in progress can see the flag and stop.
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Passing the intent on below still queues it on the worker thread.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
