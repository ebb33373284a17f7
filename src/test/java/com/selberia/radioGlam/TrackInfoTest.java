package com.selberia.radioGlam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/** Share and track info on the radio screen, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Multi-line dialog text is split and rebuilt with the platform line separator.
     */
    private static final String N = System.getProperty("line.separator");
    private ActivityController<Radio169349> controller;

    @Before
    public void setUp() {
        AndroidHost.install();
        controller = AndroidHost.launch();
        AndroidHost.await(() -> playlist() != null && playlist().size() == 4);
    }

    @After
    public void tearDown() {
        AndroidHost.reset();
    }

    private Playlist playlist() {
        // Reads the activity's private field; tests change its items list directly to add or
        // replace rows.
        return ReflectionHelpers.getField(controller.get(), "currentPlaylist");
    }

    /** Picks a row's context menu item: group 4 share, 6 track info; the item id is the row. */
    private void contextItem(int group, int row) {
        controller.get().onContextItemSelected(new RoboMenu(controller.get()).add(group, row, 0, "item"));
    }

    private String shared() {
        // Each call consumes one started intent and fails unless it is a share.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The text of a row of the info dialog, or null when the row is hidden. */
    private String row(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.GONE ? null : view.getText().toString();
    }

    private static int firstNumber(String line) {
        // Drops everything before the first run of digits and everything after it, so "Peak: 12 of
        // 32" gives 12. A line with no digits is left unchanged and makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(line.replaceAll("^\\D*(\\d+).*$", "$1"));
    }

    /** Track info on a row, up to its info dialog. */
    private void trackInfo(int row) {
        contextItem(6, row);
        AndroidHost.await(() -> controller.get().showingTrackInfo);
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenStation() {
        // With nothing playing, the options-menu share sends only the app's name.
        shadowOf(controller.get()).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio Glam", shared());
        contextItem(4, 0);
        assertEquals("Listening to Glam One http://127.0.0.1:8765/stream/one", shared());
        // Playing row 1 makes the options-menu share use the service's now-playing text plus that
        // row's stream URL.
        controller.get().onTrackClick(1);
        AudioService service = AndroidHost.service(AudioService.class);
        AndroidHost.await(service::isPlaying);
        shadowOf(controller.get()).clickMenuItem(R.id.share);
        assertEquals("Listening to " + service.getNowPlayingText() + " http://127.0.0.1:8765/stream/two", shared());
    }

    @Test
    public void shareTextNamesTheTagsAndTheRemoteUri() {
        AudioItem full = new AudioItem("https://glam.example/a.mp3", "Song", "", AudioItem.Type.REMOTE);
        full.artist = "Band";
        full.album = "Best";
        full.year = "1999";
        AudioItem album = new AudioItem("a.mp3", "Song", "", AudioItem.Type.ASSET);
        album.album = "Best";
        AudioItem year = new AudioItem("a.mp3", "Song", "", AudioItem.Type.ASSET);
        year.year = "1999";
        playlist().items.clear();
        playlist().items.add(full);
        playlist().items.add(album);
        playlist().items.add(year);
        playlist().items.add(new AudioItem("http://127.0.0.1:8765/stream/x", "", "", AudioItem.Type.STREAM));
        // Tags appear in parentheses, joined by ", ", and only when set. The URI follows for the
        // REMOTE and STREAM items but not for the ASSET ones, and a STREAM with an empty title
        // shares just its URI.
        String[] expected = { "Song (Band, Best, 1999) https://glam.example/a.mp3", "Song (Best)", "Song (1999)",
                "http://127.0.0.1:8765/stream/x" };
        for (int i = 0; i < expected.length; i++) {
            contextItem(4, i);
            assertEquals("Listening to " + expected[i], shared());
        }
    }

    @Test
    public void trackInfoShowsTheStationServersStatusAndSurvivesRecreation() throws Exception {
        // An open stream counts as a listener. Reading one byte waits for the response body, which
        // the server sends only after counting the connection.
        try (InputStream listening = new URL("http://127.0.0.1:8765/stream/one").openStream()) {
            listening.read();
            contextItem(6, 0);
            // The progress dialog is up right after the menu pick, before the fetch returns.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            AndroidHost.await(() -> controller.get().showingTrackInfo);
            // Other tests' connections may still be leaving: the listener count holds this one at
            // least, the peak at least as many, and the only listener address is 127.0.0.1.
            String status = row(R.id.shoutcast_text);
            String[] lines = status.split(N);
            int listeners = firstNumber(lines[1]);
            int peak = firstNumber(lines[2]);
            assertTrue(listeners >= 1 && peak >= listeners);
            Radio169349 screen = controller.get();
            // Max 32 comes from the status page, and bitrate 64 is 8000 one-byte samples per
            // second × 8 / 1000. The 1 is the number of distinct listener addresses.
            assertEquals(screen.getString(R.string.metadata_status_online) + N
                    + screen.getString(R.string.metadata_current_listeners, listeners, 1) + N
                    + screen.getString(R.string.metadata_peak_listeners, peak) + N
                    + screen.getString(R.string.metadata_max_listeners, 32) + N
                    + screen.getString(R.string.metadata_bitrate, 64), status);
            // The title row is the station name, a blank line, then the status page's song title.
            // That title's note changes every 20 seconds, so only its start is fixed.
            assertTrue(row(R.id.title_text).startsWith("Glam One" + N + N + "Glam tone "));
            assertEquals("Glam rock around the clock", row(R.id.description_text));
            assertEquals(null, row(R.id.artist_text));
            assertEquals(null, row(R.id.album_text));
            assertEquals(null, row(R.id.year_text));
            // The recreated activity must show the info dialog again with the same status text,
            // after only running pending work.
            controller.recreate();
            AndroidHost.run();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(status, row(R.id.shoutcast_text));
        }
    }

    @Test
    public void trackInfoHidesRowsWithoutValue() throws Exception {
        String file = "http://127.0.0.1:8765/files/song.wav";
        // The retriever returns these tags for this URL, so the dialog shows them, and the title
        // tag replaces the item's own name "Song".
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        playlist().items.add(new AudioItem(file, "Song", "A file", AudioItem.Type.REMOTE));
        // Row 4 is the item just appended after the four loaded ones.
        trackInfo(4);
        assertEquals("Tagged", row(R.id.title_text));
        assertEquals("Band", row(R.id.artist_text));
        assertEquals(null, row(R.id.album_text));
        assertEquals("1999", row(R.id.year_text));
        assertEquals(null, row(R.id.shoutcast_text));
        assertEquals("A file", row(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetchAndADownServerGivesNoStatus() throws Exception {
        // This socket accepts the fetch's connection but never answers, so the fetch stays pending
        // until cancelled; accept gives up after ten seconds.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            playlist().items.add(new AudioItem("http://127.0.0.1:" + silent.getLocalPort() + "/s", "Quiet", "", AudioItem.Type.STREAM));
            contextItem(6, 4);
            try (Socket asked = silent.accept()) {
                Dialog progress = ShadowDialog.getLatestDialog();
                // Cancelling the progress dialog must stop the task and close its connection.
                progress.cancel();
                AndroidHost.run();
                // Bounds the drain below, so a connection left open fails with a timeout instead
                // of hanging the test.
                asked.setSoTimeout(5000);
                InputStream request = asked.getInputStream();
                while (request.read() != -1) {
                    // The request, then the end: the task closed its connection.
                }
                AndroidHost.run();
                assertFalse(progress.isShowing());
                assertFalse(controller.get().showingTrackInfo);
                // No info dialog replaced the cancelled progress dialog.
                assertSame(progress, ShadowDialog.getLatestDialog());
            }
        }
        // The station's server is down now: its title and description only.
        trackInfo(4);
        assertEquals("Quiet", row(R.id.title_text));
        assertEquals(null, row(R.id.shoutcast_text));
        // The item's description is empty, so that row is hidden as well.
        assertEquals(null, row(R.id.description_text));
    }

    @Test
    public void statusPageFieldsAreRead() {
        // The body holds seven comma-separated values in the order current listeners, status,
        // peak, max, unique, bitrate and song title, and the title keeps any further commas.
        StreamInfo info = ShoutcastInfoTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,7,32,5,128,Band - Song, Part 2</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, Part 2", info.getSongTitle());
        // A body that is not the field list, or one with a non-numeric field, yields the shared
        // empty StreamInfo rather than a partial one.
        assertSame(StreamInfo.empty(), ShoutcastInfoTask.parse("<html><body>Not found</body></html>"));
        assertSame(StreamInfo.empty(), ShoutcastInfoTask.parse("<html><body>1,1,x,32,1,64,Song</body></html>"));
    }
}
