package com.selberia.radioGlam;

/**
 * The audio cache as its clients see it. AudioCacheService implements it; no client calls the
 * cache through this type yet, so it declares nothing.
 */
public interface AudioCacheApi {
}
