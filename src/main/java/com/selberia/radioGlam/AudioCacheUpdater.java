package com.selberia.radioGlam;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache that is not the service's current one: marks KEY
 * downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the map registered under that name, else
 * the one in its file, else a new one) and saves it to that file. Replies SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started in the foreground, like the
 * saver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.selberia.radioGlam.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.selberia.radioGlam.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selberia.radioGlam.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.selberia.radioGlam.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
        } catch (Exception e) {
            result = "ERROR";
        }
        reply(this, "com.selberia.radioGlam.AudioCacheUpdater.broadcast." + result, intent);
    }
}
