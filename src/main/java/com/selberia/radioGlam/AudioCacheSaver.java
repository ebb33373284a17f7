package com.selberia.radioGlam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.putCache) to the app file of that
 * name, and replies SAVED, CANCELLED (no cache is registered under the name) or ERROR. It is
 * started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService creates the "audio_cache" channel before it starts this service.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.selberia.radioGlam.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        reply(this, "com.selberia.radioGlam.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * Sends the reply to a request as a local broadcast that carries the request's extras.
     */
    static void reply(Context context, String action, Intent request) {
        Intent outgoingIntent = new Intent(action);
        outgoingIntent.addCategory("android.intent.category.DEFAULT");
        outgoingIntent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(outgoingIntent);
    }
}
