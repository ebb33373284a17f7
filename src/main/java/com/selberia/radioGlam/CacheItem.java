package com.selberia.radioGlam;

import java.io.Serializable;

/**
 * What the audio cache knows about one remote audio file: where its copy lives, whether the copy
 * is complete, and what is happening to it. Items are saved with Java serialization.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The state of an item: its download, or what the player does with it.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The file at path holds the whole download.
     */
    public boolean downloaded;
    /**
     * The name of the cached file within the cache directory.
     */
    public String fileName = "";
    /**
     * The full path of the cached file.
     */
    public String path = "";
    public int size;
    public Status status = Status.NONE;

    /**
     * An item the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
