/*
 * Abstract ContentProvider base that holds only a per-thread Boolean, which stays null on each
 * thread until it is assigned.
 */
package com.GalviTia.Eric;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
