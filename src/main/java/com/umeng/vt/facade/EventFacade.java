/*
 * Bridges tracking calls to com.umeng.vt.diff.Event, which the static block loads once by
 * reflection and which may be missing. Each public method looks up the matching static Event
 * method by name and parameter types and invokes it with a null receiver. Any Exception from
 * lookup or invocation is caught and logged, and the methods that return values fall back to null.
 * Most void calls share invokeEvent; commit, init and getPageName reflect inline, and openDebug
 * calls AnalyticsConfig directly without Event.
 */
package com.umeng.vt.facade;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.commonsdk.debug.UMRTLog;
import com.umeng.vt.common.VTTracker;
import com.umeng.vt.constants.BasicConstants;
import com.umeng.vt.utils.LogUtil;
import com.umeng.vt.utils.ClassUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class EventFacade {

    private static Class<?> eventClass4Umeng = null;

    static {
        try {
            eventClass4Umeng = ClassUtils.loadClass("com.umeng.vt.diff.Event");
        } catch (Exception e) {
            LogUtil.e("EventFacade class load error");
        }
    }

    /**
     * Only context, view, label, params, dtmAttr and utAttr are forwarded. label is cast to
     * String, so a non-String label throws ClassCastException, which is caught and logged. The
     * last argument is whether VTTracker.VT_MODEL is the VT_SDK_CONFIG constant, boxed to Boolean
     * to match the Boolean.class parameter in the lookup.
     */
    public static void commit(Context context, View view, String pageName, int eventId, Object label, Object parameters, Object extras, Map<String, Object> params, Map<String, Object> dtmAttr, Map<String, Object> utAttr) {
        try {
            if (eventClass4Umeng != null) {
                Method method = eventClass4Umeng.getMethod("commit", new Class<?>[]{Context.class, View.class, String.class, Map.class, Map.class, Map.class, Boolean.class});
                if (method != null) {
                    method.invoke(null, context, view, (String) label, params, dtmAttr, utAttr, VTTracker.VT_MODEL == BasicConstants.VT_SDK_CONFIG);
                }
            }
        } catch (Exception e) {
            LogUtil.e("EventFacade commit error");
        }
    }

    /**
     * The two monitor overloads differ only in the type of the last parameter, Throwable or
     * String, which picks the matching Event overload. A literal null as the last argument would
     * not compile, because neither overload is more specific.
     */
    public static void monitor(Context context, View view, String crashType, String eventName, Throwable throwable) {
        invokeEvent("monitor", new Class<?>[]{Context.class, View.class, String.class, String.class, Throwable.class}, context, view, crashType, eventName, throwable);
    }

    public static void monitor(Context context, View view, String bizId, String monitorName, String monitorContent) {
        invokeEvent("monitor", new Class<?>[]{Context.class, View.class, String.class, String.class, String.class}, context, view, bizId, monitorName, monitorContent);
    }

    /**
     * Calls the public static method of Event with these parameter types; a failure is only
     * logged.
     */
    private static void invokeEvent(String methodName, Class<?>[] types, Object... args) {
        try {
            if (eventClass4Umeng != null) {
                Method method = eventClass4Umeng.getMethod(methodName, types);
                if (method != null) {
                    // args is passed as the whole argument array, so the no-argument calls below
                    // hand over an empty array that matches a zero-parameter method.
                    method.invoke(null, args);
                }
            }
        } catch (Exception e) {
            LogUtil.e("EventFacade " + methodName + " error");
        }
    }

    /**
     * Returns the String from Event.getPageName(View). It returns null if the class is missing, if
     * the lookup or call fails, or if the result is not a String, since the failed cast is caught.
     */
    public static String getPageName(View view) {
        try {
            if (eventClass4Umeng != null) {
                Method method = eventClass4Umeng.getMethod("getPageName", new Class<?>[]{View.class});
                if (method != null) {
                    return (String) method.invoke(null, view);
                }
            }
        } catch (Exception e) {
            LogUtil.e("EventFacade getPageName(View) error");
        }
        return null;
    }

    /**
     * Same null fallback as the View overload, for the no-argument Event.getPageName.
     */
    public static String getPageName() {
        try {
            if (eventClass4Umeng != null) {
                Method method = eventClass4Umeng.getMethod("getPageName");
                if (method != null) {
                    return (String) method.invoke(null);
                }
            }
        } catch (Exception e) {
            LogUtil.e("EventFacade getPageName error");
        }
        return null;
    }

    public static void init(Application application, String appVersion, String senderId, int trackerId, String secret) {
        try {
            if (eventClass4Umeng != null) {
                // Unlike the other lookups, this uses getDeclaredMethod, which finds init only if
                // Event declares it itself rather than inheriting it. The Application is reduced
                // to its application Context; a null application throws inside the try and is only
                // logged.
                Method method = eventClass4Umeng.getDeclaredMethod("init", new Class<?>[]{Context.class, String.class, String.class, int.class, String.class});
                if (method != null) {
                    method.invoke(null, application.getApplicationContext(), appVersion, senderId, trackerId, secret);
                }
            }
        } catch (Exception e) {
            LogUtil.e("EventFacade init error");
        }
    }

    public static void openDoubleTrack() {
        invokeEvent("openDoubleTrack", new Class<?>[]{});
    }

    public static void closeDoubleTrack() {
        invokeEvent("closeDoubleTrack", new Class<?>[]{});
    }

    public static void addPageNameOnResume(Object object, String pageName) {
        invokeEvent("addPageNameOnResume", new Class<?>[]{Object.class, String.class}, object, pageName);
    }

    public static void removePageNameOnPause(Object object) {
        invokeEvent("removePageNameOnPause", new Class<?>[]{Object.class}, object);
    }

    /**
     * Puts debugKey under the map key debugkey, passes the map to
     * AnalyticsConfig.turnOnRealTimeDebug, and then logs the key through UMRTLog. This path works
     * whether or not eventClass4Umeng was loaded.
     */
    public static void openDebug(String debugKey){
        try {
            Map<String, String> options = new HashMap<>();
            options.put("debugkey", debugKey);
            AnalyticsConfig.turnOnRealTimeDebug(options);
            UMRTLog.i("MobclickRT", "--->>> [vt]turnOnRealTimeDebug dk: " + debugKey);
        } catch (Exception e) {
            LogUtil.e("EventFacade openDebug error");
        }
    }

}
