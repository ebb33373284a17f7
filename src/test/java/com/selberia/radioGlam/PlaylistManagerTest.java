/*
 * Runs the playlist manager service through the intents the screen sends: load with a maximum age,
 * expand from resource arrays with a save afterwards, save, and cancel. A receiver registered in
 * setUp collects every manager broadcast into a list. The received helper returns the last
 * broadcast of a given action, so a test can wait for one and then read its extras. After each
 * step the tests read the stored status through getStatus and compare it with PlaylistStatus
 * values. The manager's static current playlist is set or cleared between steps, so each load or
 * save starts from the state under test.
 */
package com.selberia.radioGlam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist manager driven by intents, as the radio screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every intent names this file through EXTRA_FILENAME; the first test finds it in the app's
     * files directory.
     */
    private static final String FILE = "Radio169349_playlist.json";

    private Application app;
    /**
     * Holds every matching broadcast in arrival order; only the cancel test clears it.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        AndroidHost.install();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(Radio169349_PlaylistManager.BROADCAST_ERROR);
        filter.addAction(Radio169349_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Radio169349_PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(Radio169349_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        filter.addAction(Radio169349_PlaylistManager.PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistered before the reset, so the receiver does not carry over into the next test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AndroidHost.reset();
    }

    private Intent intent(String action) {
        return new Intent(action, null, app, Radio169349_PlaylistManager.class)
                .putExtra(Radio169349_PlaylistManager.EXTRA_FILENAME, FILE);
    }

    private void load(long maxAge) {
        // MAX_AGE_MILLISECS sets how old the saved file may be: 86400000 ms, one day, gives FRESH
        // for a just-written file, while 10 ms after a 20 ms wait gives STALE.
        app.startService(intent(Radio169349_PlaylistManager.ACTION_LOAD)
                .putExtra(Radio169349_PlaylistManager.MAX_AGE_MILLISECS, maxAge));
    }

    /** What Radio169349.expandPlaylist sends. */
    private void expand() {
        // Sets the manager's current playlist to the unexpanded list. It then sends the four
        // resource arrays and asks for a save once expanding ends.
        Radio169349_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Radio169349/radio_playlist_0", null).build());
        app.startService(intent(Radio169349_PlaylistManager.ACTION_EXPAND)
                .putExtra(Radio169349_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio169349_track_files)
                .putExtra(Radio169349_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio169349_track_titles)
                .putExtra(Radio169349_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio169349_track_descriptions)
                .putExtra(Radio169349_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio169349_track_types)
                .putExtra(Radio169349_PlaylistManager.SAVE_AFTER_EXPANDING, true));
    }

    private PlaylistStatus status() {
        return Radio169349_PlaylistManager.getStatus(app);
    }

    /** The last broadcast of that action, or null. */
    private Intent received(String action) {
        // Keeps overwriting found, so the last match wins.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private void awaitBroadcast(String action) {
        AndroidHost.await(() -> received(action) != null);
    }

    @Test
    public void firstStartExpandsAndSavesThenLoadsTheFreshFile() {
        // With no file written yet, even a one-day max age ends in PLAYLIST_NOT_LOADED and
        // NOT_FOUND.
        load(86400000L);
        awaitBroadcast(Radio169349_PlaylistManager.PLAYLIST_NOT_LOADED);
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // The player holding the unexpanded list is handed the expanded one.
        AudioService player = AndroidHost.service(AudioService.class);
        // The service receives its own unexpanded playlist; after expanding, it must hold the very
        // object the manager holds.
        player.setPlaylist(new Playlist.PlaylistExpander("Radio169349/radio_playlist_0", null).build());
        expand();
        // SAVED is reached only after expanding and saving; the PLAYLIST_EXPANDED and SAVED
        // broadcasts are checked afterwards.
        AndroidHost.await(() -> status() == PlaylistStatus.SAVED);
        assertNotNull(received(Radio169349_PlaylistManager.PLAYLIST_EXPANDED));
        awaitBroadcast(Radio169349_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        Playlist expanded = Radio169349_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, player.getPlaylist());
        // Four stations, with titles and stream uris as shown in the checks below, and the file
        // written to disk.
        assertEquals(4, expanded.size());
        assertEquals("Glam One", expanded.getItem(0).title);
        assertEquals("Glam Mix A", expanded.getItem(2).title);
        assertEquals("http://127.0.0.1:8765/stream/mix2", expanded.getItemUri(3));
        assertTrue(new File(app.getFilesDir(), FILE).isFile());

        // Clearing the held playlist makes the next load read the file. The result is FRESH
        // because the file was just written, and its items equal the expanded ones.
        Radio169349_PlaylistManager.setCurrentPlaylist(null);
        load(86400000L);
        awaitBroadcast(Radio169349_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(expanded.items, Radio169349_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void staleFileSaveWithoutPlaylistAndCancelAreReported() throws Exception {
        Radio169349_PlaylistManager.setCurrentPlaylist(null);
        // A save with no current playlist fails with ERROR_SAVING, reported both in the stored
        // status and as EXTRA_STATUS on the error broadcast.
        app.startService(intent(Radio169349_PlaylistManager.ACTION_SAVE));
        awaitBroadcast(Radio169349_PlaylistManager.BROADCAST_ERROR);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", received(Radio169349_PlaylistManager.BROADCAST_ERROR)
                .getStringExtra(Radio169349_PlaylistManager.EXTRA_STATUS));

        new Playlist.PlaylistFile(new Playlist.PlaylistExpander("Radio169349/radio_playlist_0", null).build())
                .save(app, FILE);
        // Waiting 20 ms makes the file older than the 10 ms max age, so the load reports
        // PLAYLIST_NOT_LOADED and STALE.
        Thread.sleep(20);
        load(10L);
        awaitBroadcast(Radio169349_PlaylistManager.PLAYLIST_NOT_LOADED);
        assertEquals(PlaylistStatus.STALE, status());

        // Once a cancel has arrived, a later expand in that instance is cancelled: the cancel goes
        // through onStartCommand and the expand through onHandleIntent, both on this thread.
        broadcasts.clear();
        Radio169349_PlaylistManager manager = AndroidHost.service(Radio169349_PlaylistManager.class);
        manager.onStartCommand(new Intent(Radio169349_PlaylistManager.ACTION_CANCEL, null, app,
                Radio169349_PlaylistManager.class), 0, 1);
        expand();
        // The intent taken from the application's started-services queue is handed straight to
        // onHandleIntent. The result is CANCELLED_EXPANDING, an error broadcast follows, and no
        // PLAYLIST_EXPANDED arrives.
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        awaitBroadcast(Radio169349_PlaylistManager.BROADCAST_ERROR);
        assertEquals(null, received(Radio169349_PlaylistManager.PLAYLIST_EXPANDED));
    }
}
