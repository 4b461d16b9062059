/*
 * Passes tag and message straight to Log.i.
 */
package com.umeng.commonsdk.statistics.common;

import android.util.Log;

/**
 * Stand-in for the outside analytics SDK's log: writes to android.util.Log.
 */
public class MLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
