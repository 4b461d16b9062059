/*
 * Keeps a copy of the options, not the caller's map.
 */
package com.umeng.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside analytics SDK's configuration: keeps the real-time debug options it was
 * turned on with.
 */
public class AnalyticsConfig {

    public static Map<String, String> realTimeDebugOptions;

    public static void turnOnRealTimeDebug(Map<String, String> options) {
        realTimeDebugOptions = new HashMap<String, String>(options);
    }
}
