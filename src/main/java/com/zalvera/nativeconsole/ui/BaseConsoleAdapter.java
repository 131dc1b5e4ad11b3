/*
 * Lets a ListView show entries from a DataSource without keeping its own copy. Count and items are
 * read from the source on every call. The constructor registers a listener on the source that
 * calls notifyDataSetChanged, so the list redraws whenever the source reports a change.
 */
package com.zalvera.nativeconsole.ui;

import android.widget.BaseAdapter;

/**
 * A list adapter over a data source; it refreshes whenever the source reports a change.
 */
public abstract class BaseConsoleAdapter<T> extends BaseAdapter {

    public interface DataSource<T> {
        T getEntry(int position);

        int getEntryCount();

        void registerChangeListener(DataChangedListener listener);
    }

    public interface DataChangedListener {
        void onDataChanged();
    }

    private final DataSource<T> mDataSource;

    public BaseConsoleAdapter(DataSource<T> dataSource) {
        mDataSource = dataSource;
        // The listener is registered for the adapter's whole life; nothing here removes it.
        dataSource.registerChangeListener(new DataChangedListener() {
            @Override
            public void onDataChanged() {
                notifyDataSetChanged();
            }
        });
    }

    public DataSource<T> getDataSource() {
        return mDataSource;
    }

    @Override
    public int getCount() {
        return mDataSource.getEntryCount();
    }

    @Override
    public T getItem(int position) {
        return mDataSource.getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an entry's id changes whenever entries before it are
        // removed.
        return position;
    }
}
