/*
 * Abstract ContentProvider base that keeps a per-thread batch flag in inBatch.
 */
package com.selberia.radioGlam;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();
}
