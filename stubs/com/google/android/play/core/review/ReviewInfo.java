package com.google.android.play.core.review;

/** Stand-in for the Play Store's in-app review: the token of one review flow. */
public final class ReviewInfo {
    ReviewInfo() {
    }
}
