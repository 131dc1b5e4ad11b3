/*
 * Holds log entries in a cyclic list capped at the given size, keeps running counts by entry type,
 * and notifies registered listeners after each append or clear. Listeners are called in
 * registration order on the calling thread.
 */
package com.zalvera.nativeconsole;

import com.zalvera.nativeconsole.ui.BaseConsoleAdapter;
import com.zalvera.nativeconsole.ui.ConsoleLogEntry;
import com.zalvera.nativeconsole.utils.CyclicArrayList;

import java.util.ArrayList;

public class ConsoleLogStorage {

    private ArrayList<BaseConsoleAdapter.DataChangedListener> mListeners = new ArrayList<BaseConsoleAdapter.DataChangedListener>();
    private CyclicArrayList<ConsoleLogEntry> mEntries;

    /**
     * Counted over every entry added since the last clear, including those the cyclic list has
     * already dropped.
     */
    private int mLogCount;
    private int mWarningCount;
    private int mErrorCount;

    public ConsoleLogStorage(int maxSize) {
        mEntries = new CyclicArrayList<ConsoleLogEntry>(maxSize);
    }

    public void registerChangeListener(BaseConsoleAdapter.DataChangedListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void clearChangeListeners() {
        mListeners.clear();
    }

    public int size() {
        return mEntries.size();
    }

    public int getMaxSize() {
        return mEntries.getTrimmedSize();
    }

    /**
     * Example: with a trimmed size of 1000 and 1200 counted entries, 200 were trimmed; below the
     * cap the clamp keeps the result at 0, and entries outside the three counters are not counted.
     */
    public int getTrimmedCount() {
        return Math.max(mLogCount + mWarningCount + mErrorCount - mEntries.getTrimmedSize(), 0);
    }

    public void clear() {
        mEntries.clear();
        mLogCount = 0;
        mWarningCount = 0;
        mErrorCount = 0;
        notifyDataChanged();
    }

    /**
     * Each entry raises at most one counter, checked as type 3, then type 2, then any error type.
     */
    public void addEntry(ConsoleLogEntry consoleLogEntry) {
        mEntries.add(consoleLogEntry);
        if (consoleLogEntry.type == 3) {
            ++mLogCount;
        } else if (consoleLogEntry.type == 2) {
            ++mWarningCount;
        } else if (ConsoleLogType.isErrorType(consoleLogEntry.type)) {
            ++mErrorCount;
        }
        notifyDataChanged();
    }

    public ConsoleLogEntry getEntry(int index) {
        return mEntries.get(index);
    }

    public int getLogCount() {
        return mLogCount;
    }

    public int getWarningCount() {
        return mWarningCount;
    }

    public int getErrorCount() {
        return mErrorCount;
    }

    private void notifyDataChanged() {
        for (BaseConsoleAdapter.DataChangedListener listener : mListeners) {
            listener.onDataChanged();
        }
    }
}
