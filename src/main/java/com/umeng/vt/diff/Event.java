/*
 * Commits merged event attributes to MobclickAgent and holds back config-mode events unless a
 * shared volatile double-track switch is open. It also records page names per object in the order
 * their pages resumed, so a view can be mapped to its activity's name or else to the latest one.
 * The monitor methods only log through UMRTLog, and init passes straight to UMConfigure.init.
 */
package com.umeng.vt.diff;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.debug.UMRTLog;
import com.umeng.vt.utils.LogUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The analytics side of EventFacade, which calls it by reflection: commits events to the analytics
 * SDK, keeps the double-track switch and the page names, and reports failures.
 */
public class Event {

    /**
     * Volatile so that opening or closing it on one thread is seen at once by commit on another.
     */
    private static volatile boolean doubleTrack = false;

    /**
     * Page names by the object they were added for, in the order they were added.
     */
    private static final Map<Object, String> pageNames = new LinkedHashMap<Object, String>();

    /**
     * In config mode an event is committed only while double track is open.
     */
    public static void commit(Context context, View view, String eventName, Map params, Map dtmAttr, Map utAttr, Boolean configMode) {
        if (Boolean.TRUE.equals(configMode) && !doubleTrack) {
            return;
        }
        // Later maps overwrite earlier ones on equal keys: params {a=1} with utAttr {a=2} commits
        // a=2. Null maps are skipped, so three nulls commit an empty map.
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map attributes : new Map[] { params, dtmAttr, utAttr }) {
            if (attributes != null) {
                map.putAll(attributes);
            }
        }
        MobclickAgent.onEventObject(context, eventName, map);
    }

    public static void openDoubleTrack() {
        doubleTrack = true;
    }

    public static void closeDoubleTrack() {
        doubleTrack = false;
    }

    public static synchronized void addPageNameOnResume(Object object, String pageName) {
        // Removing first moves an object that resumes again to the end of the insertion order. A
        // plain put on an existing key would keep its old place, and getPageName() would not
        // return it.
        pageNames.remove(object);
        pageNames.put(object, pageName);
    }

    public static synchronized void removePageNameOnPause(Object object) {
        pageNames.remove(object);
    }

    /**
     * The name added for the view's activity, else the current one.
     */
    public static synchronized String getPageName(View view) {
        Context context = view == null ? null : view.getContext();
        // Unwraps wrappers, such as a theme wrapper around the activity, until it reaches an
        // Activity or a context that is not a wrapper. When nothing was added for that context,
        // the latest page name is returned instead.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        String pageName = context == null ? null : pageNames.get(context);
        return pageName != null ? pageName : getPageName();
    }

    /**
     * The last name added and not removed.
     */
    public static synchronized String getPageName() {
        String pageName = null;
        // The map iterates in insertion order, so the last value seen is the one added most
        // recently; an empty map gives null.
        for (String name : pageNames.values()) {
            pageName = name;
        }
        return pageName;
    }

    public static void init(Context context, String appVersion, String senderId, int trackerId, String secret) {
        UMConfigure.init(context, appVersion, senderId, trackerId, secret);
    }

    public static void monitor(Context context, View view, String crashType, String eventName, Throwable throwable) {
        UMRTLog.i("MobclickRT", "--->>> [vt]monitor " + eventName + " at " + crashType + ": " + LogUtil.getStackTrace(throwable));
    }

    public static void monitor(Context context, View view, String bizId, String monitorName, String monitorContent) {
        UMRTLog.i("MobclickRT", "--->>> [vt]monitor " + monitorName + " at " + bizId + ": " + monitorContent);
    }
}
