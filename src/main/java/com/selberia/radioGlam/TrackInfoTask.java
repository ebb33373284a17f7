package com.selberia.radioGlam;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches what the track info dialog shows, off the main thread. Results reach the listener in
 * onPostExecute, so a task cancelled before then calls no listener.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    public interface Listener {
        void onTagsLoaded(String title, String artist, String album, String year);
    }

    /**
     * Title, artist, album and year of the retriever's source (null where missing, all null when
     * it cannot be read); releases the retriever.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        String[] tags = new String[4];
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        try {
            for (int i = 0; i < keys.length; i++) {
                tags[i] = retriever.extractMetadata(keys[i]);
            }
        } catch (RuntimeException e) {
            // No source was set: no tags.
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
        return tags;
    }
}
