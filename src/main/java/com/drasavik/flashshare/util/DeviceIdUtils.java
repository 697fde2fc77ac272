/*
 * Builds a device id on first use from the hashes of the Android ID, the telephony device id and
 * the SIM serial, packed into a UUID, then caches it for the process.
 */
package com.drasavik.flashshare.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.drasavik.flashshare.FlashShareApplication;

import java.util.UUID;

public final class DeviceIdUtils {
    /**
     * Filled on first call; later calls return it without querying the system again.
     */
    private static String cachedId = null;

    public static String getDeviceUuid() {
        if (cachedId != null) {
            return cachedId;
        } else {
            Context context = FlashShareApplication.getContext();
            TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
            String tmDevice = "";
            String tmSerial = "";
            String androidId = "";

            // The android id is read first, so a telephony call that throws (no phone-state
            // permission) still leaves it in the id.
            try {
                // Concatenating with "" turns a null result into the text "null", so hashCode
                // below never sees null.
                androidId = "" + Settings.Secure.getString(context.getContentResolver(), "android_id");
                tmDevice = "" + tm.getDeviceId();
                tmSerial = "" + tm.getSimSerialNumber();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The Android ID hash fills the high half. The device id hash is shifted into the
            // upper 32 bits of the low half and OR'd with the serial hash, so the same three
            // strings always give the same UUID.
            long mostSigBits = androidId.hashCode();
            long leastSigBits = (long) tmDevice.hashCode() << 32 | tmSerial.hashCode();
            String uuid = (new UUID(mostSigBits, leastSigBits)).toString();
            cachedId = uuid;
            return uuid;
        }
    }
}
