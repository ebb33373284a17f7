/*
 * Checks the radio screen's views and menu, the playlist refresh and restart paths, and the scrim
 * layouts and scrolling title view. The launch test waits with AndroidHost.await until the adapter
 * holds four stations and the playlist file exists. The refresh test follows the manager's stored
 * status across restarts. A SAVED status makes a restart start a load, and an EXPANDED status
 * written into the manager's preferences makes it start an expand. The scrim test draws each
 * layout into a bitmap to see where the inset colour lands.
 */
package com.selberia.radioGlam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Before
    public void setUp() {
        AndroidHost.install();
    }

    @After
    public void tearDown() {
        AndroidHost.reset();
    }

    /** The launcher opens the screen with its title, controls, every station and an empty ad slot. */
    @Test
    public void opensRadioScreenWithEveryStation() {
        Radio169349 activity = AndroidHost.launch().get();
        assertEquals("Radio Glam", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(activity.findViewById(R.id.track_title) instanceof ScrollingTextView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        RecyclerView list = activity.findViewById(R.id.recycler);
        AndroidHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // The playlist file appears only once the list has been saved, so its existence is waited
        // for apart from the adapter count.
        AndroidHost.await(() -> new File(activity.getFilesDir(), "Radio169349_playlist.json").exists());
        AudioTrackAdapter adapter = (AudioTrackAdapter) list.getAdapter();
        assertEquals("Glam One", ((AudioItem) adapter.getItem(0)).title);
        assertEquals("http://127.0.0.1:8765/stream/mix2", ((AudioItem) adapter.getItem(3)).uri);
        // The ad slot holds no child views.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    /** The menu's go-to-current-track item tells that there is no current track. */
    @Test
    public void gotoCurrentTrackTellsThereIsNone() {
        Radio169349 activity = AndroidHost.launch().get();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // No station has been played, so the toast shows the no_current_track string.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Refresh shows progress while the list is expanded again and saved; a restart reloads or re-expands. */
    @Test
    public void refreshExpandsAgainAndRestartFollowsTheSavedStatus() {
        ActivityController<Radio169349> controller = AndroidHost.launch();
        Radio169349 activity = controller.get();
        AndroidHost.await(() -> Radio169349_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Selecting refresh returns true, expands the item's action view as progress and starts an
        // ACTION_EXPAND to the manager.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(Radio169349_PlaylistManager.ACTION_EXPAND, shadowOf(activity.getApplication()).peekNextStartedService().getAction());
        // The action view collapses once the status is back to SAVED, and the list again has four
        // rows.
        AndroidHost.await(() -> !refresh.isActionViewExpanded()
                && Radio169349_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // The screen is stopped and the host run before the restart. With the status SAVED, the
        // restart starts an ACTION_LOAD.
        controller.pause().stop();
        AndroidHost.run();
        controller.restart();
        assertEquals(Radio169349_PlaylistManager.ACTION_LOAD, shadowOf(activity.getApplication()).peekNextStartedService().getAction());
        AndroidHost.await(() -> Radio169349_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        controller.stop();
        AndroidHost.run();
        // Writing EXPANDED under STATUS in the manager's preferences, with commit so the write
        // completes before returning, makes the next restart start an ACTION_EXPAND instead.
        activity.getSharedPreferences("com.selberia.radioGlam.Radio169349.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        controller.restart();
        assertEquals(Radio169349_PlaylistManager.ACTION_EXPAND, shadowOf(activity.getApplication()).peekNextStartedService().getAction());
    }

    /** Each scrim layout paints its scrim over the insets it receives, and only there. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimLayoutsPaintInsetBands() {
        // insetForeground set to opaque red gives the scrim colour checked below.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000").build();
        android.content.Context context = RuntimeEnvironment.getApplication();
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(context, attrs), new ScrimInsetsLinearLayout(context, attrs),
                new ScrimInsetsRelativeLayout(context, attrs)};
        for (ViewGroup layout : layouts) {
            // Before insets arrive each layout skips drawing. Applying insets consumes them, so
            // the top comes back as 0, and turns drawing on.
            assertTrue(layout.willNotDraw());
            WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 10, 0, 5)).build();
            // The insets are 10 pixels at the top and 5 at the bottom.
            assertEquals(0, layout.dispatchApplyWindowInsets(insets).getSystemWindowInsetTop());
            assertFalse(layout.willNotDraw());
            layout.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 50, 100);
            Bitmap bitmap = Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // In the 50x100 layout, y 9 lies in the 10-pixel top band and y 96 in the 5-pixel
            // bottom band, rows 95 to 99; y 50 stays transparent, 0.
            assertEquals(Color.RED, bitmap.getPixel(25, 9));
            assertEquals(Color.RED, bitmap.getPixel(25, 96));
            assertEquals(0, bitmap.getPixel(25, 50));
        }
        ScrollingTextView title = new ScrollingTextView(context);
        // After losing window focus the title still reports isFocused as true, while hasFocus is
        // false.
        title.onWindowFocusChanged(false);
        assertTrue(title.isFocused());
        assertFalse(title.hasFocus());
    }
}
