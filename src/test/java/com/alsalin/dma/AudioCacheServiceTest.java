/*
 * Checks AudioCacheService's item map, its intent actions and its AudioCacheMap store. Tests call
 * the service directly, bind to it, or send action intents and then start the AudioCacheSaver or
 * AudioCacheLoader it asks for. They read the results from broadcasts and from cache files written
 * to app storage. One test drives AudioCacheMap alone to show how its capacity evicts items.
 */
package com.alsalin.dma;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioCacheServiceTest extends ServiceTestBase {

    /**
     * Builds an intent for a short action name under the AudioCache action prefix.
     */
    private Intent action(String action) {
        return new Intent("com.alsalin.dma.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** A cache file holding one downloaded item. */
    private void writeCacheFile(String filename, String uri) throws Exception {
        // Capacity 8 with no listener, so this single item is never evicted.
        final AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath(uri, "/music/" + uri);
        map.setPinned(uri, true);
        map.setState(uri, CacheItem.State.DOWNLOADED);
        map.write(app, filename);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientSetsAndReadsItemsAndEachStateChangeIsBroadcast() throws Exception {
        final ServiceController<AudioCacheService> controller = startCache("START");
        // onBind returns a ServiceBinder, and the cast lets the client read the service back as an
        // AudioCache.
        final AudioCache cache = ((ServiceBinder<AudioCache>) controller.get().onBind(action("START"))).getService();
        cache.setItemPinned("u", true);
        cache.setItemProgressState("u", 40, CacheItem.State.DOWNLOADING);
        // Runs work posted to the main looper so the status broadcast has gone out before it is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(cache.hasItem("u"));
        assertEquals(40, cache.getItem("u").progress);
        assertEquals("u", broadcast("STATUS_CHANGE").getStringExtra("com.alsalin.dma.extra.FILE"));
        assertEquals("DOWNLOADING", broadcast("STATUS_CHANGE").getStringExtra("com.alsalin.dma.extra.STATUS"));

        // SET_ITEM takes the state by its name in the STATUS extra.
        command(controller, action("SET_ITEM").putExtra("com.alsalin.dma.extra.FROM_URI", "u")
                .putExtra("com.alsalin.dma.extra.STATUS", "CANCELLED"));
        assertEquals(CacheItem.State.CANCELLED, cache.getItem("u").state);
        // Two STATUS_CHANGE broadcasts have been sent by now.
        assertEquals(2, count("STATUS_CHANGE"));
        // The cache directory lies under app-private files storage.
        assertTrue(cache.getCacheDirectory().startsWith(app.getFilesDir().getPath()));
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedUnpinnedItemIsDropped() throws Exception {
        final List<String> told = new ArrayList<>();
        // Capacity 3; the listener records each dropped URI with whether its file was deleted.
        final AudioCacheMap map = new AudioCacheMap(3, (uri, path, deleted) -> told.add(uri + " " + deleted));
        final File a = new File(app.getFilesDir(), "a"), b = new File(app.getFilesDir(), "b");
        assertTrue(a.createNewFile() && b.createNewFile());
        map.setPinned("p", true);
        map.setPath("a", a.getPath());
        map.setPath("b", b.getPath());
        // Reading a marks it used, so the order by last use becomes p, b, a.
        map.getItem("a");
        // A fourth item exceeds the capacity of 3. p is pinned and a was just used, so b, the
        // least recently used unpinned item, is dropped and its file deleted, which the listener
        // records as "b true".
        map.setState("q", CacheItem.State.QUEUED);
        assertFalse(map.hasItem("b"));
        assertFalse(b.exists());
        assertEquals("[b true]", told.toString());
        assertTrue(map.hasItem("p") && map.hasItem("a") && map.hasItem("q"));
    }

    @Test
    public void saveCacheWritesTheMapUnlessUnchanged() throws Exception {
        final ServiceController<AudioCacheService> controller = startCache("START");
        controller.get().setItemState("one", CacheItem.State.QUEUED);
        controller.get().setItemState("two", CacheItem.State.READY);
        command(controller, action("SAVE_CACHE").putExtra("com.alsalin.dma.extra.FILENAME", "saved"));
        // The save happens only when the saver started in response is run.
        start(next(AudioCacheSaver.class));
        assertEquals("saved", broadcast("SAVED").getStringExtra("com.alsalin.dma.extra.FILENAME"));
        final AudioCacheMap saved = AudioCacheMap.read(app, "saved", 8);
        assertTrue(saved.hasItem("one") && saved.hasItem("two"));

        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no saver.
        command(controller, action("SAVE_CACHE").putExtra("com.alsalin.dma.extra.FILENAME", "saved")
                .putExtra("com.alsalin.dma.extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());

        // A change made while a save runs is still unsaved when that save ends.
        command(controller, action("SAVE_CACHE").putExtra("com.alsalin.dma.extra.FILENAME", "saved"));
        // The pause puts the change at a later clock reading than this save's request.
        Thread.sleep(2);
        controller.get().setItemState("three", CacheItem.State.QUEUED);
        start(next(AudioCacheSaver.class));
        command(controller, action("SAVE_CACHE").putExtra("com.alsalin.dma.extra.FILENAME", "saved")
                .putExtra("com.alsalin.dma.extra.ONLY_IF_CHANGED", true));
        // Since three came after that save began, this ONLY_IF_CHANGED request must still start a
        // saver.
        next(AudioCacheSaver.class);
    }

    @Test
    public void aLoadedCacheFileBecomesCurrentMergedWithWhatWasHeld() throws Exception {
        writeCacheFile("library", "song");
        final ServiceController<AudioCacheService> controller = startCache("START");
        final AudioCacheService service = controller.get();
        // Switching to library queues a loader; an item set before that loader runs must survive
        // the load.
        service.switchCache("library", false);
        service.setItemState("queued", CacheItem.State.QUEUED);
        start(next(AudioCacheLoader.class));
        assertEquals("library", broadcast("LOADED").getStringExtra("com.alsalin.dma.extra.FILENAME"));
        assertTrue(service.isCached("song"));
        // The path written into the file is kept.
        assertEquals("/music/song", service.getItemPath("song"));
        assertTrue(service.hasItem("queued"));

        // LOAD_CACHE without a filename loads the current cache again, library here, without
        // losing items.
        command(controller, action("LOAD_CACHE"));
        start(next(AudioCacheLoader.class));
        assertEquals(2, count("LOADED"));
        assertTrue(service.isCached("song") && service.hasItem("queued"));

        // A cache that has no file ends its load with an ERROR broadcast.
        service.switchCache("missing", false);
        start(next(AudioCacheLoader.class));
        assertNotNull(broadcast("ERROR"));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
        writeCacheFile("old", "song");
        final AudioCacheService service = startCache("START").get();
        service.setItemState("current", CacheItem.State.READY);
        // Starting the loader directly with MERGE_AND_DELETE folds the old file into the current
        // cache.
        start(new Intent(app, AudioCacheLoader.class).putExtra("com.alsalin.dma.extra.FILENAME", "old")
                .putExtra("com.alsalin.dma.extra.MERGE_AND_DELETE", true));
        assertNotNull(broadcast("LOADED"));
        assertTrue(service.isCached("song") && service.hasItem("current"));
        // The old file is removed asynchronously; afterwards its name is marked not found in
        // preferences and no map is kept for it.
        await(() -> !app.getFileStreamPath("old").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
        assertNull(AudioCacheService.getCacheMap("old"));
    }
}
