/*
 * Starts the library from Application.onCreate with a fixed app key, so VTTracker is initialised
 * before any activity is created.
 */
package com.umeng.vt.example;

import android.app.Application;

import com.umeng.vt.common.VTTracker;

/**
 * The host app of the example: starts the library as its users do.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VTTracker.init(this, "appkey");
    }
}
