package com.drasavik.flashshare.view;

/**
 * Implements com.facebook.FacebookCallback for com.facebook.share.Sharer.Result results and keeps
 * the owning activity.
 */
final class ShareResultCallback implements com.facebook.FacebookCallback<com.facebook.share.Sharer.Result> {

    final SildeActivity activity;

    ShareResultCallback(SildeActivity activity) {
        this.activity = activity;
    }
}
