/*
 * Renders the launcher screen once for a person to inspect, rather than testing behaviour. It
 * launches Radio169349 through AndroidHost and waits until the playlist adapter holds more than
 * three rows. It then lays the window out at 480×800 and prints the toolbar title, the control
 * texts and each visible row's texts. Last, it saves the drawn screen as Radio169349.png in the
 * working directory.
 */
package com.selberia.radioGlam;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): opens Radio169349 from the manifest's launcher entry with Robolectric as its host,
 * prints the screen's title and rows, and writes a PNG of the screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        AndroidHost.install();
        Radio169349 activity = AndroidHost.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter appears once the playlist has loaded; before that there are no rows to
        // print.
        AndroidHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        View screen = activity.getWindow().getDecorView();
        // Exact 480×800 specs fix the decor view's size, so layout and the bitmap below share the
        // same bounds.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // In native graphics mode, drawing fills the bitmap with real pixels.
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("Radio169349.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: Radio169349.png");
        assertTrue(list.getChildCount() > 3);
        AndroidHost.reset();
    }

    /**
     * Flattens a view tree to text: a TextView gives its own text, a ViewGroup joins its
     * children's non-empty texts with " | " in child order, and any other view gives "". For a row
     * holding TextViews "Glam One" and "", the result is "Glam One".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
