/*
 * Drives PlaylistManager's load, save, expand and cancel actions and checks the broadcasts, the
 * last playlist kept and the stored status. Every test starts from an empty playlist with id
 * course, so a save has something to write and a later load can be told apart by its id.
 */
package com.alsalin.dma;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static com.alsalin.dma.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PlaylistManagerTest extends ServiceTestBase {

    /**
     * Every action names its file through EXTRA_FILENAME; cancel passes null.
     */
    private Intent intent(String action, String filename) {
        return new Intent(action, null, app, PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Reads the status name carried by the latest broadcast of that kind.
     */
    private String status(String broadcast) {
        return broadcast(broadcast).getStringExtra(EXTRA_STATUS);
    }

    @Before
    public void startWithAnEmptyPlaylist() {
        setLastPlaylist(new Playlist.PlaylistExpander("course", "Course").build());
    }

    @Test
    public void loadGivesTheSavedPlaylistOrSaysWhyNot() throws Exception {
        start(intent(ACTION_SAVE, "list.json"));
        // Clearing the playlist shows that the load, not a leftover, supplies it.
        setLastPlaylist(null);
        start(intent(ACTION_LOAD, "list.json"));
        assertEquals("course", broadcast("PLAYLIST_LOADED").getStringExtra("com.alsalin.dma.PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals("course", getLastPlaylist().id);
        // A loaded playlist is also handed to AudioService as the current one.
        assertSame(getLastPlaylist(), AudioService.currentPlaylist);
        assertEquals(PlaylistStatus.FRESH, readStatus(app));

        // After 5 ms the saved file is older than the 1 ms maximum age, so it is reported STALE
        // rather than loaded.
        Thread.sleep(5);
        start(intent(ACTION_LOAD, "list.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        start(intent(ACTION_LOAD, "missing.json"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        // An empty filename fails as ERROR_LOADING, not as NOT_FOUND.
        start(intent(ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void expandAddsTheTracksFromTheArraysAndSaves() throws Exception {
        // Expanding adds one track per entry of the resource arrays and, with
        // EXTRA_SAVE_AFTER_EXPANDING, saves the result to the named file.
        start(intent(ACTION_EXPAND, "expanded.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types));
        assertNotNull(broadcast("PLAYLIST_EXPANDED"));
        assertNotNull(broadcast("PLAYLIST_SAVED"));
        final Playlist playlist = getLastPlaylist();
        // Three tracks in all, with the first lesson at index 1.
        assertEquals(3, playlist.tracks.size());
        assertEquals("Lesson 1", playlist.tracks.get(1).title);
        assertEquals("LESSON", playlist.tracks.get(1).trackType);
        assertSame(playlist, AudioService.currentPlaylist);

        // Loading the expanded file back keeps each track's file name.
        start(intent(ACTION_LOAD, "expanded.json"));
        assertEquals("lesson_2.mp3", getLastPlaylist().tracks.get(2).file);
    }

    @Test
    public void saveWithNothingLoadedIsAnError() throws Exception {
        setLastPlaylist(null);
        start(intent(ACTION_SAVE, "nothing.json"));
        assertEquals("ERROR_SAVING", status("ERROR"));
        // A failed save leaves no file behind.
        assertFalse(app.getFileStreamPath("nothing.json").exists());
    }

    @Test
    public void cancelEndsAQueuedLoad() throws Exception {
        start(intent(ACTION_SAVE, "list.json"));
        final ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class).create();
        // A load is queued on a separate service instance, and the cancel that follows ends it
        // before any PLAYLIST_LOADED is sent.
        controller.withIntent(intent(ACTION_LOAD, "list.json")).startCommand(0, 1);
        command(controller, intent(ACTION_CANCEL, null));
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertEquals(0, count("PLAYLIST_LOADED"));
    }

    @Test
    public void theStatusQueriesReadTheStoredStatus() throws Exception {
        start(intent(ACTION_SAVE, "list.json"));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertFalse(isSaving(app) || isLoading(app) || isExpanding(app));

        // Writing EXPANDING straight into the status preference shows the queries read the stored
        // status, and that EXPANDING counts as expanding, loading and saving at once.
        app.getSharedPreferences("com.alsalin.dma.Audioplayer_1580580830_6d3d405352.PlaylistManager", 0)
                .edit().putString(STATUS, "EXPANDING").commit();
        assertTrue(isExpanding(app) && isLoading(app) && isSaving(app));
    }
}
