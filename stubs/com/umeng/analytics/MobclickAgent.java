/*
 * Params are queued as a copy, or an empty map for null, untouched by the caller's later changes.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside analytics SDK's event API: each event goes into an upload queue, which a
 * run reads instead of a server, and is logged.
 */
public class MobclickAgent {

    public static final List<Map.Entry<String, Map<String, Object>>> queue =
            Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<String, Object>>>());

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        Map<String, Object> params = map == null ? new HashMap<String, Object>() : new HashMap<String, Object>(map);
        queue.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(eventId, params));
        Log.i("MobclickAgent", "event " + eventId + " " + params);
    }
}
