/*
 * Passes tag and message straight to Log.i.
 */
package com.umeng.commonsdk.debug;

import android.util.Log;

/**
 * Stand-in for the outside analytics SDK's real-time log: writes to android.util.Log.
 */
public class UMRTLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
