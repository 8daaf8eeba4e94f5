/*
 * Runs AudioCacheService downloads against a local HTTP server and checks the files, item states,
 * notifications and broadcasts that follow. Each test sends service intents, then starts one at a
 * time the FileDownloader or AudioCacheUpdater intents the service has sent, so the order of work
 * is under the test's control. The server answers every path with that path's own bytes, which
 * lets a test compare a cached file with its URI.
 */
package com.alsalin.dma;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioCacheDownloadTest extends ServiceTestBase {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server is
        // up.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = path.getBytes("UTF-8");
            // Only paths ending in .mp3 are labelled audio/mpeg; the rest claim to be HTML, which
            // the error test relies on.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // Paths starting with /missing get a 404, still with the path as the body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Builds a DOWNLOAD request for the given URI, addressed to AudioCacheService.
     */
    private Intent download(String uri) {
        return new Intent("com.alsalin.dma.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("com.alsalin.dma.extra.FROM_URI", uri);
    }

    @Test
    public void downloadsFetchIntoTheCacheThenAnswerAlreadyInCache() throws Exception {
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The first download asks for autoplay and carries the PendingIntent to fire when it is
        // done.
        final ServiceController<AudioCacheService> controller = start(download(base + "/a.mp3")
                .putExtra("com.alsalin.dma.extra.AUTOPLAY", true)
                .putExtra("com.alsalin.dma.extra.AUTOPLAY_INTENT", autoplay));
        final AudioCacheService service = command(controller, download(base + "/b.mp3"));
        // Runs one downloader; after it the progress notification names a.mp3.
        start(next(FileDownloader.class));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final android.os.Bundle progress = shadowOf(notifications).getNotification(R.id.audio_download_notification).extras;
        assertTrue(progress.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("a.mp3"));
        // 6 is the byte length of the body "/a.mp3".
        assertEquals(6, progress.getInt(Notification.EXTRA_PROGRESS));
        // Runs the second downloader, for b.mp3.
        start(next(FileDownloader.class));

        for (String name : new String[]{"/a.mp3", "/b.mp3"}) {
            final String uri = base + name;
            // Each file sits directly in the cache directory and holds exactly its own path's
            // bytes, so neither download wrote into the other's file.
            final File file = new File(service.getItemPath(uri));
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertArrayEquals(name.getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
            // An explicit download leaves its item pinned.
            assertTrue(service.getItem(uri).pinned);
            assertEquals(CacheItem.State.DOWNLOADED, service.getItem(uri).state);
        }
        // One DOWNLOADING and one DOWNLOADED broadcast per file.
        assertEquals(2, count("DOWNLOADING"));
        assertEquals(2, count("DOWNLOADED"));
        // The autoplay PendingIntent was broadcast, and the service has left the foreground.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asking again for a cached URI answers ALREADY_IN_CACHE without starting a downloader or
        // going foreground.
        command(controller, download(base + "/a.mp3"));
        assertEquals(base + "/a.mp3", broadcast("ALREADY_IN_CACHE").getStringExtra("com.alsalin.dma.extra.FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void anHtmlAnswerOrAnHttpFailureEndsInError() throws Exception {
        // /page is served as text/html and /missing.mp3 as a 404; both must end in ERROR and leave
        // nothing cached.
        final ServiceController<AudioCacheService> controller = start(download(base + "/page"));
        start(next(FileDownloader.class));
        command(controller, download(base + "/missing.mp3"));
        start(next(FileDownloader.class));
        assertEquals(2, count("ERROR"));
        for (String uri : new String[]{base + "/page", base + "/missing.mp3"}) {
            assertEquals(CacheItem.State.ERROR, controller.get().getItem(uri).state);
            assertFalse(controller.get().isCached(uri));
        }
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        final String uri = base + "/a.mp3";
        final ServiceController<AudioCacheService> controller = start(download(uri));
        start(next(FileDownloader.class));
        final AudioCacheService service = controller.get();
        final File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());
        // An empty URI names no item, so there is nothing to delete.
        assertFalse(service.deleteItem(""));

        command(controller, new Intent("com.alsalin.dma.AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra("com.alsalin.dma.extra.FROM_URI", uri));
        // The delete finishes asynchronously, so the test waits for its DELETED broadcast.
        await(() -> broadcast("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).pinned);
        // The item stays known, but unpinned and back to READY.
        assertEquals(CacheItem.State.READY, service.getItem(uri).state);
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        final String uri = base + "/a.mp3";
        // The download starts while cache a is current, and b becomes current before the
        // downloader runs.
        final AudioCacheService service = startCache("START").get();
        service.switchCache("a", false);
        service.downloadDefault(uri);
        final Intent downloader = next(FileDownloader.class);
        service.switchCache("b", false);

        start(downloader);
        // The updater records the finished download; since b is now current, the result must land
        // in cache a's saved file, not the held map.
        start(next(AudioCacheUpdater.class));
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra("com.alsalin.dma.extra.FROM_URI"));
        assertFalse(service.hasItem(uri));
        // 8 is the capacity used when reading the saved map back.
        final AudioCacheMap saved = AudioCacheMap.read(app, "a", 8);
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, saved.getItem(uri).state);
        assertTrue(new File(saved.getPath(uri)).exists());
    }
}
