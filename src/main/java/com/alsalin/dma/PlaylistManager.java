/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand on the main thread. Each successful LOAD or
 * EXPAND result becomes the static lastPlaylist, which later EXPAND and SAVE requests work on, so
 * a LOAD must come first. Progress is kept in the status field, stored in private
 * SharedPreferences and sent with error broadcasts. Every outcome is announced through
 * LocalBroadcastManager, with the filename or playlist id as extras.
 */
package com.alsalin.dma;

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

public class PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix while extras use EXTRA_PREFIX, so callers must use
     * these constants rather than build the strings themselves.
     */
    private static final String PREFIX = "com.alsalin.dma.Audioplayer_1580580830_6d3d405352.PlaylistManager.";
    /**
     * A separate preferences file that holds only the STATUS key, which readStatus reads back.
     */
    private static final String PREFS_NAME = "com.alsalin.dma.Audioplayer_1580580830_6d3d405352.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.alsalin.dma.PlaylistManager.extra.";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * The key of the status entry in the preferences, not an intent extra.
     */
    public static final String STATUS = "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Private, unlike the other extras, even though LOADED, EXPANDED and ERROR broadcasts carry
     * it.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Replaced on every load and save. onStartCommand and onDestroy read it on the main thread to
     * cancel whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The in-memory copy of the stored status; broadcastError and the NOT_LOADED broadcast report
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, and every broadcast helper needs it, so none of them may run before the
     * service is created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared by all of them; it is not stored
     * on disk.
     */
    private static Playlist lastPlaylist;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * An explicit intent aimed at this class, so delivery does not depend on the action string.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
          PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist. Without this extra, the default age
        // limit in onHandleIntent is 86400000 ms (24 h).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored before anything else, so isLoading reports true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                  DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING; when the
                // filename is null the broadcast has no FILENAME extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three flags counts, because a CANCEL may have arrived while
                    // loadPlaylist was running.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (
                      playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Sent even when the load itself succeeded. The playlist is then not
                        // stored as lastPlaylist, although loadPlaylist has already passed it to
                        // AudioService.
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Status here tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
                        // LOADING when the loader reported FAILED without an exception.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Stored before the broadcast, so receivers that call getLastPlaylist get
                        // it.
                        setLastPlaylist(playlist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Carries only the id, not the playlist; receivers fetch the playlist
                        // itself with getLastPlaylist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND always works on the static lastPlaylist, i.e. the result of the last
                // successful LOAD or EXPAND, shared by every service instance.
                Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final Resources resources;
                    Playlist expandedPlaylist = null;
                    // All four array ids must be supplied. The default 0 is not a valid resource,
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                      intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                      (!"".equals(filename)) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancelled flag is checked only here, before any work; a cancel during
                    // expansion is seen through the expander's state below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if ((resources = getResources()) != null) {
                        // The new expander replaces the previous one before the arrays are read,
                        // so a CANCEL that arrives from now on marks this expansion.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        final String[] fileNames = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions =
                          resources.getStringArray(descriptionsResId);
                        final String[] trackTypesNames =
                          resources.getStringArray(trackTypesResId);
                        // The settings come from lastPlaylist, but the tracks come only from the
                        // arrays; the old tracks are not carried over.
                        playlistExpander.currentIndex = playlist.currentIndex;
                        playlistExpander.repeatMode = playlist.repeatMode;
                        playlistExpander.shuffleEnabled = playlist.shuffleEnabled;
                        playlistExpander.lastPosition = playlist.lastPosition;
                        expandedPlaylist =
                          playlistExpander.expand(fileNames, titles, descriptions, trackTypesNames)
                            .build();
                    }
                    // Checked before the success branch, because build returns a playlist even
                    // when expansion was cancelled partway.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The player is handed the expanded playlist, as lastPlaylist is.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        setLastPlaylist(expandedPlaylist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save comes after the EXPANDED broadcast, so receivers get that first
                        // and then SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // lastPlaylist is null here, for example before any LOAD has succeeded in this
                    // process.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Always saves lastPlaylist, whatever was loaded or expanded most recently.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the parsed playlist only when the file exists, parses, was not cancelled and is
     * fresh enough. Every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // A new loader on each call, stored in the field so a CANCEL on the main thread can reach
        // it.
        playlistLoader = new Playlist.PlaylistLoader();
        try {

            // Taken before load() runs, so the time spent loading is not counted toward the
            // file's age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled loader leaves the status at LOADING here; onHandleIntent then reports
            // CANCELLED_LOADING.
            if (!playlistLoader.isCancelled()
              && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                final long time = now - playlistLoader.timestamp;
                // A timestamp in the future (negative age) counts as stale too. For example,
                // with maxAge 86400000 (24 h) and a file saved 25 h ago, time is 90000000 >
                // maxAge, so the status becomes STALE and no playlist is returned. maxAge 0
                // disables the check.
                if (maxAge > 0 && (time < 0 || time > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Static and based on the preferences, so any component can check the state without the
     * service. It reflects the last status that any instance stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences =
          contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name. Only setStatus writes this key here.
            return PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN
              .name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (nothing loaded yet), a null filename or an empty filename falls through
        // to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader, so a CANCEL during the write sets this loader's state, but
            // save does not check it and the write runs to the end.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Sent only after the file is written and SAVED has been stored.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for rejected arguments and after a failed write that falls through from the
        // catch. A null filename means the broadcast has no FILENAME extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers must call setStatus before this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Each extra is added only when it is given, so receivers must treat both as optional.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {
        // Also persisted with a synchronous commit(), so readStatus from other components sees the
        // new value as soon as this returns.
        this.status = status;
        putStatus(STATUS, status);
    }

    static Playlist getLastPlaylist() {
        // Null until a LOAD or EXPAND succeeds, or after setLastPlaylist(null).
        return lastPlaylist;
    }

    /**
     * Package-visible, so other components can replace the playlist that later EXPAND and SAVE
     * intents work on.
     */
    static void setLastPlaylist(Playlist lastPlaylist) {
        PlaylistManager.lastPlaylist = lastPlaylist;
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING, because savePlaylist swaps in a loader that wraps
        // the playlist being written.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (
          playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING || playlistLoader.state
            == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            // load's final check then keeps CANCELLED instead of setting LOADED.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
          || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as an intent arrives, while onHandleIntent handles queued
     * intents one at a time on a worker thread. That is why a CANCEL can reach a running LOAD or
     * EXPAND, and why the fields it touches are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only CANCEL is acted on here; every action, CANCEL included, still goes through
            // super to the worker queue.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing shown resets this flag, so once set it marks every later LOAD on this
                // instance as cancelled and makes EXPAND bail out early.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf without a start id stops the service even while other intents are still
                // queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading too.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus
          == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as saving too, just as isLoading counts it as loading.
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus
          == PlaylistStatus.EXPANDING;
    }

}
