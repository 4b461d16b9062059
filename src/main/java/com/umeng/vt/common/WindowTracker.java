/*
 * Records the dialogs and popup windows opened for each activity, so their root views can be found
 * later. Callers register windows with addDialog or addPopupWindow. They query by activity
 * canonical name, through getRootView for every registered window or getWindows for only those
 * showing. They call removeWindows when the activity goes away. All state lives in one map inside
 * an eagerly created singleton, with no locking.
 */
package com.umeng.vt.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WindowTracker {

    //key is activity name
    //values is windows
    private Map<String, List<Object>> windowsMap = new HashMap<String, List<Object>>();

    /**
     * Created when the class loads; getInstance always returns this one instance.
     */
    private static WindowTracker windowTracker = new WindowTracker();

    public static WindowTracker getInstance() {
        return windowTracker;
    }

    private void addWindow(Activity activity, Object object) {
        if (activity == null || object == null) {
            return;
        }
        // Keyed by canonical class name, so all instances of one activity class share a list. A
        // dismissed window stays listed until removeWindows is called for its activity.
        String activityName = activity.getClass().getCanonicalName();
        if (windowsMap.containsKey(activityName)) {
            windowsMap.get(activityName).add(object);
        } else {
            List<Object> windows = new ArrayList<Object>();
            windows.add(object);
            windowsMap.put(activityName, windows);
        }
    }

    /**
     * Called when the activity is destroyed: drops the windows whose context is that activity, so
     * neither is kept.
     */
    public void removeWindows(Activity activity) {
        List<Object> windows = windowsMap.get(activity.getClass().getCanonicalName());
        if (windows == null) {
            return;
        }
        // The explicit iterator allows iterator.remove, so entries are dropped safely while
        // looping.
        for (Iterator<Object> iterator = windows.iterator(); iterator.hasNext(); ) {
            View rootView = getRootView4Object(iterator.next());
            Context context = rootView == null ? null : rootView.getContext();
            // A window's context may be a wrapper, such as a theme wrapper, around the activity.
            // Unwrapping stops at the activity itself, which is also a ContextWrapper, or at a
            // non-wrapper. Windows of another instance of the same activity class stay listed.
            while (context instanceof ContextWrapper && context != activity) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == activity) {
                iterator.remove();
            }
        }
    }

    public void addDialog(Activity activity, Dialog dialog) {
        addWindow(activity, dialog);
    }

    public void addPopupWindow(Activity activity, PopupWindow window) {
        addWindow(activity, window);
    }

    /**
     * An empty name gives null and an unknown name gives an empty list. Windows are included
     * whether showing or not; those with no root view are left out.
     */
    public List<View> getRootView(String activityName) {
        if (TextUtils.isEmpty(activityName)) {
            return null;
        }
        List<View> rootViews = new ArrayList<View>();
        List<Object> windows = windowsMap.get(activityName);
        if (windows != null && windows.size() > 0) {
            for (Object window: windows) {
                View rootView = getRootView4Object(window);
                if (rootView != null) {
                    rootViews.add(rootView);
                }
            }
        }
        return rootViews;
    }

    /**
     * Only Dialog and PopupWindow are recognised. Any other object, including null, gives null.
     */
    public View getRootView4Object(Object object) {
        View rootView = null;
        if (object instanceof Dialog) {
            rootView = ((Dialog) object).getWindow().getDecorView().getRootView();
        } else if (object instanceof PopupWindow) {
            rootView = ((PopupWindow) object).getContentView().getRootView();
        }
        return rootView;
    }

    /**
     * Follows the same null and empty-list rule as getRootView, but keeps only windows whose
     * isShowing is true.
     */
    public List<Object> getWindows(String activityName) {
        if (TextUtils.isEmpty(activityName)) {
            return null;
        }
        List<Object> windows = windowsMap.get(activityName);
        List<Object> returnWindows = new ArrayList<Object>();
        if (windows != null && windows.size() > 0) {
            for (Object window: windows) {
                if (isVisible(window)) {
                    returnWindows.add(window);
                }
            }
        }
        return returnWindows;
    }

    public boolean isVisible(Object object) {
        boolean visible = false;
        if (object == null) {
            return visible;
        }
        if (object instanceof Dialog) {
            visible = ((Dialog) object).isShowing();
        } else if (object instanceof PopupWindow) {
            visible = ((PopupWindow) object).isShowing();
        }
        return visible;
    }
}
