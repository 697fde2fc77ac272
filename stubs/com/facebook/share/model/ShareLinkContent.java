/*
 * Stand-in for the Facebook SDK's link content and its builder (README says why the SDK itself
 * can't serve): the four values the app sets.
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

    public static class Builder {

        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentTitle(String title) {
            content.title = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            content.description = description;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            content.imageUrl = imageUrl;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            content.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return content;
        }
    }
}
