package com.selberia.radioGlam;

/**
 * Build settings for the audio cache's downloads, fixed when the app is built.
 */
final class DownloadSettings {

    private DownloadSettings() {
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
