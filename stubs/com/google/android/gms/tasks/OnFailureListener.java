package com.google.android.gms.tasks;

/** Stand-in for Google Play's Tasks API. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
