package com.selberia.radioGlam;

import android.content.Context;

/**
 * Build settings for podcast playback, fixed when the app is built.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
