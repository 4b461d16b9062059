/*
 * Each init call overwrites both static fields, so a test sees the last Application and appkey
 * passed.
 */
package com.umeng.visual;

import android.app.Application;

/**
 * Test double for the outside visual-designer SDK, on the class path of ConfigModeTest's run only:
 * keeps what init was handed.
 */
public class VisualAgent {

    public static Application app;
    public static String appkey;

    public static void init(Application app, String appkey) {
        VisualAgent.app = app;
        VisualAgent.appkey = appkey;
    }
}
