/*
 * Static helpers that name the Activity hosting a view and flatten a map or a list of strings into
 * comma-separated text.
 */
package com.umeng.vt.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;

import java.util.Map;

public class ViewContextUtils {

    /**
     * Unwraps one ContextWrapper layer, unless the context is an Activity itself, before the
     * Activity check. Returns null for a null view or context, or when the unwrapped context is not
     * an Activity.
     */
    public static String getActivityName(View object) {
        Context context;
        if (null != object && (context = object.getContext()) != null) {

            if (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }

            if (context instanceof Activity) {
                // getCanonicalName is null for anonymous or local Activity classes, so callers can
                // get null even when an Activity is found.
                return context.getClass().getCanonicalName();
            }

        }
        return null;
    }

    public static String toQueryString(Map<String, String> data) {
        if(data ==null) {
            return null;
        }else {
            // Entries are joined as key=value with commas and no escaping, in the map's iteration
            // order. Example: {a=1, b=2} gives "a=1,b=2"; an empty map gives "".
            StringBuilder query = new StringBuilder();
            boolean first = true;
            if (data != null) {
                for (String key : data.keySet()) {
                    Object value = data.get(key);
                    if (!first) {
                        query.append(",");
                    }
                    first = false;
                    query.append(key + "=" + value);
                }
            }
            return query.toString();

        }
    }

    /**
     * Skips null and empty components. An empty array returns null, while a null array or one of
     * only empty strings returns "". Example: ("a", "", "b") gives "a,b".
     */
    private static String joinNonEmpty(String... components) {
        if(null!=components && components.length ==0){
            return null;
        }else{
            StringBuffer sb = new StringBuffer();
            boolean first = true;

            if (components != null && components.length > 0) {
                for (int i = 0; i < components.length; i++) {
                    if (TextUtils.isEmpty(components[i])) {
                        continue;
                    }

                    if (!first) {
                        sb.append(",");
                    }

                    first = false;
                    sb.append(components[i]);
                }
            }
            return sb.toString();
        }
    }


}
