package com.alpha.newcontacts;

import android.content.Context;
import android.provider.Settings;

/**
 * The key that identifies this device to the number server.
 */
public class DeviceKey {
    public static String getKey(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
