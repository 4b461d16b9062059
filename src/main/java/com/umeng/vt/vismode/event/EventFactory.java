/*
 * Turns one event JSON into an EventBinding. All bindings made here share one Pathfinder built on
 * the given IdentityProvider, and each is tied to the store passed in.
 */
package com.umeng.vt.vismode.event;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.vt.constants.AppMetaConstants;
import com.umeng.vt.vismode.ids.provider.IdentityProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the binding of one configured event, as ConfigTools.getConfig describes it.
 */
public class EventFactory {

    private final Pathfinder pathfinder;

    public EventFactory(Context context, IdentityProvider identityProvider) {
        this.pathfinder = new Pathfinder(identityProvider);
    }

    /**
     * @return a click or exposure binding while its switch is on, null otherwise or where the
     * event has no event_name or path
     */
    public EventBinding createBinding(JSONObject binding, EventBindingStore store) {
        String eventName = binding.optString("event_name");
        JSONArray path = binding.optJSONArray("path");
        // optString gives an empty string for a missing name, so absent and empty names are
        // refused alike, as is a missing or empty path.
        if (TextUtils.isEmpty(eventName) || path == null || path.length() == 0) {
            return null;
        }
        String eventType = binding.optString("event_type");
        // The type must match exactly and its switch must be 1. Any other type, or a switch
        // holding another value, yields null.
        if ("click".equals(eventType) && AppMetaConstants.isClick == 1) {
            return new EventBinding(eventName, path, true, pathfinder, store);
        }
        if ("exposure".equals(eventType) && AppMetaConstants.isExposure == 1) {
            return new EventBinding(eventName, path, false, pathfinder, store);
        }
        return null;
    }
}
