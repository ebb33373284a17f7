/*
 * Tests Playlist on its own: index movement under the shuffle and repeat modes, saving and loading
 * a PlaylistFile, and expanding .pls and .m3u entries. The expander helper builds stream stations
 * titled T0, T1 and so on, so titles read from a fetched playlist can be told apart from these.
 * setUp and tearDown install and reset AndroidHost around each test.
 */
package com.selberia.radioGlam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.selberia.radioGlam.Playlist.AdvanceType;
import com.selberia.radioGlam.Playlist.PlaylistExpander;
import com.selberia.radioGlam.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Before
    public void setUp() {
        AndroidHost.install();
    }

    @After
    public void tearDown() {
        AndroidHost.reset();
    }

    /** Stations of type stream titled T0, T1, ... */
    private static PlaylistExpander expander(String... files) {
        int n = files.length;
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            titles[i] = "T" + i;
            types[i] = "stream";
        }
        // Descriptions are an array of nulls of the same length as files.
        return new PlaylistExpander("test/list", "Test").expand(files, titles, new String[n], types);
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeatModes() {
        Playlist p = expander("http://a/1", "http://a/2", "http://a/3").build();
        // On a fresh playlist, the first automatic next gives index 0.
        assertEquals(0, p.next(AdvanceType.AUTOMATIC));
        p.setCurrentIndex(2);
        // With repeat off, an automatic next from the last index 2 returns -1 and leaves the index
        // at 2. A manual next from 2 wraps to 0, and previous from 0 wraps back to 2.
        assertEquals(-1, p.next(AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, p.next(AdvanceType.MANUAL));
        assertEquals(2, p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all wraps an automatic next from 2 to 0. Repeat one keeps an automatic next at 0,
        // yet a manual next still moves on to 1.
        assertEquals(0, p.next(AdvanceType.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, p.next(AdvanceType.AUTOMATIC));
        assertEquals(1, p.next(AdvanceType.MANUAL));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Under shuffle with repeat one, an automatic next stays on index 1.
        assertEquals(1, p.next(AdvanceType.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.OFF;
        // Thirty steps alternate between an automatic next and previous, with repeat off. On three
        // stations, each step must return a valid index other than the current one.
        for (int i = 0; i < 30; i++) {
            int before = p.getCurrentIndex();
            int index = i % 2 == 0 ? p.next(AdvanceType.AUTOMATIC) : p.previous();
            assertNotEquals(before, index);
            assertTrue(p.isValidIndex(index));
        }
    }

    @Test
    public void fileRoundTripKeepsThePlaylistAndItsSaveTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = expander("http://a/1", "http://a/2").build();
        p.getItem(1).artist = "Artist";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.activityClassName = Radio169349.class.getName();
        // The save time is bracketed by before and the time after loading, so the stored timestamp
        // must be taken during the save.
        long before = System.currentTimeMillis();
        new PlaylistFile(p).save(context, "list.json");

        PlaylistFile file = new PlaylistFile();
        file.load(context, "list.json");
        assertEquals(PlaylistFile.LoadState.DONE, file.state);
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        // The playlist rebuilt from the loaded file keeps its items, including the added artist,
        // the two modes and the activity class name, and isSame holds against the original.
        Playlist loaded = new Playlist(file, context);
        assertEquals(p.items, loaded.items);
        assertTrue(loaded.isSame(p));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(p.activityClassName, loaded.activityClassName);

        // A file that is not JSON loads to the FAILED state, while a missing file throws
        // FileNotFoundException instead.
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        file = new PlaylistFile();
        file.load(context, "bad.json");
        assertEquals(PlaylistFile.LoadState.FAILED, file.state);
        try {
            new PlaylistFile().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expandingReadsPlsAndM3uAndKeepsWhatCannotBeFetched() {
        String base = "http://127.0.0.1:8765/";
        // Four entries: a direct stream, a .pls and an .m3u on the local server, and a .pls on
        // port 1 that cannot be fetched.
        Playlist p = expander(base + "stream/one", base + "glam.pls", base + "glam.m3u",
                "http://127.0.0.1:1/down.pls").build();
        // Six items result: index 0 is the direct stream with its own title T0, indexes 1 to 4
        // come from the .pls and .m3u with titles read from them, and the unreachable entry is
        // kept as is, titled T3.
        assertEquals(6, p.size());
        assertEquals("T0", p.getItem(0).title);
        assertEquals(base + "stream/mix1", p.getItemUri(1));
        assertEquals("Glam Mix A", p.getItem(1).title);
        assertEquals(base + "stream/mix2", p.getItemUri(2));
        assertEquals("Glam Mix B", p.getItem(2).title);
        assertEquals(base + "stream/mix1", p.getItemUri(3));
        assertEquals("Glam Mix B", p.getItem(4).title);
        assertTrue(p.getItem(4).type.isStream());
        assertEquals("http://127.0.0.1:1/down.pls", p.getItemUri(5));
        assertEquals("T3", p.getItem(5).title);

        // An expander cancelled before it expands builds an empty playlist and still reports
        // itself cancelled.
        PlaylistExpander cancelled = new PlaylistExpander("test/list", "Test");
        cancelled.cancel();
        String[] one = {base + "glam.pls"};
        assertEquals(0, cancelled.expand(one, one, one, new String[] {"stream"}).build().size());
        assertTrue(cancelled.isCancelled());
    }
}
