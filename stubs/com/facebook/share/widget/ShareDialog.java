/*
 * Stand-in for the Facebook share dialog (not served here), under the names the app calls: it
 * logs the link it is handed to show and posts nothing.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.l;
import com.facebook.p;
import com.facebook.share.b;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void a(l callbackManager, p<b> callback) {
    }

    public void a(ShareLinkContent content) {
        Log.i("Facebook", "share " + content);
    }
}
