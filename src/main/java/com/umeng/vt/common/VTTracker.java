/*
 * Starts the library in one of two modes, chosen by whether com.umeng.visual.VisualAgent can be
 * loaded. Config mode hands startup to that class through reflection. Release mode starts the
 * local config store, the event binding manager and the channel facade. The mode string and the
 * application context are kept in static fields for other code to read.
 */
package com.umeng.vt.common;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.umeng.vt.facade.ChannelFacade;
import com.umeng.vt.facade.EventFacade;
import com.umeng.vt.utils.ClassUtils;
import com.umeng.vt.vismode.binding.EventBindingManager;
import com.umeng.vt.vismode.config.ConfigTools;

import java.io.Serializable;
import java.lang.reflect.Method;

public class VTTracker implements Serializable {

    public static String VT_MODEL;
    public static Context mContext;

    public static void init(Application app, String appkey) {
        try {
            Context applicationContext = app.getApplicationContext();
            // A null application context returns here with VT_MODEL and mContext left unset.
            if (applicationContext == null) {
                return;
            }
            // Set before the mode is chosen, so it holds the context even if a later step fails.
            mContext = applicationContext;
            //若存在VisualAgent类，则通过反射调用其init方法
            Class<?> cls = ClassUtils.loadClass("com.umeng.visual.VisualAgent");
            if (cls != null) {
                //可视化设置模式
                VT_MODEL = "vt_sdk_config";
                Method initMethod = cls.getMethod("init", Application.class, String.class);
                if (initMethod != null) {
                    initMethod.setAccessible(true);
                    // Invoked with a null target, so the looked-up init must be static; app and
                    // appkey are passed on unchanged.
                    initMethod.invoke(null, app, appkey);
                }
                Log.i("VTTracker", "Config Mode: SDK Init complete. ");
            } else {
                //正式发布模式
                VT_MODEL = "vt_sdk_release";
                ConfigTools.getInstance().init(applicationContext);
                EventBindingManager.getInstance(applicationContext);
                ChannelFacade.init(applicationContext);
                Log.i("VTTracker", "Release Mode: SDK Init complete. ");
            }
        } catch (Exception e) {
            // A failure in either mode is reported through EventFacade.monitor with the tag
            // EXCEPTION_APP_INIT instead of propagating. VT_MODEL may already be set when that
            // happens.
            EventFacade.monitor(app.getApplicationContext(), null, app.getClass().getName(), "EXCEPTION_APP_INIT", e);
        }
    }
}
