/*
 * Gives Robolectric tests a base that builds a service from an explicit intent, runs its command
 * and drains its loopers, so results can be checked right after the call. Each test first gets a
 * fresh LocalBroadcastManager and one receiver that appends every matching audio cache or playlist
 * broadcast to the shared list. Tests then read that list through broadcast and count, and take
 * later service starts with next. await is for work posted from other threads, which idle alone
 * does not wait for.
 */
package com.alsalin.dma;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts services the way Android does, from their intents, and records the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    protected Application app;
    /**
     * Filled in arrival order by the receiver; JUnit makes a new instance for each test, so each
     * test starts with it empty.
     */
    protected final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUpBroadcasts() throws Exception {
        // LocalBroadcastManager is a process singleton: drop the one (and receivers) of the last test.
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"})
            filter.addAction("com.alsalin.dma.AudioCache.broadcast." + action);
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED", "ERROR"})
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + action);
        // A filter matches only if it holds every category the intent carries, so this lets
        // broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The last broadcast whose action ends with the name, or null. */
    protected Intent broadcast(String name) {
        // Scans from the end so the latest match wins; ERROR is an action in both families, so it
        // matches either one.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().endsWith("." + name))
                return broadcasts.get(i);
        return null;
    }

    protected int count(String name) {
        int n = 0;
        for (Intent intent : broadcasts)
            n += intent.getAction().endsWith("." + name) ? 1 : 0;
        return n;
    }

    /** Hands the intent to a service that is already running, as a later startService does. */
    protected static <T extends Service> T command(ServiceController<T> controller, Intent intent) throws Exception {
        // Every call uses flags 0 and start id 1; idling afterwards means the intent's work has
        // run before the service is returned.
        controller.withIntent(intent).startCommand(0, 1);
        idle(controller.get());
        return controller.get();
    }

    /** Creates the intent's service, hands it the intent and lets it finish its work. */
    @SuppressWarnings("unchecked")
    protected static <T extends Service> ServiceController<T> start(Intent intent) throws Exception {
        // The class comes from the intent's component, so an intent without one fails here with a
        // NullPointerException.
        final Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // create runs onCreate; onStartCommand runs only in the command call below.
        final ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        command(controller, intent);
        return controller;
    }

    /** Runs what an IntentService has queued on its own thread, then the main looper. */
    protected static void idle(Service service) throws Exception {
        if (service instanceof IntentService) {
            // An IntentService handles intents on the looper kept in this private field, so idling
            // it runs onHandleIntent now; the main looper is idled afterwards for whatever that
            // work posted back.
            final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(service)).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service intent that was started for the class, passing over the others. */
    protected Intent next(Class<? extends Service> type) {
        Intent intent;
        // Each call removes intents from the started-service queue, so the skipped ones are gone
        // for later calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        fail("no " + type.getSimpleName() + " was started");
        return null;
    }

    /** Idles the main looper until the condition holds, for work on other threads (AsyncTask). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries of 10 ms, about five seconds, idling the main looper each time so
        // results posted to it are delivered; the assertion fails if the condition still does not
        // hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected ServiceController<AudioCacheService> startCache(String action) throws Exception {
        return start(new Intent("com.alsalin.dma.AudioCache.action." + action, null, app, AudioCacheService.class));
    }
}
