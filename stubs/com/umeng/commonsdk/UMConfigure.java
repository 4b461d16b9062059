/*
 * Only records each init argument in a static field; the last call wins.
 */
package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the outside analytics SDK's init: keeps what it was given.
 */
public class UMConfigure {

    public static Context context;
    public static String appkey;
    public static String channel;
    public static int deviceType;
    public static String pushSecret;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        UMConfigure.context = context;
        UMConfigure.appkey = appkey;
        UMConfigure.channel = channel;
        UMConfigure.deviceType = deviceType;
        UMConfigure.pushSecret = pushSecret;
    }
}
