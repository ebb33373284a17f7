/*
 * Drives SetRingtoneService the way the radio screen does. Each test starts the service with an
 * Intent carrying an AudioItem, a folder name and a RingtoneManager type. It then waits for the
 * service's local broadcast reply and reads back what RingtoneManager and MediaStore hold. setUp
 * registers the receiver before any service starts, so no reply can be missed, and tearDown resets
 * AndroidHost between tests.
 */
package com.selberia.radioGlam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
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

/** SetRingtoneService's intent, as Radio169349.setAsSound sends it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and every reply action is this prefix plus a short name, e.g. PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.selberia.radioGlam.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reply actions in arrival order; setAsSound reads only the first, so each test sends a single
     * request.
     */
    private final List<String> replies = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        AndroidHost.install();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with LocalBroadcastManager, so only replies sent through it land in replies.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        AndroidHost.reset();
    }

    private String setAsSound(AudioItem item, int type) {
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio").putExtra(PREFIX + "RINGTONE_TYPE", type));
        // Blocks until the receiver has recorded at least one action.
        AndroidHost.await(() -> !replies.isEmpty());
        return replies.get(0);
    }

    @Test
    public void copiesTheSoundAndMakesItTheDefault() {
        String reply = setAsSound(new AudioItem("http://127.0.0.1:8765/files/bell.wav", "Bell", "", AudioItem.Type.REMOTE), 2);
        assertEquals(PREFIX + "RINGTONE_SET", reply);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, 2);
        String[] columns = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_RINGTONE };
        try (Cursor row = app.getContentResolver().query(sound, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // That handler sends a 44-byte WAV header plus two seconds of 8000 one-byte samples
            // (16000 bytes), so the copied file must be exactly 16044 bytes.
            assertEquals(44 + 16000, new File(row.getString(0)).length());
            // A notification sound is filed under Notifications/ and flagged as a notification,
            // not as a ringtone.
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/", row.getString(1));
            assertEquals("Bell", row.getString(2));
            assertEquals(1, row.getInt(3));
            assertEquals(0, row.getInt(4));
        }
    }

    @Test
    public void audioThatCannotBeOpenedIsAnError() {
        // Type 1 is TYPE_RINGTONE; an ASSET whose file does not exist makes the service reply
        // ERROR.
        assertEquals(PREFIX + "ERROR", setAsSound(new AudioItem("missing.mp3", "Gone", "", AudioItem.Type.ASSET), 1));
        // After the failure, no default ringtone has been set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, 1));
    }
}
