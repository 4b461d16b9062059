/*
 * Forwards channel setup calls by reflection to a class that may be absent at run time, so this
 * code links without it. The static block resolves com.umeng.vt.diff.Channel once through
 * ClassUtils.loadClass; on failure the field stays null and later calls skip the channel step.
 * init and registerListener first run an optional accsClass step and return early if it throws.
 * Only then do they call the Channel method with the context, and every failure is only logged.
 */
package com.umeng.vt.facade;

import android.content.Context;

import com.umeng.vt.utils.LogUtil;
import com.umeng.vt.utils.ClassUtils;

import java.lang.reflect.Method;

public class ChannelFacade {


    /**
     * Null when loading failed; each method checks it on every call before reflecting.
     */
    private static Class<?> channelClass = null;
    private static Class<?> accsClass = null;

    static {
        try {
            channelClass = ClassUtils.loadClass("com.umeng.vt.diff.Channel");
        } catch (Exception e) {
            LogUtil.e("ChannelFacade init error");
        }
    }


    public static void init(Context context) {
        try {
            if (accsClass != null) {
                Method method = accsClass.getMethod("init");
                if (method != null) {
                    method.invoke(null);
                }
            }
        } catch (Exception e) {
            LogUtil.e("Channel init error");
            return;
        }


        try {
            if (channelClass == null) return;
            if (context != null) {
                Method method = channelClass.getMethod("init", new Class<?>[]{Context.class});
                if (method != null) {
                    // Channel.init is invoked on a fresh instance built with its no-arg
                    // constructor, so it runs as an instance method. registerListener below is
                    // invoked with a null receiver and so must be static.
                    method.invoke(channelClass.newInstance(), context);
                }
            }
        } catch (Exception e) {
            LogUtil.e("Channel init error");
        }
    }


    /**
     * Both reflective calls share one try, so if openAccsAndNetworkSdk throws, the three-argument
     * init is skipped. level is boxed to Integer by invoke.
     */
    public static void initWithOrange4Test(Context context, String mergeGroup, int level) {

        try {
            if (accsClass != null) {
                Method method = accsClass.getMethod("openAccsAndNetworkSdk");
                if (method != null) {
                    method.invoke(null);
                }
                Method method2 = accsClass.getMethod("init", Context.class, String.class, int.class);
                if (method2 != null) {
                    method2.invoke(null, context, mergeGroup, level);
                }
            }
        } catch (Exception e) {
            LogUtil.e("Channel initWithOrange4Test error");
        }
    }

    public static void registerListener(Context context) {

        try {
            if (accsClass != null) {
                Method method = accsClass.getMethod("registerListener");
                if (method != null) {
                    method.invoke(null);
                }
            }
        } catch (Exception e) {
            LogUtil.e("registerListener error");
            return;
        }

        try {
            if (channelClass == null) return;
            if (context != null) {
                Method method = channelClass.getMethod("registerListener", new Class<?>[]{Context.class});
                if (method != null) {
                    method.invoke(null, context);
                }
            }
        } catch (Exception e) {
            LogUtil.e("registerListener error");
        }
    }

}
