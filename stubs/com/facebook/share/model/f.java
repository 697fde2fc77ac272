/*
 * Stand-in for the Facebook SDK's link content builder (not served here), under the one-letter
 * names the app calls: b(String) title, a(String) description, b(Uri) image, a(Uri) link, a() build.
 */
package com.facebook.share.model;

import android.net.Uri;

public class f {

    private final ShareLinkContent content = new ShareLinkContent();

    public f b(String title) {
        content.title = title;
        return this;
    }

    public f a(String description) {
        content.description = description;
        return this;
    }

    public f b(Uri imageUrl) {
        content.imageUrl = imageUrl;
        return this;
    }

    public f a(Uri contentUrl) {
        content.contentUrl = contentUrl;
        return this;
    }

    public ShareLinkContent a() {
        return content;
    }
}
