/*
 * Drives the radio screen and AudioService together under Robolectric. Each test launches the
 * screen and waits until the service holds four stations. It then acts through rows, buttons, menu
 * items, intents sent to the service or MediaPlayer listeners, and checks both the service state
 * and the views. The click, menu, send and trackEnds helpers each follow their action with
 * AndroidHost.run, so assertions read state only after that call returns. The controller, screen
 * and service fields are shared: setUp installs the host and fetches the service, launch fills the
 * screen, and tearDown ends the activity before AndroidHost.reset.
 */
package com.selberia.radioGlam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback from the radio screen and the AudioService rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Stays null until launch; tearDown checks it, so a test that never launches, or destroys the
     * screen itself and nulls this field, skips the lifecycle calls.
     */
    private ActivityController<Radio169349> controller;
    private Radio169349 screen;
    private AudioService service;

    @Before
    public void setUp() {
        AndroidHost.install();
        // Fetched before any launch; tests read its player, playlist and state directly rather
        // than through the screen.
        service = AndroidHost.service(AudioService.class);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs pause, stop and destroy in lifecycle order before the host is reset.
            controller.pause().stop().destroy();
        }
        AndroidHost.reset();
    }

    /** Starts the screen and waits until the service holds its four stations. */
    private void launch() {
        controller = AndroidHost.launch();
        screen = controller.get();
        // The four stations arrive after launch, so rows cannot be tapped until the service's
        // playlist exists and has size four; await waits for that condition.
        AndroidHost.await(() -> service.getPlaylist() != null && service.getPlaylist().size() == 4);
    }

    private View row(int index) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so an
        // index without a bound row fails here with a NullPointerException.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(View view) {
        view.performClick();
        AndroidHost.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        AndroidHost.run();
    }

    private void send(String action) {
        // An explicit intent to AudioService carrying only the action and no data URI, started
        // from the screen's context.
        screen.startService(new Intent(action, null, screen, AudioService.class));
        AndroidHost.run();
    }

    private void trackEnds() {
        // Simulates the end of the current stream by invoking the completion listener set on the
        // service's MediaPlayer.
        shadowOf(service.player).invokeCompletionListener();
        AndroidHost.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private void assertStopped() {
        assertTrue(service.isStopped());
        // Stopped means the service state together with a reset clock, an empty title and the Play
        // button visible again.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(screen.findViewById(R.id.play)));
    }

    /** A tapped row plays through MediaPlayer; Pause, title, running time and row marker show. */
    @Test
    public void tappingAStationPlaysIt() {
        launch();
        click(row(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/stream/one"),
                shadowOf(service.player).getDataSource());
        // Advancing the main looper by 3.5 s lets the clock tick; the shown time drops the half
        // second and reads 0:03.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertTrue(shown(screen.findViewById(R.id.pause)));
        assertFalse(shown(screen.findViewById(R.id.play)));
        assertEquals("Glam One", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_current));
        // Only the playing row, row 0, shows its marker.
        assertTrue(shown(row(0).findViewById(R.id.track_row_marker)));
        assertFalse(shown(row(1).findViewById(R.id.track_row_marker)));
    }

    /** Pause blinks the time, Play resumes, NEXT/PREVIOUS move along, Stop (button, menu) resets. */
    @Test
    public void pauseBlinksPlayResumesStopResetsAndTheServiceMovesAlong() {
        launch();
        click(row(0));
        // Kept so the test can show that Play resumes on the same MediaPlayer instead of a new
        // one.
        MediaPlayer player = service.player;
        click(screen.findViewById(R.id.pause));
        assertTrue(service.isPaused());
        Set<Integer> seen = new HashSet<>();
        // Six half-second steps cover three seconds; while paused, the current-time view must be
        // VISIBLE at some step and INVISIBLE at another, which shows it blinks without fixing its
        // period.
        for (int i = 0; i < 6; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);
        click(screen.findViewById(R.id.play));
        assertTrue(service.isPlaying());
        assertSame(player, service.player);
        // NEXT and PREVIOUS arrive as intents to the service, and the screen title follows them:
        // from row 0 to Glam Two and back to Glam One.
        send(service.getNextAction());
        assertEquals("Glam Two", text(R.id.track_title));
        send(service.getPreviousAction());
        assertEquals("Glam One", text(R.id.track_title));
        click(screen.findViewById(R.id.stop));
        assertStopped();
        // Row 1 is started again so that the menu's Stop has a playing station to stop.
        click(row(1));
        menu(R.id.stop);
        assertStopped();
    }

    /** The menu's modes are stored and handed on; a track's end shuffles, then wraps under repeat all. */
    @Test
    public void menuModesAreStoredAndTheServiceGoesOnByThem() {
        launch();
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        // Both modes are kept in this preferences file as enum names, under REPEAT_MODE and
        // PLAYLIST_MODE, and are also set on the service.
        SharedPreferences preferences = screen.getSharedPreferences("com.selberia.radioGlam.AudioActivity", 0);
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Row 3 is the last station; with shuffle on, its end must move to another station, so the
        // now-playing text is no longer Glam Mix B.
        click(row(3));
        trackEnds();
        assertTrue(service.isPlaying());
        assertNotEquals("Glam Mix B", service.getNowPlayingText());
        menu(R.id.shuffle_mode_off);
        // With shuffle off and repeat all still set, the end of the last row wraps to the first
        // station, Glam One.
        click(row(3));
        trackEnds();
        assertEquals("Glam One", text(R.id.track_title));
    }

    /**
     * State changes and their broadcasts; the foreground only while playing; the last track's end
     * stops (repeat off); the notification opens the screen.
     */
    @Test
    public void stateChangesAreBroadcastAndPlayingRunsInTheForeground() throws Exception {
        launch();
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Collects the four service broadcasts sent through LocalBroadcastManager, in the order
        // they arrive.
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED"}) {
            filter.addAction("com.selberia.radioGlam.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.selberia.radioGlam.extra.STATE");
                String text = intent.getStringExtra("com.selberia.radioGlam.extra.NOW_PLAYING_TEXT");
                // Records the state extra, else the now-playing text, else the action with its
                // 33-character prefix com.selberia.radioGlam.broadcast. cut off; for example, the
                // TRACK_CHANGED broadcast is recorded as TRACK_CHANGED.
                heard.add(state != null ? state : text != null ? text : intent.getAction().substring(33));
            }
        }, filter);
        click(row(3));
        // Playing row 3 puts the service in the foreground with a notification titled by the
        // station name.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Glam Mix B", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(shadowOf(service).isForegroundStopped());
        click(screen.findViewById(R.id.pause));
        // Pausing leaves the foreground, and the playlist's state becomes Paused.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioService.State.Paused, service.getPlaylist().state);
        click(screen.findViewById(R.id.play));
        trackEnds();
        // The expected order is Preparing, the track change, the title and Playing. Pause then
        // adds Paused and a position update, resume adds Playing, and the end of the last track
        // adds Stopped, since repeat is off.
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Glam Mix B", "Playing", "Paused", "POSITION_CHANGED",
                "Playing", "Stopped"), heard);
        assertStopped();
        // Firing the notification's content intent after the stop opens the screen with the
        // fromNotification extra set to true.
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Radio169349.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    /** A MediaPlayer error stops and reaches the screen's title through ERROR. */
    @Test
    public void aMediaPlayerErrorReachesTheScreenTitle() {
        launch();
        click(row(1));
        // MEDIA_ERROR_SERVER_DIED with extra 0 goes to the service's error listener; the service
        // stops and the title reads Unable to play followed by the station name.
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        AndroidHost.run();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Glam Two", text(R.id.track_title));
    }

    /** A PLAY for a playlist not held sends its load intent and plays once the manager hands the playlist over. */
    @Test
    public void playForAPlaylistNotHeldLoadsItAndPlaysOnceHandedOver() throws Exception {
        launch();
        // Kept so its id can be reused and the playlist held afterwards compared against it.
        Playlist saved = service.getPlaylist();
        controller.pause().stop().destroy();
        controller = null;
        // After the reset the test takes a new service reference; the PLAY intent below carries
        // only the playlist id and a way to load the playlist.
        AndroidHost.reset();
        service = AndroidHost.service(AudioService.class);
        Application app = RuntimeEnvironment.getApplication();
        Intent load = Radio169349_PlaylistManager.createLoadIntent(app, "Radio169349_playlist.json");
        // PLAY carries track index 2, the saved playlist's id and a PendingIntent that starts the
        // playlist manager's load of the saved file. The service is then expected to play index 2,
        // Glam Mix A.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.selberia.radioGlam.extra.TRACK_INDEX", 2)
                .putExtra("com.selberia.radioGlam.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.selberia.radioGlam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        AndroidHost.await(service::isPlaying);
        // A different Playlist object with the same id shows the playlist was loaded through the
        // manager rather than kept from before.
        assertNotSame(saved, service.getPlaylist());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Glam Mix A", service.getNowPlayingText());
    }
}
