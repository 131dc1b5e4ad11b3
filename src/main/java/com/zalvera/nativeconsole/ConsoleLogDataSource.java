/*
 * Adapts a ConsoleLogStorage to the list adapter's data source interface, passing positions, the
 * count and change listeners straight to the storage, which the constructor requires to be
 * non-null.
 */
package com.zalvera.nativeconsole;

import com.zalvera.nativeconsole.ui.BaseConsoleAdapter;
import com.zalvera.nativeconsole.ui.ConsoleLogEntry;

public class ConsoleLogDataSource implements BaseConsoleAdapter.DataSource<ConsoleLogEntry> {
	private ConsoleLogStorage mLogStorage;
	
	public ConsoleLogDataSource(ConsoleLogStorage entryStorage) {
		if (entryStorage == null) {
			throw new IllegalArgumentException("Entry storage is null");
		}
		mLogStorage = entryStorage;
	}

	@Override
	public ConsoleLogEntry getEntry(int position) {
		return mLogStorage.getEntry(position);
	}

	@Override
	public int getEntryCount() {
		return mLogStorage.size();
	}

	@Override
	public void registerChangeListener(BaseConsoleAdapter.DataChangedListener listener) {
		mLogStorage.registerChangeListener(listener);
	}
}
