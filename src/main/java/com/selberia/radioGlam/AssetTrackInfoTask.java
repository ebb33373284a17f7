/*
 * Reads the tags of an asset in the background with MediaMetadataRetriever, then passes four tag
 * values to the listener.
 */
package com.selberia.radioGlam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file and closes its descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its offset and length pick the asset's bytes out
            // of the larger packed file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (RuntimeException e) {
            // Unreadable: readTags gives no tags.
        }
        String[] tags = readTags(retriever);
        // The descriptor is closed only after readTags, so it stays open while the retriever
        // reads.
        try {
            file.close();
        } catch (IOException e) {
            // Already closed.
        }
        return tags;
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // The array must hold at least four entries, passed in the order the listener takes them.
        listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
