package com.selberia.radioGlam;

/**
 * What a stream's Shoutcast server reports on its status page. The shared {@link #empty()}
 * instance stands for "no information".
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();
    /** 1 while the server has a source, 0 otherwise. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    String songTitle = "";

    /**
     * The title of what plays now, never null.
     */
    public String getSongTitle() {
        return songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }
}
