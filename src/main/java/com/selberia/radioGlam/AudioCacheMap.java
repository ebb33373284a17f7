package com.selberia.radioGlam;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of remote audio files, keyed by their URI. It keeps at most capacity items:
 * past that it drops the least recently used one and deletes its cached file. Its methods are
 * synchronized, since the service, the screen's scan and the cache file services share it.
 */
public class AudioCacheMap {
    /**
     * Told when the file of a dropped item was deleted, or could not be.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean isDeleted);
    }

    /**
     * A map that stands for "no cache".
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    // Access order, so the eldest entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            final String fromUri = eldest.getKey();
            final String path = eldest.getValue().path;
            if (eldest.getValue().downloaded && path.length() > 0) {
                new FileDeleter(new FileDeleter.DeleteResultListener() {
                    @Override
                    public void onResult(boolean isDeleted) {
                        if (deleteListener != null) {
                            deleteListener.onDeleted(fromUri, path, isDeleted);
                        }
                    }
                }).execute(path);
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The item of the URI, created if the map does not hold it.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The item of the URI, or CacheItem.empty() when the map does not hold it.
     */
    public synchronized CacheItem get(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        return get(fromUri).status;
    }

    /**
     * Sets the status of the item, telling the status listener when it changes.
     */
    public void setStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized boolean isDownloaded(String fromUri) {
        return get(fromUri).downloaded;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    public synchronized String getPath(String fromUri) {
        return get(fromUri).path;
    }

    /**
     * Sets the full path of the item's cached file, and with it the file's name.
     */
    public synchronized void setPath(String fromUri, String path) {
        CacheItem item = obtain(fromUri);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory named after the file name of the URI.
     */
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = Integer.toHexString(fromUri.hashCode());
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The name of the item's cached file.
     */
    public synchronized String getName(String fromUri) {
        return get(fromUri).fileName;
    }

    /**
     * The folder of the cached files, on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.selberia.radioGlam/cache/audio").getPath();
    }

    public synchronized void setSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    public void setSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    /**
     * Copies the items of the other map into this one; the other map's items win.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Reads a map saved by save from the app file of that name.
     *
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String fileName) throws IOException, ClassNotFoundException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        }
        return map;
    }

    /**
     * Writes the items, least recently used first, to the app file of that name.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(new LinkedHashMap<>(items));
        }
    }
}
