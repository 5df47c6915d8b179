/*
 * Stand-in for the TV's factory API, which the system image provides on a real device. It is
 * compiled with the library so that it builds, and left out of the built jar.
 */
package com.selnolix.android.tv;

import android.content.Context;
import android.os.Build;

public class KKFactoryManager {
    private static KKFactoryManager sInstance;

    public static synchronized KKFactoryManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KKFactoryManager();
        }
        return sInstance;
    }

    /**
     * @return the device's serial number, here android.os.Build.SERIAL
     */
    public byte[] getSerialNumber() {
        return Build.SERIAL.getBytes();
    }
}
