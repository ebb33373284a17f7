package com.selberia.radioGlam;

/**
 * How a screen plays its items; this build streams them.
 */
enum PlaybackMode {
    STREAM
}
