/*
 * Stand-in for the Facebook SDK's link content (not served here): the four values the app sets.
 */
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {

    String title;
    String description;
    Uri imageUrl;
    Uri contentUrl;

    @Override
    public String toString() {
        return title + " | " + description + " | " + imageUrl + " | " + contentUrl;
    }
}
