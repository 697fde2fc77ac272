/*
 * Stand-in for the Facebook SDK's callback manager and its factory (README says why the SDK itself
 * can't serve): the manager the factory makes logs the activity results it is handed.
 */
package com.facebook;

import android.content.Intent;
import android.util.Log;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    Log.i("Facebook", "activity result " + requestCode + " " + resultCode);
                    return false;
                }
            };
        }
    }
}
