package com.google.android.gms.tasks;

/** Stand-in for Google Play's Tasks API. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
