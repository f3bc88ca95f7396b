/*
 * Abstract ContentProvider base that keeps a per-thread Boolean flag, inTransaction.
 */
package com.ixnetra.oraisomulih;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
