/*
 * Keeps the console view's counters and scroll position in step with a ConsoleLogStorage.
 * onDataChanged writes the log, warning, error and trimmed counts into their views by id. Unless
 * scrolling is locked, it then selects the last row of the log list. Unlocking the scroll jumps to
 * the newest row at once.
 */
package com.zalvera.nativeconsole.controllers;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvera.nativeconsole.ConsoleLogStorage;
import com.zalvera.nativeconsole.R;
import com.zalvera.nativeconsole.ui.BaseConsoleAdapter;
import com.zalvera.nativeconsole.ui.UIUtils;

/**
 * Shows the storage's counts in the log view and keeps the newest entry in view unless scrolling
 * is locked.
 */
public class ConsoleViewPresenter implements BaseConsoleAdapter.DataChangedListener {
    private final ViewGroup mViewRoot;
    private final ConsoleLogStorage mLogStorage;
    /**
     * Starts false, so new entries are followed by default.
     */
    private boolean mScrollLocked;

    public ConsoleViewPresenter(ViewGroup viewRoot, ConsoleLogStorage logStorage) {
        mViewRoot = viewRoot;
        mLogStorage = logStorage;
        // Fills the labels once at construction, so counts show before the first change arrives.
        onDataChanged();
    }

    public boolean getScrollLocked() {
        return mScrollLocked;
    }

    public void setScrollLocked(boolean scrollLocked) {
        mScrollLocked = scrollLocked;
        if (!scrollLocked) {
            scrollToNewest();
        }
    }

    @Override
    public void onDataChanged() {
        // The counts become the text of the filter checkboxes themselves, which works because a
        // CheckBox is a TextView.
        setText(R.id.native_console_filter_logs, "Logs: " + mLogStorage.getLogCount());
        setText(R.id.native_console_filter_warnings, "Warnings: " + mLogStorage.getWarningCount());
        setText(R.id.native_console_filter_errors, "Errors: " + mLogStorage.getErrorCount());
        setText(R.id.native_console_trimmed_count, "Trimmed: " + mLogStorage.getTrimmedCount());
        if (!mScrollLocked) {
            scrollToNewest();
        }
    }

    private void scrollToNewest() {
        ListView listView = (ListView) UIUtils.findViewById(mViewRoot, R.id.native_console_log_list_view);
        // An empty list is skipped. Otherwise the last index is count - 1, so with 10 rows row 9
        // is selected.
        if (listView.getCount() > 0) {
            listView.setSelection(listView.getCount() - 1);
        }
    }

    private void setText(int id, String text) {
        ((TextView) UIUtils.findViewById(mViewRoot, id)).setText(text);
    }
}
