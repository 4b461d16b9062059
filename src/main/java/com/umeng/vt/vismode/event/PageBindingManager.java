/*
 * Keeps bindings keyed by each activity's canonical class name. setBindings removes every old
 * binding from its views before taking the new map. applyBindings puts an activity's bindings on
 * all its roots, and removeBindings and clearBindings take them off again.
 */
package com.umeng.vt.vismode.event;

import android.app.Activity;
import android.view.View;

import com.umeng.vt.common.WindowTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the bindings of the config loaded last, keyed by target activity, and applies them to an
 * activity's window and to the dialogs and popups WindowTracker recorded for it.
 */
public class PageBindingManager {

    private Map<String, List<EventBinding>> bindings = new HashMap<String, List<EventBinding>>();

    public void setBindings(Map<String, List<EventBinding>> newBindings) {
        clearBindings();
        // The map is held as given, not copied.
        bindings = newBindings;
    }

    /**
     * Call from the Main (UI) thread
     */
    public void applyBindings(Activity activity) {
        String activityName = activity.getClass().getCanonicalName();
        List<EventBinding> activityBindings = bindings.get(activityName);
        if (activityBindings == null) {
            return;
        }
        List<View> roots = new ArrayList<View>();
        // The decor view's root comes first, then any extra window roots WindowTracker recorded
        // under the same name, so a binding also reaches views in dialogs and popups.
        roots.add(activity.getWindow().getDecorView().getRootView());
        List<View> windowRoots = WindowTracker.getInstance().getRootView(activityName);
        if (windowRoots != null) {
            roots.addAll(windowRoots);
        }
        for (EventBinding binding : activityBindings) {
            for (View root : roots) {
                binding.apply(root);
            }
        }
    }

    public void removeBindings(Activity activity) {
        List<EventBinding> activityBindings = bindings.get(activity.getClass().getCanonicalName());
        if (activityBindings != null) {
            for (EventBinding binding : activityBindings) {
                // binding.remove takes the binding off every view in the store. With two live
                // instances of the same activity class, removing bindings for one strips them from
                // the other as well.
                binding.remove();
            }
        }
    }

    public boolean isBoundTo(String activityName) {
        // True for a listed activity even when its list is empty.
        return bindings.containsKey(activityName);
    }

    public void clearBindings() {
        for (List<EventBinding> activityBindings : bindings.values()) {
            for (EventBinding binding : activityBindings) {
                binding.remove();
            }
        }
        bindings = new HashMap<String, List<EventBinding>>();
    }
}
