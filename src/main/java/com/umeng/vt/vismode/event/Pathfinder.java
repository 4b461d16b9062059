/*
 * findTargets walks the tree under root depth first, visiting root before its children, and tests
 * every view. matchesPath reads the path from its last element backwards, checking each element
 * against the view and then against its parents. matchesElement checks whichever criteria an
 * element carries.
 */
package com.umeng.vt.vismode.event;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.umeng.vt.common.ViewTools;
import com.umeng.vt.utils.PathUtils;
import com.umeng.vt.vismode.ids.provider.IdentityProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the views that a path matches. The last element of the path matches the view itself, each
 * earlier one the next ancestor up, so a path need not start at the root.
 */
public class Pathfinder {

    private final IdentityProvider identityProvider;

    public Pathfinder(IdentityProvider identityProvider) {
        this.identityProvider = identityProvider;
    }

    /**
     * True where the view's class or one of its superclasses has that canonical name.
     */
    public static boolean matchesClass(View view, String className) {
        // Superclasses count, so a path naming android.widget.TextView also matches a Button.
        for (Class<?> cls = view.getClass(); cls != null; cls = cls.getSuperclass()) {
            if (className.equals(cls.getCanonicalName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the views under root, root included, that the path matches
     */
    public List<View> findTargets(View root, JSONArray path) {
        List<View> targets = new ArrayList<View>();
        if (root != null && path != null && path.length() > 0) {
            collectTargets(root, path, targets);
        }
        return targets;
    }

    private void collectTargets(View view, JSONArray path, List<View> targets) {
        if (matchesPath(view, path)) {
            targets.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTargets(group.getChildAt(i), path, targets);
            }
        }
    }

    private boolean matchesPath(View view, JSONArray path) {
        View node = view;
        // For example, path [LinearLayout, TextView] matches a TextView whose direct parent is a
        // LinearLayout, whatever sits above it. A view with fewer ancestors than the path has
        // elements fails once node turns null.
        for (int i = path.length() - 1; i >= 0; i--) {
            if (node == null || !matchesElement(node, path.optJSONObject(i))) {
                return false;
            }
            ViewParent parent = node.getParent();
            // A parent that is not a View, such as the window's view root, ends the chain.
            node = parent instanceof View ? (View) parent : null;
        }
        return true;
    }

    private boolean matchesElement(View view, JSONObject element) {
        // A path entry that is not a JSON object matches nothing.
        if (element == null) {
            return false;
        }
        String className = element.optString("view_class");
        if (!TextUtils.isEmpty(className) && !matchesClass(view, className)) {
            return false;
        }
        // -1, the value when index is absent, accepts any position.
        int index = element.optInt("index", -1);
        if (index != -1 && PathUtils.getChildIndex(view.getParent(), view) != index) {
            return false;
        }
        String id = element.optString("id");
        if (!TextUtils.isEmpty(id)) {
            int resId = identityProvider.getId(id);
            // 0 means the name is not a resource id of the app, so that element can never match.
            if (resId == 0 || resId != view.getId()) {
                return false;
            }
        }
        String dataTracker = element.optString("data_tracker");
        if (!TextUtils.isEmpty(dataTracker)) {
            String viewId = ViewTools.getViewId(view);
            // The view id is cut before the first ViewTools.dtpos marker, so an id holding that
            // marker and a suffix still equals the bare data_tracker.
            if (viewId != null && viewId.contains(ViewTools.dtpos)) {
                viewId = viewId.substring(0, viewId.indexOf(ViewTools.dtpos));
            }
            return dataTracker.equals(viewId);
        }
        // An element with no criteria, such as {}, matches any view.
        return true;
    }
}
