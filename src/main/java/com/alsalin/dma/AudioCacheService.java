/*
 * Keeps a map of audio URIs to cached file paths and hands download, save and load work to
 * separate services, then reacts to their local broadcasts. Requests arrive as onStartCommand
 * actions or through the AudioCache methods. download() marks an item QUEUED, gives it a path,
 * raises the foreground notification and starts FileDownloader. The inner receivers update item
 * state, the set of downloading URIs and an active-download counter. When that counter drops to
 * zero, they save the map if a status change came after the last save and leave foreground mode. A
 * static registry keyed by cache filename lets maps be found by name, and pending filenames stop
 * duplicate saves and loads and filter replies.
 */
package com.alsalin.dma;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

    //-----------------------------------------------------------------------//
    // Constants
    //-----------------------------------------------------------------------//

    protected static final int DEFAULT_CAPACITY = 1024;



    //-----------------------------------------------------------------------//
    // Members
    //-----------------------------------------------------------------------//

    LocalBroadcastManager broadcastManager;
    /**
     * Used to repost the foreground notification with download progress under the same id that
     * startForeground used.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update changes the same notification rather than
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file the current map belongs to; empty until switchCache sets it.
     * download() tags each request with it, and the receivers compare replies against it to decide
     * whether they belong to the current map.
     */
    String currentCacheName = "";
    /**
     * Incremented once per started download in showForegroundNotification and decremented when a
     * tracked download finishes, is cancelled or fails. It is clamped at zero, and reaching zero
     * saves pending changes and stops foreground mode.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File a save is running for, or empty; a save reply is acted on only when its filename equals
     * this.
     */
    private String pendingSaveFilename;
    /**
     * Start time of the pending save; copied into lastSaveTime when the save succeeds.
     */
    private long pendingSaveTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File a load is running for, or empty; repeat loads of the same file are dropped while it is
     * set.
     */
    private String pendingLoadFilename;
    /**
     * When non-empty, a load that AudioCacheSaverReceiver starts once the pending save ends,
     * whether it succeeded, was cancelled or failed.
     */
    private String queuedLoadFilename = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Created on first add and set back to null whenever it empties, so null and empty both mean
     * nothing is downloading.
     */
    private Set<String> downloadingUris;
    /**
     * Time of the latest item status change; hasChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Shared by all instances and created lazily on first registration; a ConcurrentHashMap so
     * lookups from other threads see consistent entries.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Given to each map this service adopts; it turns the map's delete result into a DELETED
     * broadcast or an ERROR broadcast with a message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (uri, path, deleted) -> {
        if (deleted)
            broadcastDeleted(uri, path);
        else
            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
    };
    /**
     * Starts as an empty map of default capacity. switchCache and the MERGE_AND_DELETE load path
     * replace it, and onDestroy sets it to null, which the AudioCache methods check for.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
    /**
     * Optional extra listener, called after the STATUS_CHANGE broadcast when it is set.
     */
    private StatusListener statusListener;
    /**
     * Attached to the current map so every state change stamps lastChangeTime, which makes
     * hasChanges true. It then sends a local STATUS_CHANGE broadcast with the state's enum name
     * and the URI.
     */
    private StatusListener statusChangeListener = (uri, status) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.alsalin.dma.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alsalin.dma.extra.STATUS", status.name());
        intent.putExtra("com.alsalin.dma.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);

        if (statusListener != null)
            statusListener.onStatusChange(uri, status);
    };

    //-----------------------------------------------------------------------//
    // Constructors
    //-----------------------------------------------------------------------//

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    public AudioCacheService() {
        super();
    }


    //-----------------------------------------------------------------------//
    // Public methods
    //-----------------------------------------------------------------------//

    public static void registerCacheMap(@Nullable String cacheName, @Nullable AudioCacheMap cacheMap) {
        // An empty or null name is ignored. A null map removes the entry, so registerCacheMap("a",
        // null) unregisters "a".
        if (cacheName == null || cacheName.length() <= 0)
            return;

        // The registry is created on first use, so getCacheMap must handle it still being null.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cacheMap != null)
            cacheMaps.put(cacheName, cacheMap);
        else
            cacheMaps.remove(cacheName);
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap getCacheMap(@Nullable String cacheName) {
        return (cacheName != null && cacheName.length() > 0 && cacheMaps != null) ?
                cacheMaps.get(cacheName) :
                null;
    }



    //-----------------------------------------------------------------------//
    // Private methods
    //-----------------------------------------------------------------------//

    private static void markNotFound(@Nullable Context context, @Nullable String filename) {
        // Records a "notfound_" + filename flag set to true in the private preferences file
        // "AudioCacheService". apply() writes it in the background, and an empty filename writes
        // nothing.
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null)
            return;

        SharedPreferences.Editor editor = sp.edit();
        if (editor == null)
            return;

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver for the named file unless a save for that same file is already
     * pending. The map is registered under the filename first, so getCacheMap(filename) returns it
     * while the save runs. The start time is kept so a successful reply can mark the map saved as
     * of that moment.
     */
    private void startSaver(@Nullable String filename, @Nullable AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null)
            return;

        // Only a matching name is a duplicate. A request for a different file replaces
        // pendingSaveFilename, after which AudioCacheSaverReceiver ignores replies for the earlier
        // file.
        if (filename.equals(pendingSaveFilename))
            return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        saverIntent.putExtra("com.alsalin.dma.extra.FILENAME", filename);
        pendingSaveFilename = filename;
        pendingSaveTime = System.currentTimeMillis();
        // ContextCompat calls startForegroundService on API 26 and above and startService below.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Saves the current map under currentCacheName only when a status change is newer than the
     * last save. With an empty currentCacheName, startSaver returns without doing anything.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentCacheName, cacheMap);
        }
    }

    /**
     * Strictly greater, so a change made in the same millisecond as the saved start time counts as
     * saved. For example, a change at 1000 followed by a save started at 900 that completes still
     * leaves 1000 > 900, so the map counts as changed.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and above. The notification
     * is ongoing and alerts only once, so repeated progress posts stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Creating Notification Builder with required values
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))  // Setting the title of the notification
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")                                      // Setting the ticker text
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts one active download per call. Calling startForeground again with the same id replaces
     * the notification already shown.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A set, so adding a URI that is already tracked changes nothing.
     */
    private void addDownloading(@NonNull String uri) {
        if (downloadingUris == null)
            downloadingUris = new ArraySet<>();
        downloadingUris.add(uri);
    }

    /**
     * Null-safe in both the URI and the lazily created set.
     */
    final boolean isDownloading(@Nullable String uri) {
        return (downloadingUris != null && uri != null && downloadingUris.contains(uri));
    }


    //-----------------------------------------------------------------------//
    // Broadcast methods
    //-----------------------------------------------------------------------//

    final void broadcastLoaded(@NonNull String filename) {
        // Each broadcast here is sent through LocalBroadcastManager, so only receivers in this
        // process see it. Each one carries CATEGORY_DEFAULT so filters that add that category
        // match it.
        Intent intent = new Intent();
        intent.setAction("com.alsalin.dma.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alsalin.dma.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(@NonNull String uri, @NonNull String path) {
        Intent intent = new Intent();
        intent.setAction("com.alsalin.dma.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alsalin.dma.extra.FROM_URI", uri);
        intent.putExtra("com.alsalin.dma.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(@NonNull String uri, @NonNull String path) {
        Intent intent = new Intent();
        intent.setAction("com.alsalin.dma.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alsalin.dma.extra.FROM_URI", uri);
        intent.putExtra("com.alsalin.dma.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(@NonNull String uri, @NonNull String path) {
        Intent intent = new Intent();
        intent.setAction("com.alsalin.dma.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alsalin.dma.extra.FROM_URI", uri);
        intent.putExtra("com.alsalin.dma.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Generic error with an empty FILE extra and no ERROR_MESSAGE, used when no message is
        // available.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.alsalin.dma.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.alsalin.dma.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorFor(@NonNull String file, @NonNull String error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.alsalin.dma.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.alsalin.dma.extra.ERROR_MESSAGE", error);
        errorIntent.putExtra("com.alsalin.dma.extra.FILE", file);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastCancelled(@Nullable String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.alsalin.dma.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename may be null; it is put into the extra as is.
        cancelledIntent.putExtra("com.alsalin.dma.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }


    //-----------------------------------------------------------------------//
    // AudioCache interface
    //-----------------------------------------------------------------------//

    @Override
    public final void setItemPinned(@Nullable String uri, boolean pinned) {
        // Like the other AudioCache methods below, this is a no-op or returns a neutral value once
        // onDestroy has set cacheMap to null.
        if (cacheMap != null)
            cacheMap.setPinned(uri, pinned);
    }

    @Override
    public final void setItemProgress(@Nullable String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    @Override
    public final void setItemProgressState(@Nullable String uri, int progress, @NonNull CacheItem.State state) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress, state);
    }

    @Override
    public final void setItemState(@Nullable String uri, @NonNull CacheItem.State state) {
        if (cacheMap != null)
            cacheMap.setState(uri, state);
    }

    @Override
    public final CacheItem getItem(@Nullable String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        // An empty CacheItem rather than null, so callers can read it without a null check.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(@Nullable String uri) {
        if (cacheMap != null)
            return cacheMap.hasItem(uri);
        return false;
    }

    @Override
    public final boolean isCached(@Nullable String uri) {
        if (cacheMap != null)
            return cacheMap.isCached(uri);
        return false;
    }

    @Override
    public final String getItemPath(@Nullable String uri) {
        if (cacheMap != null)
            return cacheMap.getPath(uri);
        return "";
    }

    @Override
    public final String getItemName(@Nullable String uri) {
        if (cacheMap != null)
            return cacheMap.getName(uri);
        return "";
    }

    @Override
    public final boolean downloadDefault(@NonNull String uri) {
        // No overwrite, no autoplay and no PendingIntent.
        return download(uri, false, false, null);
    }

    @Override
    public final boolean download(@NonNull final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already tracked returns true at once. This keeps activeDownloads at one
        // increment per URI, because a second call would otherwise raise another notification
        // count and start a second download.
        if (isDownloading(uri))
            return true;

        // Returns false when there is no map, the URI is empty or there is no network; it returns
        // true when the download was started or the file is already present.
        if (cacheMap == null)
            return false;

        if (uri == null || uri.length() <= 0)
            return false;

        // A cache hit needs both a cached entry and an existing file. If the file is gone, the
        // item falls through to a fresh download with a newly created path.
        if (!overwrite && cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);
            final File f = new File(path);
            if (f.exists()) {
                cacheMap.setState(uri, CacheItem.State.READY);
                // The item is set READY and ALREADY_IN_CACHE is broadcast instead of downloading
                // again.
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }

        // Without a connection the call returns false and leaves the item's state unchanged.
        if (!NetworkUtils.isConnected())
            return false;

        // State is set to QUEUED before anything else; the STATUS_CHANGE this causes also stamps
        // lastChangeTime.
        cacheMap.setState(uri, CacheItem.State.QUEUED);
        final File cacheDir = new File(cacheMap.getDirectory());
        // The result of mkdirs is ignored; it also returns false when the directory already
        // exists.
        cacheDir.mkdirs();
        // A new path is created and stored in the map, and the value read back from the map at the
        // next step is what goes into TO_PATH.
        final String path = cacheMap.createPath(uri);
        cacheMap.setPath(uri, path);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.alsalin.dma.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.alsalin.dma.extra.TO_PATH", cacheMap.getPath(uri));
        downloadIntent.putExtra("com.alsalin.dma.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.alsalin.dma.extra.AUTOPLAY", autoplay);
        // Tags the request with the cache that is current now, so replies can still be matched to
        // the right map after a switch.
        downloadIntent.putExtra("com.alsalin.dma.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        downloadIntent.putExtra("com.alsalin.dma.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloadIntent.putExtra("com.alsalin.dma.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.alsalin.dma.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.alsalin.dma.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        // Counts the download and shows the notification before the download service starts, so
        // foreground mode is already active when progress broadcasts arrive.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(downloadIntent);

        // Track downloading URIs
        addDownloading(uri);

        return true;
    }

    @Override
    public final boolean deleteItem(@Nullable String uri) {
        if (cacheMap == null)
            return false;

        if (uri == null || uri.length() <= 0)
            return false;

        if (!NetworkUtils.isConnected())
            return false;

        if (!cacheMap.isCached(uri))
            return false;

        final String path = cacheMap.getPath(uri);
        if (path != null && path.length() > 0) {
            final File f = new File(path);
            if (f.exists()) {
                // The file is deleted in the background. Only on success is the item unpinned and
                // set READY and DELETED broadcast; on failure an error naming the path is sent.
                AsyncFileDeleter deleter = new AsyncFileDeleter((deleted) -> {
                    if (deleted) {
                        cacheMap.setPinned(uri, false);
                        cacheMap.setState(uri, CacheItem.State.READY);
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                    }
                });
                deleter.execute(path);
            } else {
                // When the file is already missing, the item is reset right away and no DELETED
                // broadcast is sent.
                cacheMap.setPinned(uri, false);
                cacheMap.setState(uri, CacheItem.State.READY);
            }
        }

        return true;
    }

    // Asynchronous
    final void saveCache(String filename) {
        // Returns before the save completes; the outcome arrives later at AudioCacheSaverReceiver.
        startSaver(filename, cacheMap);
    }

    // Asynchronous
    final void startLoad(@Nullable String filename) {
        // Drops empty names and a repeat of the load that is already pending. The loader's reply
        // is handled by AudioCacheLoaderReceiver, and a queued load for the same file is cleared
        // because it is now running.
        if (filename == null || filename.length() <= 0)
            return;

        if (filename.equals(pendingLoadFilename))
            return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.alsalin.dma.extra.FILENAME", filename);
        pendingLoadFilename = filename;
        startService(loaderIntent);

        if (filename.equals(queuedLoadFilename))
            queuedLoadFilename = "";
    }

    final void switchCache(String filename, boolean merge) {
        // If no map is registered under the name, a new empty map becomes current, is registered
        // and is loaded from the file. The previous map is replaced without merging in this
        // branch.
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            newCacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            cacheMap = newCacheMap;
            newCacheMap.statusListener = statusChangeListener;
            AudioCacheService.registerCacheMap(filename, newCacheMap);
            startLoad(filename);
        } else {
            // A registered map is adopted by pointing its listeners at this service. With merge
            // set, the old current map's contents are merged into it, which is skipped when they
            // are the same object.
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusChangeListener;
            if (merge && cacheMap != null && newCacheMap != cacheMap)
                newCacheMap.merge(cacheMap);
            cacheMap = newCacheMap;
        }

        // Set in both branches, so later downloads and saves use the new name.
        currentCacheName = filename;
    }

    @Override
    public final String getCacheDirectory() {
        // Empty string once the map has been cleared.
        if (cacheMap != null)
            return cacheMap.getDirectory();

        return "";
    }


    //-----------------------------------------------------------------------//
    // Inner classes
    //-----------------------------------------------------------------------//

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each action is tested with its own if rather than else-if; only one matches any intent.
         * A reply is handled when it is tagged with the current cache name, or when the current
         * map already holds its URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.alsalin.dma.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentCacheName));

            if ("com.alsalin.dma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.alsalin.dma.extra.FROM_URI");
                // Both a non-empty URI and a match with the current map are needed before state is
                // changed.
                if ((uri != null && uri.length() > 0) && (isCurrent || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    final String path = intent.getStringExtra("com.alsalin.dma.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.DOWNLOADING);

                    // Track downloading URIs
                    addDownloading(uri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.alsalin.dma.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.alsalin.dma.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.alsalin.dma.extra.TO_PATH", path);
                    // Relayed as the AudioCache DOWNLOADING broadcast with the same URI and path.
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.alsalin.dma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.alsalin.dma.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;

                if (isCurrent || AudioCacheService.this.cacheMap.hasItem(uri)) {
                    final String path = intent.getStringExtra("com.alsalin.dma.extra.TO_PATH");
                    // A finished download is pinned and marked DOWNLOADED.
                    AudioCacheService.this.cacheMap.setPinned(uri, true);
                    AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.DOWNLOADED);

                    // The autoplay PendingIntent is fired only when both the flag and the intent
                    // are present. If its creator has cancelled it, the error is ignored.
                    if (intent.getBooleanExtra("com.alsalin.dma.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.alsalin.dma.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }

                    // Decided before the URI leaves the set, because isDownloading reads that set.
                    // A reply for another cache whose URI was never tracked here does not lower
                    // the counter.
                    final boolean decrementActiveDownloads = (isCurrent || isDownloading(uri));

                    // Untrack downloading URIs
                    if (AudioCacheService.this.downloadingUris != null) {
                        AudioCacheService.this.downloadingUris.remove(uri);
                        if (AudioCacheService.this.downloadingUris.isEmpty()) {
                            AudioCacheService.this.downloadingUris = null;
                        }
                    }

                    // DOWNLOADED is broadcast after tracking is updated, so a listener that calls
                    // isDownloading sees false.
                    broadcastDownloaded(uri, path);

                    if (decrementActiveDownloads) {
                        AudioCacheService.this.activeDownloads--;

                        // The clamp to zero also absorbs extra decrements. The last download to
                        // end triggers a save of pending changes, and stopForeground(true) removes
                        // the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A reply for another cache file goes to AudioCacheUpdater with SET_DOWNLOADED.
                // All original extras are copied, and the cache filename, KEY (the URI) and PATH
                // are added so that file's saved map can be updated. This runs even if the block
                // above already updated the current map.
                if (!isCurrent) {
                    final String path = intent.getStringExtra("com.alsalin.dma.extra.TO_PATH");
                    // Any missing filename, URI or path ends handling with nothing forwarded.
                    if (audioCacheFilename == null || audioCacheFilename.isEmpty() || uri == null || uri.isEmpty() || path == null || path.isEmpty())
                        return;

                    Intent updaterIntent = new Intent("com.alsalin.dma.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra("com.alsalin.dma.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    updaterIntent.putExtra("com.alsalin.dma.extra.KEY", uri);
                    updaterIntent.putExtra("com.alsalin.dma.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }

            if ("com.alsalin.dma.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.alsalin.dma.extra.FROM_URI");
                if ((uri != null && uri.length() > 0) && (isCurrent || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    // Both counts default to zero. setProgress(0, 0, false) shows no progress bar,
                    // so an unknown size hides it.
                    long progress = intent.getLongExtra("com.alsalin.dma.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.alsalin.dma.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.alsalin.dma.extra.TO_PATH");

                    // Keeps only the last path segment for display, for example
                    // "/files/audio/track.mp3" becomes "track.mp3". A backslash is tried only when
                    // there is no forward slash.
                    if (filename != null) {
                        int slash = filename.lastIndexOf('/');
                        if (slash < 0)
                            slash = filename.lastIndexOf('\\');
                        if (slash >= 0)
                            filename = filename.substring(slash + 1);
                    } else {
                        filename = "";
                    }

                    // setProgress takes int, so the long byte counts are cast before use.
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress(
                            (int) size, (int) progress, false).build();

                    // Posting under the startForeground id updates the foreground notification in
                    // place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.alsalin.dma.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.alsalin.dma.extra.FROM_URI");
                if ((uri != null && uri.length() > 0) && (isCurrent || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    // The state becomes CANCELLED for any matching reply. Only a reply for the
                    // current cache or a tracked URI goes on to change the counter.
                    AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.CANCELLED);

                    if (!isCurrent && !isDownloading(uri)) {
                        return;
                    }

                    // Untrack downloading URIs
                    if (AudioCacheService.this.downloadingUris != null) {
                        AudioCacheService.this.downloadingUris.remove(uri);
                        if (AudioCacheService.this.downloadingUris.isEmpty()) {
                            AudioCacheService.this.downloadingUris = null;
                        }
                    }

                    // Same wind-down as a finished download: the counter is clamped at zero, and
                    // the last one saves changes and leaves foreground mode.
                    AudioCacheService.this.activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.alsalin.dma.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.alsalin.dma.extra.FROM_URI");
                if ((uri != null && uri.length() > 0) && (isCurrent || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    // The item is marked ERROR and an error is broadcast for every matching reply.
                    // The sender's message is used when non-empty, otherwise a generic error.
                    AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.ERROR);

                    final String errorMessage = intent.getStringExtra("com.alsalin.dma.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(uri, errorMessage);
                    } else {
                        broadcastError();
                    }

                    // As with cancellation, only the current cache or a tracked URI affects the
                    // counter.
                    if (!isCurrent && !isDownloading(uri)) {
                        return;
                    }

                    // Untrack downloading URIs
                    if (AudioCacheService.this.downloadingUris != null) {
                        AudioCacheService.this.downloadingUris.remove(uri);
                        if (AudioCacheService.this.downloadingUris.isEmpty()) {
                            AudioCacheService.this.downloadingUris = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    } // FileDownloaderReceiver

    /**
     * Acts only on replies for the file in pendingSaveFilename. Each of the three outcomes clears
     * that name and then starts any queued load, so a load waits until the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.alsalin.dma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.alsalin.dma.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveFilename))
                    return;

                // Marks the cache clean as of the save's start; a status change made while it ran
                // keeps hasChanges() true.
                lastSaveTime = pendingSaveTime;

                // SAVED is relayed to local listeners with the same filename.
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.alsalin.dma.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.alsalin.dma.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);

                pendingSaveFilename = "";

                if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                    startLoad(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            }

            if ("com.alsalin.dma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.alsalin.dma.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveFilename))
                    return;

                // A cancelled save leaves lastSaveTime alone, so hasChanges stays true and the
                // next saveIfChanged tries again.
                broadcastCancelled(filename);

                pendingSaveFilename = "";

                if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                    startLoad(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            }

            if ("com.alsalin.dma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.alsalin.dma.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveFilename))
                    return;

                // A failed save also keeps hasChanges true; listeners get the generic error
                // without a filename.
                broadcastError();

                pendingSaveFilename = "";

                if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                    startLoad(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            }
        }
    } // AudioCacheSaverReceiver


    /**
     * Handles replies from AudioCacheLoader. A normal load of the current file swaps its map in.
     * With MERGE_AND_DELETE, another file's map absorbs the current one, its file is removed and
     * it is unregistered.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.alsalin.dma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.alsalin.dma.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // For a merge, the named file must differ from the current cache and its map
                    // must already be registered; otherwise nothing happens and no LOADED is sent.
                    if (intent.getBooleanExtra("com.alsalin.dma.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;
                        if (!filename.equals(currentCacheName)) {
                            // Already cached, we just want to merge it with the current cache map
                            AudioCacheMap otherAudioCacheMap = AudioCacheService.getCacheMap(filename);
                            if (otherAudioCacheMap != null) {
                                // The other map takes over this service's listeners, receives the
                                // current map's items, becomes current and is registered under the
                                // current name, so the current name now points to the merged map.
                                otherAudioCacheMap.deleteListener = deleteListener;
                                otherAudioCacheMap.statusListener = statusChangeListener;
                                if (otherAudioCacheMap != cacheMap && cacheMap != null)
                                    otherAudioCacheMap.merge(cacheMap);
                                cacheMap = otherAudioCacheMap;
                                AudioCacheService.registerCacheMap(currentCacheName, cacheMap);

                                // The merged file is looked up in the app's private files
                                // directory and deleted in the background if it exists. The delete
                                // result is not used.
                                final File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // Asynchronously delete the file
                                    AsyncFileDeleter deleter = new AsyncFileDeleter((result) -> {
                                        // Not required
                                    });
                                    deleter.execute(path);
                                }

                                // The source file is flagged as not found and removed from the
                                // registry, so a later getCacheMap of that name returns null.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);

                                loaded = true;
                            }
                        }

                        if (loaded) {
                            // Stamping the change time makes hasChanges true, so the merged map is
                            // written by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }

                        return;
                    }

                    // A load that finished for a file that is no longer current is dropped. The
                    // pending name is cleared only when the reply matches it.
                    if (!filename.equals(currentCacheName)) {
                        if (filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";
                        return;
                    }

                    // Switch to the loaded map, merging the current one into it
                    switchCache(filename, true);
                    if (filename.equals(queuedLoadFilename))
                        queuedLoadFilename = "";

                    // The merged result counts as a change, so it will be saved back.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    // Cleared last, after LOADED has been broadcast.
                    pendingLoadFilename = "";
                }
            }

            if ("com.alsalin.dma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.alsalin.dma.extra.FILENAME");
                // Only a reply for the pending load is relayed as CANCELLED.
                if (filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastCancelled(filename);
                    pendingLoadFilename = "";
                }
            }

            if ("com.alsalin.dma.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.alsalin.dma.extra.FILENAME");
                // A missing file during a merge is only recorded as not found; no error reaches
                // listeners.
                if (intent.getBooleanExtra("com.alsalin.dma.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // For a normal load, a missing file is reported as a generic error and the pending
                // load is cleared.
                if (filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
            }

            if ("com.alsalin.dma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.alsalin.dma.extra.FILENAME");
                // Errors during a merge are ignored without any broadcast.
                if (intent.getBooleanExtra("com.alsalin.dma.extra.MERGE_AND_DELETE", false))
                    return;

                if (filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
            }
        }
    } // AudioCacheLoaderReceiver

    /**
     * Finishes downloads that FileDownloaderReceiver forwarded to AudioCacheUpdater. Unlike the
     * other receivers, it tests the actions as an else-if chain, and only URIs tracked here affect
     * the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.alsalin.dma.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String audioCacheFilename = intent.getStringExtra("com.alsalin.dma.extra.KEY");
                // An empty KEY ends handling.
                if (audioCacheFilename == null || audioCacheFilename.length() <= 0)
                    return;

                final String itemUri = intent.getStringExtra("com.alsalin.dma.extra.KEY");
                final String itemPath = intent.getStringExtra("com.alsalin.dma.extra.PATH");

                // The autoplay PendingIntent arrives here because the forwarded intent carried all
                // the original extras.
                if (intent.getBooleanExtra("com.alsalin.dma.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.alsalin.dma.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignored
                        }
                    }
                }

                // Checked before the URI is removed from the set, as in FileDownloaderReceiver.
                final boolean decrementActiveDownloads = (isDownloading(itemUri));

                // Untrack downloading URIs
                if (downloadingUris != null) {
                    downloadingUris.remove(itemUri);
                    if (downloadingUris.isEmpty()) {
                        downloadingUris = null;
                    }
                }

                broadcastDownloaded(itemUri, itemPath);

                // Tracked downloads wind down the same way: clamp at zero, save changes, stop
                // foreground.
                if (decrementActiveDownloads) {
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.alsalin.dma.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.alsalin.dma.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A cancellation for an untracked URI is ignored; nothing is broadcast.
                    if (!isDownloading(uri)) {
                        return;
                    }

                    // Untrack downloading URIs
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.alsalin.dma.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.alsalin.dma.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // An update error for an untracked URI is ignored, and no error is broadcast
                    // for it.
                    if (!isDownloading(uri)) {
                        return;
                    }

                    // Untrack downloading URIs
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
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
    } // AudioCacheUpdaterReceiver


    //-----------------------------------------------------------------------//
    // System methods
    //-----------------------------------------------------------------------//

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new ServiceBinder wrapping this service on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and above, the low-importance "audio_cache" channel must exist before any
        // notification is posted to it. It is hidden on the lock screen and has no badge, lights
        // or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so the status listener
        // below is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        cacheMap.statusListener = statusChangeListener;

        // Each receiver is registered only once, guarded by its null check. onDestroy unregisters
        // it and nulls it, which lets a later onCreate register it again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alsalin.dma.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alsalin.dma.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alsalin.dma.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alsalin.dma.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alsalin.dma.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alsalin.dma.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alsalin.dma.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alsalin.dma.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(saverReceiver, filter);
            // The pending save and load names are reset with their receivers, so stale names
            // cannot filter out new replies.
            pendingSaveFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alsalin.dma.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alsalin.dma.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.alsalin.dma.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alsalin.dma.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(loaderReceiver, filter);
            pendingLoadFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alsalin.dma.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.alsalin.dma.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.alsalin.dma.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    } // onCreate()

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. Each path returns START_NOT_STICKY, so the system does not
        // restart the service with a null intent after killing it.
        final String action = intent.getAction();

        // START does nothing beyond making sure the service is running.
        if (action.equals("com.alsalin.dma.AudioCache.action.START")) {
        }
        else if (action.equals("com.alsalin.dma.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.alsalin.dma.extra.FILENAME");
            // A missing filename falls back to the current cache name; if both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                filename = currentCacheName;

            // With ONLY_IF_CHANGED set and no change since the last save, nothing is started.
            if (intent.getBooleanExtra("com.alsalin.dma.extra.ONLY_IF_CHANGED", false) && !hasChanges()) {
                return Service.START_NOT_STICKY;
            }

            saveCache(filename);
        }
        else if (action.equals("com.alsalin.dma.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.alsalin.dma.extra.FILENAME");
            // Same fallback to the current cache name as for saving.
            if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                filename = currentCacheName;

            startLoad(filename);
        }
        else if (action.equals("com.alsalin.dma.AudioCache.action.SET_ITEM")) {
            final String uri = intent.getStringExtra("com.alsalin.dma.extra.FROM_URI");
            final String status = intent.getStringExtra("com.alsalin.dma.extra.STATUS");
            // valueOf throws IllegalArgumentException for a name that is not a CacheItem.State
            // constant.
            if (status != null)
                setItemState(uri, CacheItem.State.valueOf(status));
        }
        else if (action.equals("com.alsalin.dma.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.alsalin.dma.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.alsalin.dma.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.alsalin.dma.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.alsalin.dma.extra.AUTOPLAY_INTENT");

            // The extras map directly onto download()'s parameters; the boolean result is not used
            // here.
            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.alsalin.dma.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.alsalin.dma.extra.FROM_URI");

            deleteItem(uri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply can change state while the service shuts
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves before the map is detached, because saveIfChanged needs cacheMap and
        // currentCacheName.
        saveIfChanged();

        // The map may still be held in the static registry, so its listeners are cleared to stop
        // it calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
