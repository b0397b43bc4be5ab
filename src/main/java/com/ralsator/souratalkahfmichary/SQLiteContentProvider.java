package com.ralsator.souratalkahfmichary;

import android.content.ContentProvider;

/**
 * A <code>ContentProvider</code> base class.
 */
abstract public class SQLiteContentProvider extends ContentProvider {

    /** Per-thread flag. */
    final private ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
