package com.selberia.radioGlam;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an AudioItem the device's ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm
 * sound (4): adds it to the MediaStore as that kind of sound in the public Ringtones, Notifications
 * or Alarms folder, copies its audio there (an asset of AUDIO_FOLDER, or what its uri opens) and
 * makes it the default. Replies with the local broadcast RINGTONE_SET or ERROR. Each intent is
 * handled on the service's worker thread, which stops the service when none is left.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = "com.selberia.radioGlam.SetRingtoneService.RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra("com.selberia.radioGlam.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.selberia.radioGlam.SetRingtoneService.AUDIO_FOLDER");
            int type = intent.getIntExtra("com.selberia.radioGlam.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            setSound(item, folder, type);
        } catch (Exception e) {
            action = "com.selberia.radioGlam.SetRingtoneService.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void setSound(AudioItem item, String folder, int type) throws Exception {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        InputStream in;
        if (item.isAsset()) {
            // Same path rule as the screen: "folder/uri", or the uri alone without a folder.
            in = getAssets().open((folder != null) && (folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        } else if (item.uri.startsWith("http:") || item.uri.startsWith("https:")) {
            in = new URL(item.uri).openStream();
        } else {
            in = resolver.openInputStream(Uri.parse(item.uri));
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) && (item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        File file = null;
        if (Build.VERSION.SDK_INT >= 29) {
            // Scoped storage: the MediaStore makes the file in that folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        } else {
            file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A sound set before from the same file is replaced, not listed twice.
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        }
        try (InputStream source = in) {
            Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("MediaStore refused " + name);
            }
            try (OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = source.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        }
    }
}
