package com.zalvera.nativeconsole.utils;

import java.util.ArrayList;

/**
 * Holds at most the newest trimmedSize items; get(0) is the oldest one held.
 */
public class CyclicArrayList<T> {
    private final ArrayList<T> mItems = new ArrayList<T>();
    private final int mTrimmedSize;
    private int mStart;

    public CyclicArrayList(int trimmedSize) {
        mTrimmedSize = trimmedSize;
    }

    public void add(T item) {
        if (mItems.size() < mTrimmedSize) {
            mItems.add(item);
        } else if (mTrimmedSize > 0) {
            // Full: the new item overwrites the oldest, and the next oldest becomes the start.
            mItems.set(mStart, item);
            mStart = (mStart + 1) % mTrimmedSize;
        }
    }

    public T get(int index) {
        if (index < 0 || index >= mItems.size()) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + mItems.size());
        }
        return mItems.get((mStart + index) % mItems.size());
    }

    public int size() {
        return mItems.size();
    }

    public void clear() {
        mItems.clear();
        mStart = 0;
    }

    public int getTrimmedSize() {
        return mTrimmedSize;
    }
}
