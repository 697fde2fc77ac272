/*
 * Stand-in for the Facebook SDK's callback manager (not served here), under the one-letter name
 * the app calls: logs the activity results it is handed.
 */
package com.facebook;

import android.content.Intent;
import android.util.Log;

public class l {

    public boolean a(int requestCode, int resultCode, Intent data) {
        Log.i("Facebook", "activity result " + requestCode + " " + resultCode);
        return false;
    }
}
