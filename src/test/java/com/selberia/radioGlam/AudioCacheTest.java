package com.selberia.radioGlam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The audio cache service, its file services, and the screen's cache scan. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.selberia.radioGlam.";
    private static final String FILES = "http://127.0.0.1:8765/files/";
    /**
     * The cache names the tests touch: the current cache, the old one the screen merges, and the
     * other download target.
     */
    private static final String[] NAMES = {"audio_cache.dat", "Radio169349_cache.dat", "other.dat"};

    private Application app;
    private AudioCacheService cache;
    /** "Sender.EVENT uri-or-file" of each broadcast seen; PROGRESS records the notification's progress. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the package prefix and ".broadcast", so
            // "com.selberia.radioGlam.AudioCache.broadcast.DOWNLOADED" becomes
            // "AudioCache.DOWNLOADED", the form the tests await.
            String event = intent.getAction().substring(P.length()).replace(".broadcast", "");
            String uri = intent.getStringExtra(P + "extra.FROM_URI");
            // A progress broadcast is recorded as done/max read from the download notification;
            // with no notification posted the uri becomes null.
            if (event.endsWith("PROGRESS")) {
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                uri = n == null ? null : n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
            // Falls back to the FILENAME extra, which is the key for cache-file events such as
            // LOADED or SAVED.
            events.add(event + " " + (uri != null ? uri : intent.getStringExtra(P + "extra.FILENAME")));
        }
    };

    @Before
    public void setUp() {
        for (String name : NAMES) {
            AudioCacheService.putCache(name, null);
        }
        // install binds the services first, so service() below returns the very instance the sent
        // intents reach.
        AndroidHost.install();
        app = RuntimeEnvironment.getApplication();
        cache = AndroidHost.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "FileDownloader.broadcast.PROGRESS", "AudioCacheSaver.broadcast.CANCELLED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR"}) {
            filter.addAction(P + event);
        }
        // The filter must hold CATEGORY_DEFAULT, or broadcasts that carry that category would not
        // match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // AndroidHost keeps its services in a static map, so they are destroyed here to keep one
        // test's state out of the next.
        AndroidHost.reset();
    }

    private void send(Class<?> service, String action, String extra, String value) {
        // A null action sends the intent with only its extras, which is how the loader and saver
        // are started below; every intent also carries a TIMESTAMP extra.
        app.startService(new Intent(action == null ? null : P + action, null, app, service)
                .putExtra(P + "extra." + extra, value)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
    }

    private void await(String event) {
        AndroidHost.await(() -> events.contains(event));
    }

    /** DOWNLOAD goes through FileDownloader into the cache folder; DELETE removes the file. */
    @Test
    public void downloadFillsCacheFolderAndDeleteEmptiesIt() {
        String uri = FILES + "song.wav";
        send(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "FROM_URI", uri);
        await("AudioCache.DOWNLOADED " + uri);
        File file = new File(cache.getItemPath(uri));
        assertTrue(events.contains("AudioCache.DOWNLOADING " + uri));
        // At the end both done and max equal the file's length, so progress reached the whole
        // file.
        assertTrue(events.contains("FileDownloader.PROGRESS " + file.length() + "/" + file.length()));
        assertTrue(cache.isItemCached(uri));
        assertEquals(new File(cache.getCacheDirectory(), "song.wav"), file);
        // Longer than 44 bytes, the size of a WAV header, so some audio was written after it.
        assertTrue(file.length() > 44);
        // A request for a file already cached downloads nothing and leaves no notification behind.
        send(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "FROM_URI", uri);
        // run rather than await, as a second request for a cached file raises no event to wait
        // for.
        AndroidHost.run();
        assertTrue(shadowOf(cache).isForegroundStopped());

        send(AudioCacheService.class, "AudioCache.action.DELETE", "FROM_URI", uri);
        await("AudioCache.DELETED " + uri);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(uri));
    }

    /**
     * The started screen switches the cache to audio_cache.dat and merges the old
     * Radio169349_cache.dat into it once; the cache saves and loads its file; a download for another
     * cache is written to that cache's file.
     */
    @Test
    public void screenMergesOldCacheAndCacheFilesFollowDownloads() throws Exception {
        String old = FILES + "old.wav";
        AudioCacheMap oldMap = new AudioCacheMap(8, null);
        oldMap.setDownloaded(old, true);
        oldMap.save(app, "Radio169349_cache.dat");
        // Launching the screen starts the switch and the merge; the old file's LOADED event marks
        // the merge as done.
        AndroidHost.launch();
        await("AudioCache.LOADED Radio169349_cache.dat");
        assertFalse(app.getFileStreamPath("Radio169349_cache.dat").exists());
        assertEquals("audio_cache.dat", cache.currentCacheName);
        assertTrue(cache.isItemCached(old));
        // Once merged, the old file is gone and a notfound_ preference is set under its name.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio169349_cache.dat", false));

        // An empty FILENAME acts on the current cache, as the awaited "SAVED audio_cache.dat"
        // shows.
        send(AudioCacheService.class, "AudioCache.action.SAVE_CACHE", "FILENAME", "");
        await("AudioCache.SAVED audio_cache.dat");
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isDownloaded(old));
        send(AudioCacheService.class, "AudioCache.action.LOAD_CACHE", "FILENAME", "");
        await("AudioCache.LOADED audio_cache.dat");
        assertTrue(cache.isItemCached(old));

        String uri = FILES + "other.wav";
        // The download begins under audio_cache.dat and the cache switches to other.dat before it
        // ends. The finished item is then missing from the current cache but is saved, with its
        // file, in audio_cache.dat.
        cache.downloadItem(uri);
        cache.switchCache("other.dat", false);
        await("AudioCache.DOWNLOADED " + uri);
        assertFalse(cache.isItemCached(uri));
        AudioCacheMap saved = AudioCacheMap.load(app, "audio_cache.dat");
        assertTrue(saved.isDownloaded(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
    }

    /**
     * Back on the screen, its scan unflags a cached station whose file is gone and flags one
     * whose file is there.
     */
    @Test
    public void screenScanSettlesCacheFlagsWithFiles() throws Exception {
        // Mounts external storage before the screen starts, as the cache directory is used below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Radio169349> screen = AndroidHost.launch();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Waits until the screen lists its four stations; only items 0 and 1 are used.
        AndroidHost.await(() -> list.getAdapter().getItemCount() == 4);
        String gone = ((AudioTrackAdapter) list.getAdapter()).getItem(0).uri;
        String there = ((AudioTrackAdapter) list.getAdapter()).getItem(1).uri;
        File dir = new File(cache.getCacheDirectory());
        dir.mkdirs();
        // Only "two" is created: gone points at the missing "one" yet is flagged, while there
        // points at an existing file and is marked DOWNLOADED.
        new File(dir, "two").createNewFile();
        cache.currentCache.setPath(gone, new File(dir, "one").getPath());
        cache.setItemFlag(gone, true);
        cache.currentCache.setPath(there, new File(dir, "two").getPath());
        cache.setItemStatus(there, CacheItem.Status.DOWNLOADED);
        // Stopping and restarting brings the screen back, which is when its scan runs.
        screen.stop().start();
        AndroidHost.await(() -> !cache.isItemCached(gone) && cache.isItemCached(there));
    }

    /** FileDownloader refuses HTML, stops on CANCEL, and no download starts offline. */
    @Test
    public void downloaderRefusesHtmlStopsOnCancelAndNeedsNetwork() {
        String page = "http://127.0.0.1:8765/7.html";
        cache.downloadItem(page);
        AndroidHost.await(() -> cache.getItem(page).status == CacheItem.Status.ERROR);
        assertFalse(new File(cache.getItemPath(page)).exists());

        // An endless stream never finishes, so only CANCEL ends it; neither the file nor its .part
        // file may remain.
        String stream = "http://127.0.0.1:8765/stream/endless";
        cache.downloadItem(stream);
        send(FileDownloader.class, "FileDownloader.action.CANCEL", "FROM_URI", stream);
        AndroidHost.await(() -> cache.getItem(stream).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getItemPath(stream)).exists());
        assertFalse(new File(cache.getItemPath(stream) + ".part").exists());

        // With no active network, downloadItem returns false and the service leaves the
        // foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadItem(FILES + "offline.wav"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** Past its capacity the map deletes the least recently used item's file and reports it. */
    @Test
    public void mapEvictsLeastRecentlyUsedFileAndMergesOthersItems() throws Exception {
        // Capacity 2, with the cache's own delete listener, so an eviction sends
        // AudioCache.DELETED with the item's key.
        AudioCacheMap map = new AudioCacheMap(2, cache.currentCache.deleteListener);
        File file = new File(app.getFilesDir(), "a.wav");
        assertTrue(file.createNewFile());
        map.setPath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.Status.QUEUED);
        // Touching a makes b the least recently used: adding c evicts b, leaving a and c. Adding d
        // then evicts a, whose file is deleted.
        map.getStatus("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertFalse(map.contains("b"));
        map.setStatus("d", CacheItem.Status.QUEUED);
        await("AudioCache.DELETED a");
        assertFalse(file.exists());
        assertFalse(map.contains("a"));

        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("c", CacheItem.Status.DOWNLOADED);
        other.setStatus("e", CacheItem.Status.READY);
        // map now holds c as QUEUED and d; the merge takes other's DOWNLOADED for c and adds e,
        // which map lacked.
        map.merge(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("c"));
        assertTrue(map.contains("e"));
    }

    /** The loader replies FILE_NOT_FOUND and ERROR; the saver of an unregistered cache replies CANCELLED. */
    @Test
    public void saverAndLoaderReplyFailures() throws Exception {
        try (FileOutputStream out = app.openFileOutput("bad.dat", 0)) {
            out.write("not a cache".getBytes());
        }
        // missing.dat does not exist, bad.dat holds text that is no cache, and unregistered.dat
        // was never put. All three are sent before any await, and events keeps every entry, so
        // their order does not matter.
        send(AudioCacheLoader.class, null, "FILENAME", "missing.dat");
        send(AudioCacheLoader.class, null, "FILENAME", "bad.dat");
        send(AudioCacheSaver.class, null, "FILENAME", "unregistered.dat");
        await("AudioCacheLoader.FILE_NOT_FOUND missing.dat");
        await("AudioCacheLoader.ERROR bad.dat");
        await("AudioCacheSaver.CANCELLED unregistered.dat");
    }
}
