/*
 * Stand-in for the Countly analytics SDK (not served here): only the members the app calls. It
 * logs each event it is handed and sends nothing.
 */
package ly.count.android.api;

import android.util.Log;

import java.util.Map;

public class Countly {

    private static final Countly instance = new Countly();

    public static Countly sharedInstance() {
        return instance;
    }

    public void recordEvent(String key, Map<String, String> segmentation, int count) {
        Log.i("Countly", "event " + key + " x" + count + " " + segmentation);
    }
}
