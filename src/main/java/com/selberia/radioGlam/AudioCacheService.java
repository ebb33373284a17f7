/*
 * Keeps a map of audio URLs to cached files, hands download, save, load and update work to
 * separate services, and follows their results through in-app broadcasts. Clients call download,
 * deleteItem and the item accessors through the binder, or send start intents handled by
 * onStartCommand; each request changes the current AudioCacheMap, and the outcome goes out as a
 * broadcast. Maps are also kept in a static collection keyed by cache file name, which outlives
 * the service instance and lets a saved or loaded map be found by name. Status changes stamp
 * lastChangeTime and successful saves stamp lastSaveTime, so the save run when the last download
 * ends writes only when something changed. activeDownloadCount and pendingDownloads grow when a
 * download is sent and shrink on the downloader's or updater's final broadcast, and the foreground
 * notification is removed when the count reaches zero.
 */
package com.selberia.radioGlam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that manages audio files within a cache
 * that are located on a different server (in a web domain).
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * A global collection of many audio caches.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    // App-local broadcast receiver.
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // App-local broadcast manager.
    LocalBroadcastManager localBroadcastManager;
    // Direct listener for item status changes.
    private StatusListener statusListener;
    /**
     * The cache file that is currently being saved.
     */
    private String savingFileName;
    /**
     * The file name used by the cache.
     */
    String currentCacheName = "";
    // A cache file waiting to be loaded.
    private String queuedFileName = "";
    /**
     * Relays the result of deleting a cached file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean isDeleted) {
            // Called by an AudioCacheMap that holds this listener, with the outcome of removing
            // one file. Success becomes a DELETED broadcast, and failure an ERROR broadcast
            // carrying a formatted message with the path.
            if (isDeleted) {
                broadcastDeleted(fromUri, path);
                return;
            }
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };
    // The cache currently in use.
    AudioCacheMap currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);

    /**
     * The cache has changes that need to be saved.
     */
    private boolean hasUnsavedChanges() {
        // Both stamps start at zero, so a fresh service reports no changes until a status change
        // happens. For example, a change at 1000 ms and a finished save at 1500 ms give false, and
        // a further change at 1600 ms gives true again.
        return lastChangeTime > lastSaveTime;
    }
    // Updates when cache changes.
    private long lastChangeTime;
    // Updates when cache is saved.
    private long lastSaveTime;
    /**
     * Notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    // How many active downloads?
    private int activeDownloadCount;
    // Which URLs are currently being downloaded?
    private Set<String> pendingDownloads;

    /**
     * The capacity of a newly created cache.
     */
    static int getCacheCapacity() {
        // Every map the service creates itself, in the field initializer, in switchCache and in
        // onCreate, gets this same capacity.
        return 1024;
    }

    /**
     * Store a cache under its file name, or remove it if the cache is null.
     */
    public static void putCache(String fileName, AudioCacheMap map) {
        // A null or empty name is ignored, so such maps are never stored. The collection is
        // created lazily as a ConcurrentHashMap, so it can be read and written from different
        // threads.
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(fileName, map);
                    return;
                }
                // Passing a null map is how a name is dropped, since a ConcurrentHashMap cannot
                // hold null values.
                audioCacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Get a stored cache by its file name.
     */
    public static AudioCacheMap getCache(String fileName) {
        // Returns null for a blank name or before anything was stored, which switchCache takes to
        // mean that no map is registered for the name yet.
        return fileName != null && fileName.length() > 0 && audioCacheMaps != null
                ? audioCacheMaps.get(fileName) : null;
    }

    /**
     * Remember that a cache file was not found.
     */
    private static void markNotFound(Context context, String fileName) {
        // Records the flag in private preferences under a key made of a fixed prefix and the file
        // name. apply writes asynchronously, so the flag may not be on disk yet when this returns.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Save a cache to a file, unless that file is already being saved.
     */
    private void saveCache(String fileName, AudioCacheMap map) {
        // The savingFileName check keeps a second save of the same file from starting while one is
        // running. The saver receiver clears it again on SAVED, CANCELLED or ERROR for that name.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, so getCache can
            // find it by that name while the save runs.
            putCache(fileName, map);
            saveIntent.putExtra("com.selberia.radioGlam.extra.FILENAME", fileName);
            savingFileName = fileName;
            // startForegroundService lets the saver start while the app is in the background on
            // newer Android versions, and it obliges the started service to call startForeground
            // soon after it starts.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Save the current cache if it has changed since the last save.
     */
    private void saveIfChanged() {
        // Saves under currentCacheName; while that name is still empty, saveCache does nothing.
        if (hasUnsavedChanges()) {
            saveCache(currentCacheName, currentCache);
        }
    }

    /**
     * Save the current cache to the given file.
     */
    final void startSave(String fileName) {
        // Unlike saveIfChanged, this writes regardless of the change stamps. A null or empty name
        // is ignored by saveCache.
        saveCache(fileName, currentCache);
    }

    /**
     * An audio file is already in the cache.
     * @param fromUri From URI (URL to audio file on a server.)
     * @param toPath To path (source path in the cache.)
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent through LocalBroadcastManager, so only receivers registered inside this app process
        // see it. The DEFAULT category matches filters that add that category, as the filters in
        // onCreate do.
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.selberia.radioGlam.AudioCache.broadcast.ALREADY_IN_CACHE");
        outgoingIntent.addCategory("android.intent.category.DEFAULT");
        outgoingIntent.putExtra("com.selberia.radioGlam.extra.FROM_URI", fromUri);
        outgoingIntent.putExtra("com.selberia.radioGlam.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(outgoingIntent);
    }
    /**
     * A file is pending download if it has been queued for
     * or has begun downloading.
     * @param fromUri The Uniform Resource Locator (URL) to the audio file.
     * @return True if the URI is pending download; false otherwise.
     */
    boolean isPending(String fromUri) {
        // The set holds URLs handed to download or reported as DOWNLOADING by the downloader.
        // Every removal sets it to null once it empties, so null simply means no pending URLs.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public boolean downloadItem(String fromUri) {
        // A plain request: an existing file is kept, nothing is auto-played and no intent is
        // fired.
        return download(fromUri, false, false, null);
    }

    public boolean deleteItem(final String fromUri) {
        // Deletion is attempted only with a current map, a non-empty URL and a network connection,
        // and only for an item flagged as downloaded. In every other case false is returned.
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isConnected()) {
            if (currentCache.isDownloaded(fromUri)) {
                final String path = currentCache.getPath(fromUri);
                // With a blank stored path the item is left as it is, but the call still returns
                // true below.
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // FileDeleter removes the file asynchronously. The flag and status are
                        // reset, and DELETED or ERROR is broadcast, only when its result arrives,
                        // after this method has already returned true.
                        new FileDeleter(new FileDeleter.DeleteResultListener() {
                            @Override
                            public void onResult(boolean isDeleted) {
                                if (isDeleted) {
                                    currentCache.setDownloaded(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // A downloaded flag with no file on disk is just cleared and the item made
                        // READY again, without any broadcast.
                        currentCache.setDownloaded(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            // Without a current map, for example after onDestroy, a placeholder from
            // CacheItem.empty is returned instead of null.
            return currentCache.get(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String fromUri) {
        // contains asks whether the map knows the URL at all, while isItemCached below checks its
        // downloaded flag. Both give false when there is no current map.
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        return false;
    }

    public boolean isItemCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(fromUri);
        }
        return false;
    }

    public String getItemPath(String fromUri) {
        // Returns an empty string rather than null when there is no current map, as getItemName
        // and getCacheDirectory do.
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        }
        return "";
    }

    public String getItemName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getName(fromUri);
        }
        return "";
    }

    /**
     * The full path of a cached file, by its name in the cache directory.
     */
    public String getCacheFilePath(String fileName) {
        // Joins the name to the current map's directory without checking that the file exists.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public void setItemStatus(String fromUri, CacheItem.Status status) {
        // Setters go straight to the current map and are silently skipped when there is none. When
        // the map reports a status change through its statusListener, broadcastStatusListener
        // stamps the change time.
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    public void setItemFlag(String fromUri, boolean flag) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, flag);
        }
    }

    public void setItemSize(String fromUri, int size) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, size);
        }
    }

    public void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(fromUri, size, status);
        }
    }

    /**
     * The details of the cache are loaded into memory and ready for queries.
     *
     * @param fileName The name of the cache file.
     */
    void broadcastLoaded(String fileName) {
        // Receivers get only the file name and read the loaded items through the item accessors.
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.selberia.radioGlam.AudioCache.broadcast.LOADED");
        outgoingIntent.addCategory("android.intent.category.DEFAULT");
        outgoingIntent.putExtra("com.selberia.radioGlam.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(outgoingIntent);
    }
    /**
     * Loading or saving of a cache file was cancelled.
     *
     * @param fileName The name of the cache file.
     */
    final void broadcastCancelled(String fileName) {
        // Used for cancelled saves and cancelled loads alike, so receivers can tell them apart
        // only by the file name.
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.selberia.radioGlam.AudioCache.broadcast.CANCELLED");
        outgoingIntent.addCategory("android.intent.category.DEFAULT");
        outgoingIntent.putExtra("com.selberia.radioGlam.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(outgoingIntent);
    }
    /**
     * A cached file was deleted.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.selberia.radioGlam.AudioCache.broadcast.DELETED");
        outgoingIntent.addCategory("android.intent.category.DEFAULT");
        outgoingIntent.putExtra("com.selberia.radioGlam.extra.FROM_URI", fromUri);
        outgoingIntent.putExtra("com.selberia.radioGlam.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(outgoingIntent);
    }
    /**
     * A general error occurred.
     */
    final void broadcastError() {
        // Shares the ERROR action with broadcastErrorMessage but carries an empty FILE and no
        // ERROR_MESSAGE, which lets receivers tell a general failure from one tied to a URL.
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.selberia.radioGlam.AudioCache.broadcast.ERROR");
        outgoingIntent.addCategory("android.intent.category.DEFAULT");
        outgoingIntent.putExtra("com.selberia.radioGlam.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(outgoingIntent);
    }
    /**
     * An error occurred for a file.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        // Carries the message and the URL (under FILE) it belongs to.
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.selberia.radioGlam.AudioCache.broadcast.ERROR");
        outgoingIntent.addCategory("android.intent.category.DEFAULT");
        outgoingIntent.putExtra("com.selberia.radioGlam.extra.ERROR_MESSAGE", message);
        outgoingIntent.putExtra("com.selberia.radioGlam.extra.FILE", fromUri);
        this.localBroadcastManager.sendBroadcast(outgoingIntent);
    }
    /**
     * The cache is being switched.
     *
     * @param keepData If true, merge the items of the previous cache
     *                 into the new cache.
     */
    void switchCache(String newFileName, boolean keepData) {
        // A name with no registered map gets a new empty map, which is registered at once and then
        // loaded from its file. The LOADED broadcast for this name calls this method again, and
        // that call finds the registered map.
        AudioCacheMap registered = getCache(newFileName);
        if (registered == null) {
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            // The new map needs the status listener here, because onCreate attached it only to the
            // map that was current then.
            currentCache.statusListener = broadcastStatusListener;
            putCache(newFileName, currentCache);
            // Load the cache file.
            startLoad(newFileName);
        } else {
            // Listeners are reattached because a map from the static collection may hold listeners
            // of an earlier service instance, or none at all, since onDestroy clears them.
            registered.deleteListener = deleteListener;
            registered.statusListener = broadcastStatusListener;
            // Copy the details of the previous map into the new map.
            if (keepData && currentCache != null && registered != currentCache) {
                registered.merge(currentCache);
            }
            currentCache = registered;
        }
        // Update new name.
        currentCacheName = newFileName;
    }
    /**
     * The listener for changes in item status.
     */
    private StatusListener broadcastStatusListener =
            new StatusListener() {
                // broadcastStatusListener is initialised after currentCache, so the first map gets
                // it only in onCreate.
                @Override
                public void onStatusChanged(String fromUri, CacheItem.Status status) {
                    // Update the last change time.
                    // A change to status will correlate to a change in data.
                    lastChangeTime = System.currentTimeMillis();
                    // Every status change counts as a data change. The stamp set above makes
                    // hasUnsavedChanges true until the next successful save, and the status goes
                    // out by its enum name.
                    Intent outgoingIntent = new Intent();
                    outgoingIntent.setAction("com.selberia.radioGlam.AudioCache.broadcast.STATUS_CHANGE");
                    outgoingIntent.addCategory("android.intent.category.DEFAULT");
                    outgoingIntent.putExtra("com.selberia.radioGlam.extra.STATUS", status.name());
                    outgoingIntent.putExtra("com.selberia.radioGlam.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(outgoingIntent);
                    // Direct event-handler listener.
                    if (statusListener != null) {
                        // The direct listener is called after the broadcast, and only when one is
                        // set.
                        statusListener.onStatusChanged(fromUri, status);
                    }
                }
            };
    public boolean download(final String fromUri, boolean overwrite, boolean play,
                            PendingIntent pendingIntent) {
        // A URL that is already pending returns true at once, so repeated requests neither send a
        // second download nor raise the download count twice.
        if (isPending(fromUri)) {
            return true;
        }
        // Start downloading.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Check current cache: If the file exists already, notify.
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                // This path is taken only when overwrite is false and the item is flagged as
                // downloaded. If the file is still on disk, the status goes back to READY and
                // ALREADY_IN_CACHE is sent instead of downloading. A flag whose file is missing
                // falls through to a new download.
                final String existingPath = currentCache.getPath(fromUri);
                File existingPathFile = new File(existingPath);
                if (existingPathFile.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, existingPath);
                    return true;
                }
            }
            // Without a connection nothing is queued and false is returned, the same as for a
            // blank URL or a missing map.
            if (NetworkChecker.isConnected()) {
                // Add the item to the list of items queued for processing.
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Create directory just in case. It won't hurt.
                String cacheDir = currentCache.getDirectory();
                File cacheDirectory = new File(cacheDir);
                // mkdirs returns false when the directory already exists, and its result is not
                // needed here.
                cacheDirectory.mkdirs();
                // Get a target path.
                String toPath = currentCache.createPath(fromUri);
                // The path is stored on the item before the request is built, and the request
                // reads it back from the map.
                currentCache.setPath(fromUri, toPath);
                // Set download parameters.
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.selberia.radioGlam.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.selberia.radioGlam.extra.TO_PATH", currentCache.getPath(fromUri));
                // Audio only.
                downloadIntent.putExtra("com.selberia.radioGlam.extra.ACCEPT_HEADER", "audio/*");
                // Auto-play if true.
                downloadIntent.putExtra("com.selberia.radioGlam.extra.AUTOPLAY", play);
                // Which cache is this associated with?
                downloadIntent.putExtra("com.selberia.radioGlam.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                // Create a timestamp, and attach it to the request.
                downloadIntent.putExtra("com.selberia.radioGlam.extra.TIMESTAMP", System.currentTimeMillis());
                // The PendingIntent travels with the request. FileDownloaderReceiver reads it back
                // from the DOWNLOADED broadcast and fires it when AUTOPLAY is set.
                if (pendingIntent != null) {
                    // Add the intent to broadcast back.
                    downloadIntent.putExtra("com.selberia.radioGlam.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // Do not overwrite.
                downloadIntent.putExtra("com.selberia.radioGlam.extra.OVERWRITE", false);
                // Do not accept text/html.
                ArrayList<String> arrayList = new ArrayList<>();
                // The overwrite argument only decides whether the in-cache shortcut above is
                // skipped. The request itself always asks the downloader not to overwrite, and it
                // lists text/html as a type to refuse.
                arrayList.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.selberia.radioGlam.extra.UNACCEPTABLE_MIME_TYPES",
                        arrayList
                );
                // Activate a foreground notification; the download's end lowers the count again.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // Submit download service request.
                startService(downloadIntent);
                // Add pending download list.
                addPendingDownload(fromUri);
                // By this point the count has been raised, the service put in the foreground with
                // empty content text and the URL added to pendingDownloads. The downloader's or
                // updater's final DOWNLOADED, CANCELLED or ERROR broadcast undoes each of these.
                // For example, two calls leave the count at 2, and the notification stays until
                // both finish.
                return true;
            }
        }
        return false;
    }
    /**
     * Get the NotificationCompat Builder (create if necessary)
     *
     * @return NotificationCompat.Builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so setContentText and setProgress in the progress handler change
        // this shared builder, and every later build carries them. The channel id matches the
        // channel created in onCreate.
        if (notificationBuilder == null) {
            // Notify of the download.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Add a URL to the list of pending downloads.
     * @param url The URL to download.
     */
    private void addPendingDownload(String url) {
        // ArraySet keeps one entry per URL. Adding the same URL in download and again on
        // DOWNLOADING therefore does not grow the set.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }
    /**
     * Start the foreground service.
     * @param notification The notification.
     */
    private void startForegroundNotification(Notification notification) {
        // The count rises on each call, while startForeground is repeated with the same id. There
        // is one notification however many downloads run, and the progress handler posts to that
        // same id.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * @param fileName The name of the cache file to load.
     */
    final void startLoad(String fileName) {
        // A name equal to loadingFileName is skipped, so the same file is not loaded twice at
        // once. The loader receiver clears loadingFileName on LOADED, CANCELLED, FILE_NOT_FOUND or
        // ERROR for that name outside a merge.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent mapIntent = new Intent(this, AudioCacheLoader.class);
            mapIntent.putExtra("com.selberia.radioGlam.extra.FILENAME", fileName);
            // Set file loading flag.
            loadingFileName = fileName;
            startService(mapIntent);
            // Loading.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }
    /**
     * A file was downloaded successfully.
     * @param fromUri The file source URL.
     * @param filePath The destination path.
     */
    final void broadcastDownloaded(String fromUri, String filePath) {
        // Sent both for a finished download of the current cache and for one recorded by the
        // updater.
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.selberia.radioGlam.AudioCache.broadcast.DOWNLOADED");
        outgoingIntent.addCategory("android.intent.category.DEFAULT");
        outgoingIntent.putExtra("com.selberia.radioGlam.extra.FROM_URI", fromUri);
        outgoingIntent.putExtra("com.selberia.radioGlam.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(outgoingIntent);
    }
    /**
     * Receiver for file download broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the downloader's five broadcasts. An event is acted on when it names the current
         * cache, or when its URL is known to the current map, so a download started for an earlier
         * cache still updates this map if the map holds the URL.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action to relay.
            final String action = intent.getAction();
            // Get file cache name associated with this.
            String fileName = intent.getStringExtra("com.selberia.radioGlam.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache name sent with the request to currentCacheName, which may have
            // changed since download was called.
            boolean isCurrent = (fileName != null && fileName.equals(currentCacheName));
            if ("com.selberia.radioGlam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radioGlam.extra.FROM_URI");
                // Ignore files that are not in the current cache.
                if (fromUri != null && fromUri.length() > 0) {
                    // Re-adding the URL changes nothing for one already in the set, and makes
                    // isPending true for one that was not in it.
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String filePath = intent.getStringExtra("com.selberia.radioGlam.extra.TO_PATH");
                        // Note that the file is downloading.
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Add the URL to the list of pending downloads.
                        addPendingDownload(fromUri);
                        Intent outgoingIntent = new Intent();
                        outgoingIntent.setAction("com.selberia.radioGlam.AudioCache.broadcast.DOWNLOADING");
                        outgoingIntent.addCategory("android.intent.category.DEFAULT");
                        outgoingIntent.putExtra("com.selberia.radioGlam.extra.FROM_URI", fromUri);
                        outgoingIntent.putExtra("com.selberia.radioGlam.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(outgoingIntent);
                    }
                }
            }
            if ("com.selberia.radioGlam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radioGlam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Set the file as downloaded in the current list.
                    if (isCurrent || currentCache.contains(fromUri)) {
                        // Get target file path.
                        final String filePath = intent.getStringExtra("com.selberia.radioGlam.extra.TO_PATH");
                        // The flag is set before the status, so anything reacting to a reported
                        // DOWNLOADED status already finds the item flagged as cached.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Check for auto-play, and also check
                        // for an intent to notify.
                        if (intent.getBooleanExtra("com.selberia.radioGlam.extra.AUTOPLAY", false)) {
                            // Play the file.
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.selberia.radioGlam.extra.AUTOPLAY_INTENT");
                            // A cancelled PendingIntent throws CanceledException, which is
                            // swallowed so that the completion bookkeeping below still runs.
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored.
                                }
                            }
                        }
                        // Computed before the URL is removed below, because isPending would be
                        // false afterwards and the count would never drop.
                        boolean removeFromPending = (isCurrent || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        // With two downloads running, the count goes from 2 to 1 and the
                        // notification stays. The second completion takes it to 0, starts a save
                        // if anything changed and removes the foreground notification. Clamping at
                        // zero keeps extra completions from driving the count negative.
                        if (removeFromPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download made for another cache also goes to the updater, so that cache's
                    // stored data records it. This runs in addition to the branch above when the
                    // current map holds the same URL.
                    if (!isCurrent) {
                        final String filePath = intent.getStringExtra("com.selberia.radioGlam.extra.TO_PATH");
                        // Update the cache the download belongs to.
                        if (fileName == null || fileName.isEmpty() ||
                                fromUri == null || fromUri.isEmpty() ||
                                filePath == null || filePath.isEmpty()) {
                            // Without the cache name, URL and path the updater has nothing to key
                            // on, so the event is dropped.
                            return;
                        }
                        Intent updaterIntent = new Intent(
                                "com.selberia.radioGlam.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                        );
                        if (intent != null) {
                            // All original extras, including AUTOPLAY and its PendingIntent, are
                            // copied first. The updater receiver reads those from the updater's
                            // SAVED broadcast, and the three puts below set the keys the updater
                            // works with.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        // Be sure to apply the correct file and path.
                        updaterIntent.putExtra("com.selberia.radioGlam.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.selberia.radioGlam.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.selberia.radioGlam.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.selberia.radioGlam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radioGlam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        // Missing byte counts default to 0.
                        long fileProgressBytes = intent.getLongExtra("com.selberia.radioGlam.extra.PROGRESS_BYTES", 0L);
                        long fileTotalBytes = intent.getLongExtra("com.selberia.radioGlam.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.selberia.radioGlam.extra.TO_PATH");
                        // Get file name.
                        String fileShortName = "";
                        // The short name is the part after the last '/', or after the last
                        // backslash when there is no '/'. For example, "/cache/audio/track.mp3"
                        // gives "track.mp3", and a path without a separator is used as it is.
                        if (toPath != null) {
                            fileShortName = toPath;
                            int lastSlash = fileShortName.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = fileShortName.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                fileShortName = fileShortName.substring(lastSlash + 1);
                            }
                        }
                        // Update the notification.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(fileShortName)
                                        .setProgress((int) fileTotalBytes, (int) fileProgressBytes, false)
                                        .build();
                        // setProgress takes the total as its maximum and the bytes so far as the
                        // progress, both cast to int. Posting under the foreground id replaces the
                        // ongoing download notification instead of adding another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.selberia.radioGlam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radioGlam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Relay this to the current cache.
                    if (isCurrent || currentCache.contains(fromUri)) {
                        // Mark as cancelled.
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // The pending entry and the download count are released just as on
                        // completion. If the map reports the CANCELLED status, the change stamp
                        // makes the save at zero write something.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.selberia.radioGlam.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radioGlam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Relay this to the current cache.
                    if (isCurrent || currentCache.contains(fromUri)) {
                        // Mark as error.
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        // An error that comes with a message is relayed with that message. Without
                        // one, a general ERROR with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.selberia.radioGlam.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent outgoingIntent = new Intent();
                            outgoingIntent.setAction("com.selberia.radioGlam.AudioCache.broadcast.ERROR");
                            outgoingIntent.addCategory("android.intent.category.DEFAULT");
                            outgoingIntent.putExtra("com.selberia.radioGlam.extra.ERROR_MESSAGE", errorMessage);
                            outgoingIntent.putExtra("com.selberia.radioGlam.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(outgoingIntent);
                        } else {
                            broadcastError();
                        }
                        // Same release of the pending entry and the count as for a completed or
                        // cancelled download.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }
    /**
     * Service life cycle: Initialize when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcast manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26). The channel is low
        // importance and is hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Create at least a default empty map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // Replaces a missing map, or the shared EMPTY placeholder, with a fresh map.
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        // Set here because broadcastStatusListener is declared after currentCache and is still
        // null when the field initializer creates the first map.
        currentCache.statusListener = broadcastStatusListener;
        // Set up a listener for downloads.
        if (downloaderReceiver == null) {
            // The filter lists every downloader action that FileDownloaderReceiver handles, each
            // with the DEFAULT category.
            IntentFilter filter = new IntentFilter("com.selberia.radioGlam.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selberia.radioGlam.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selberia.radioGlam.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selberia.radioGlam.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioGlam.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Set up a listener for cache write events.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selberia.radioGlam.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selberia.radioGlam.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioGlam.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Any leftover in-progress save marker is cleared when the receiver is registered.
                savingFileName = "";
            }
        }
        // Set up a listener for cache read events.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selberia.radioGlam.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selberia.radioGlam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selberia.radioGlam.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioGlam.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Any leftover in-progress load marker is cleared in the same way.
                loadingFileName = "";
            }
        }
        // Set up a listener for cache update events.
        if (updaterReceiver == null) {
            // Updater events use the same SAVED, CANCELLED and ERROR action names as the saver,
            // but under their own prefix, and they carry the URL under KEY.
            IntentFilter filter = new IntentFilter("com.selberia.radioGlam.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.selberia.radioGlam.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioGlam.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    /**
     * Service life cycle: Uninitialize when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Unbind the receivers.
        if (downloaderReceiver != null) {
            // The receivers are removed first, so no late broadcast reaches a service that is
            // being torn down.
            this.localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is cleared before saveIfChanged below, so the guard in saveCache
            // cannot block that final save. Its SAVED result is not handled here, because the
            // saver receiver is gone by then.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save any unsaved changes.
        saveIfChanged();
        // Discard cache.
        if (currentCache != null) {
            // The map can stay reachable through the static collection after the service is
            // destroyed, so its listeners are cleared to stop it calling back into this instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
            currentCache = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the default behaviour runs; the cache is not trimmed on low memory.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Start command to start, save or load the cache, download or delete a file.
     *
     * @param intent  Intent with the action to perform.
     * @param flags   Ignored.
     * @param startId Ignored.
     * @return Service.START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action picks one branch. START and SET_ITEM do nothing beyond keeping the service
        // started, and unknown actions are ignored.
        final String action = intent.getAction();
        // Start service.
        if (action.equals("com.selberia.radioGlam.AudioCache.action.START")) {
            // Nothing to do.
        } else
            // Save cache.
            if (action.equals("com.selberia.radioGlam.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.selberia.radioGlam.extra.FILENAME");
                // A missing name falls back to currentCacheName. If both are empty, startSave gets
                // a blank name and saveCache ignores it.
                if (fileName == null || fileName.length() == 0) {
                    if (currentCacheName != null && currentCacheName.length() > 0) {
                        fileName = currentCacheName;
                    }
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.selberia.radioGlam.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED, the save runs only when a status change came after the
                // last successful save.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    startSave(fileName);
                }
            } else
                // Load cache.
                if (action.equals("com.selberia.radioGlam.AudioCache.action.LOAD_CACHE")) {
                    String fileName = intent.getStringExtra("com.selberia.radioGlam.extra.FILENAME");
                    // Same fallback to the current cache name as for saving. startLoad then skips
                    // a name that is already loading.
                    if (fileName == null || fileName.length() == 0) {
                        if (currentCacheName != null && currentCacheName.length() > 0) {
                            fileName = currentCacheName;
                        }
                    }
                    startLoad(fileName);
                } else
                    // Set the status of a single item.
                    if (action.equals("com.selberia.radioGlam.AudioCache.action.SET_ITEM")) {
                        // Not handled.
                    } else
                        // Download.
                        if (action.equals("com.selberia.radioGlam.AudioCache.action.DOWNLOAD")) {
                            String fromUri = intent.getStringExtra("com.selberia.radioGlam.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra(
                                    "com.selberia.radioGlam.extra.OVERWRITE", false);
                            boolean autoplay = intent.getBooleanExtra(
                                    "com.selberia.radioGlam.extra.AUTOPLAY", false);
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.selberia.radioGlam.extra.AUTOPLAY_INTENT");
                            // The result of download is not reported to the sender here; the
                            // outcome reaches listeners through the broadcasts.
                            download(fromUri, overwrite, autoplay, pendingIntent);
                        } else
                            // Delete.
                            if (action.equals("com.selberia.radioGlam.AudioCache.action.DELETE")) {
                                String fromUri = intent.getStringExtra(
                                        "com.selberia.radioGlam.extra.FROM_URI");
                                // The result of deleteItem is not returned here either; the
                                // outcome arrives later as DELETED or ERROR.
                                deleteItem(fromUri);
                            }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still waiting to be delivered.
        return START_NOT_STICKY;
    }
    /**
     * A receiver to handle cache saving events.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only results for the file in savingFileName are handled, so a stale broadcast from an
         * earlier save is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selberia.radioGlam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radioGlam.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves the save stamp. After a cancellation or an
                    // error, hasUnsavedChanges stays true, and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent outgoingIntent = new Intent();
                    outgoingIntent.setAction("com.selberia.radioGlam.AudioCache.broadcast.SAVED");
                    outgoingIntent.addCategory("android.intent.category.DEFAULT");
                    outgoingIntent.putExtra("com.selberia.radioGlam.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(outgoingIntent);
                    savingFileName = "";
                    // Are there any queued loads to start?
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.selberia.radioGlam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radioGlam.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // Are there any queued loads to start?
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.selberia.radioGlam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radioGlam.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // Are there any queued loads to start?
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    /**
     * A receiver to handle cache update events.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the updater's results for downloads forwarded by FileDownloaderReceiver; the URL
         * arrives under KEY and the path under PATH.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selberia.radioGlam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radioGlam.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String filePath = intent.getStringExtra("com.selberia.radioGlam.extra.PATH");
                // Check for auto-play, and also check
                // for an intent to notify.
                if (intent.getBooleanExtra("com.selberia.radioGlam.extra.AUTOPLAY", false)) {
                    // Play the file.
                    PendingIntent pendingIntent =
                            intent.getParcelableExtra("com.selberia.radioGlam.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignored.
                        }
                    }
                }
                // Mark download as complete in the pending downloads.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // For a URL that is still pending, this is where the download counts as
                    // finished. The DOWNLOADED broadcast is sent and the count released, as in
                    // FileDownloaderReceiver. For other URLs only the broadcast goes out.
                    broadcastDownloaded(fromUri, filePath);
                    // Update active download count.
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // Broadcast.
                    broadcastDownloaded(fromUri, filePath);
                }
            } else if ("com.selberia.radioGlam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation only releases the pending entry and the count; no broadcast is sent
                // for it here.
                String fromUri = intent.getStringExtra("com.selberia.radioGlam.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Remove from pending list.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.selberia.radioGlam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Errors are handled like cancellations: the entry and the count are released,
                // with no broadcast.
                String fromUri = intent.getStringExtra("com.selberia.radioGlam.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Remove from pending list.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * The cache file that is currently being loaded.
     */
    private String loadingFileName;
    /**
     * A receiver to handle broadcasts from the cache loader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * The MERGE_AND_DELETE flag separates two jobs. One loads the current cache. The other
         * absorbs another cache file into the current one and then removes that file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selberia.radioGlam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radioGlam.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                // Merge the loaded cache into the current one and delete its file.
                if (intent.getBooleanExtra("com.selberia.radioGlam.extra.MERGE_AND_DELETE", false)) {
                    // relay stays false unless a registered map is found for a name other than the
                    // current one, so otherwise nothing is broadcast.
                    boolean relay = false;
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentCacheName)) {
                        AudioCacheMap map = getCache(fileName);
                        if (map != null) {
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = broadcastStatusListener;
                                // Copy the details of the previous map into the loaded map.
                                if (map != currentCache && currentCache != null) {
                                    // The current map's items are merged into the loaded map. That
                                    // map then becomes current and replaces the old map under
                                    // currentCacheName.
                                    map.merge(currentCache);
                                }
                                // Set new cache as current.
                                currentCache = map;
                                // Store it under the current cache name.
                                putCache(currentCacheName, currentCache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the absorbed cache file is looked for and deleted;
                            // the delete result is not used.
                            File file = getFileStreamPath(fileName);
                            final String absolutePath = file.getAbsolutePath();
                            // Delete the loaded cache file.
                            if (file.exists()) {
                                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean isDeleted) {
                                    }
                                });
                                fileDeleter.execute(absolutePath);
                            }
                            // Mark file as not found.
                            markNotFound(AudioCacheService.this, fileName);
                            // Drop the stored map.
                            if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
                                // After deletion, the name is marked not found and dropped from
                                // the static collection, so getCache no longer returns the
                                // absorbed map under its old name.
                                audioCacheMaps.remove(fileName);
                            }
                            relay = true;
                        }
                    }
                    if (relay) {
                        // The merged data has not been saved yet, so the change stamp moves
                        // forward to make the next saveIfChanged write it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else
                    // Only switch if the loaded file is the current cache.
                    if (fileName.equals(currentCacheName)) {
                        // A finished load for a name that is no longer current is ignored.
                        // Otherwise, switchCache with keepData true merges the items gathered so
                        // far into the loaded map.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            // No longer queued.
                            queuedFileName = "";
                        }
                        // The stamp makes the loaded and merged map count as changed until it is
                        // saved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
            } else if ("com.selberia.radioGlam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radioGlam.extra.FILENAME");
                // Only a cancellation for the file being loaded is relayed and frees
                // loadingFileName.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.selberia.radioGlam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radioGlam.extra.FILENAME");
                // Track cache files not found.
                // Broadcast this if not relative to deleting the previous cache.
                if (intent.getBooleanExtra("com.selberia.radioGlam.extra.MERGE_AND_DELETE", false)) {
                    // A missing file during a merge only records the name as not found. A missing
                    // file for a normal load is reported as an error and frees loadingFileName.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.selberia.radioGlam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radioGlam.extra.FILENAME");
                // Broadcast this if not relative to deleting the previous cache.
                if (!intent.getBooleanExtra("com.selberia.radioGlam.extra.MERGE_AND_DELETE", false)) {
                    // Errors during a merge produce no broadcast; only a failed normal load of the
                    // file being loaded is reported.
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
