/*
 * Presents either all stored entries or a filtered copy of them to the list adapter. While the
 * filter is disabled every read passes straight to the storage; while it is enabled, matching
 * entries are copied into a cyclic list that is rebuilt on filter changes, trims and clears and
 * extended on single appends. The source listens to the storage itself and also passes filter
 * changes to listeners registered on it, which are registered on the storage as well.
 */
package com.zalvera.nativeconsole;

import android.text.TextUtils;

import com.zalvera.nativeconsole.ui.BaseConsoleAdapter;
import com.zalvera.nativeconsole.ui.ConsoleLogEntry;
import com.zalvera.nativeconsole.utils.CyclicArrayList;

import java.util.ArrayList;
import java.util.Locale;

public class ConsoleLogFilteredDataSource extends ConsoleLogDataSource implements BaseConsoleAdapter.DataChangedListener {

    /**
     * Edited in place by callers and then handed back through setFilter, which lowercases
     * matchingText.
     */
    public class LogEntryFilter {
        public boolean showInfos = true;
        public boolean showWarnings = true;
        public boolean showErrors = true;
        public String matchingText;

        /**
         * Types 3 and 2 and error types are each gated by their own flag; entries of any other
         * type pass those checks, and every entry must still contain matchingText.
         */
        public boolean isMatched(ConsoleLogEntry entry) {
            if (entry.type == 3 && !showInfos) return false;
            else if (entry.type == 2 && !showWarnings) return false;
            else if (ConsoleLogType.isErrorType(entry.type) && !showErrors) return false;
            else if (!containsMatchingText(entry)) return false;
            return true;
        }

        /**
         * Disabled only in the default state, with all three flags on and no text; for example,
         * turning off warnings alone enables it.
         */
        public boolean isEnabled() {
            return !showInfos || !showWarnings || !showErrors || !TextUtils.isEmpty(matchingText);
        }

        /**
         * Case is ignored only because setFilter stored matchingText lowercased; a message reading
         * Error Loading matches the text err.
         */
        private boolean containsMatchingText(ConsoleLogEntry entry) {
            if (TextUtils.isEmpty(matchingText)) return true;
            if (entry.message != null && entry.message.toLowerCase(Locale.getDefault()).contains(matchingText)) return true;
            if (entry.hasStackTrace() && entry.stackTrace.toLowerCase(Locale.getDefault()).contains(matchingText)) return true;
            return false;
        }
    }

    private ArrayList<BaseConsoleAdapter.DataChangedListener> mListeners = new ArrayList<BaseConsoleAdapter.DataChangedListener>();

    private CyclicArrayList<ConsoleLogEntry> mEntries;
    private LogEntryFilter mFilter = new LogEntryFilter();

    public ConsoleLogFilteredDataSource(ConsoleLogStorage entryStorage) {
        super(entryStorage);
        mEntries = new CyclicArrayList<ConsoleLogEntry>(entryStorage.getMaxSize());
        // Registered on the storage before any listener added through registerChangeListener, so
        // on each storage change this copy is updated before those listeners are notified.
        entryStorage.registerChangeListener(this);
        if (mFilter.isEnabled()) {
            fillEntries();
        }
    }

    @Override
    public ConsoleLogEntry getEntry(int position) {
        if (mFilter.isEnabled()) {
            return mEntries.get(position);
        }
        return super.getEntry(position);
    }

    @Override
    public int getEntryCount() {
        if (mFilter.isEnabled()) {
            return mEntries.size();
        }
        return super.getEntryCount();
    }

    public LogEntryFilter getFilter() {
        return mFilter;
    }

    /**
     * The copy is filled or emptied before notifying, so listeners read the result of the new
     * filter.
     */
    public void setFilter(LogEntryFilter filter) {
        mFilter = filter;
        if (!TextUtils.isEmpty(mFilter.matchingText))
            mFilter.matchingText = mFilter.matchingText.toLowerCase(Locale.getDefault());
        if (mFilter.isEnabled()) {
            fillEntries();
        } else {
            mEntries.clear();
        }
        for (BaseConsoleAdapter.DataChangedListener listener : mListeners) {
            listener.onDataChanged();
        }
    }

    @Override
    public void registerChangeListener(BaseConsoleAdapter.DataChangedListener listener) {
        // Such listeners hear storage changes through the storage and filter changes through the
        // local list.
        super.registerChangeListener(listener);
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    @Override
    public void onDataChanged() {
        if (mFilter.isEnabled()) {
            // An empty storage means clear() was called, and refilling empties the copy. A full
            // storage dropped its oldest entry on this append, so the copy is refilled too. Any
            // other change is taken to be a single append, so only the last entry is tested.
            if (super.getEntryCount() == 0 || super.getEntryCount() == mEntries.getTrimmedSize()) {
                fillEntries();
            } else {
                ConsoleLogEntry entry = super.getEntry(super.getEntryCount() - 1);
                if (mFilter.isMatched(entry)) {
                    mEntries.add(entry);
                }
            }
        }
    }

    private void fillEntries() {
        mEntries.clear();
        for (int i = 0; i < super.getEntryCount(); ++i) {
            ConsoleLogEntry entry = super.getEntry(i);
            if (mFilter.isMatched(entry)) {
                mEntries.add(entry);
            }
        }
    }
}
