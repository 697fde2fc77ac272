package com.drasavik.flashshare.view;

/**
 * Implements com.facebook.p for com.facebook.share.b results and keeps the owning activity.
 */
final class ShareResultCallback implements com.facebook.p<com.facebook.share.b> {

    final SildeActivity activity;

    ShareResultCallback(SildeActivity activity) {
        this.activity = activity;
    }
}
