/*
 * Abstract content provider base holding a per-thread flag for transaction state.
 */
package com.mivorio.dev640835.app634878;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();

}
