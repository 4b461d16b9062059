/*
 * Maps each view to the ordered set of bindings on it, all under the store's own lock. getBindings
 * and getViews hand out copies, so callers may change the store while iterating them.
 */
package com.umeng.vt.vismode.event;

import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The one record, shared by all bindings, of which views are instrumented and by which bindings.
 */
public class EventBindingStore {

    /**
     * Weak keys let a view that the app drops be collected along with its entry, even if no
     * binding was ever removed from it.
     */
    private final Map<View, Set<EventBinding>> bindings = new WeakHashMap<View, Set<EventBinding>>();

    /**
     * @return false where the view was instrumented by that binding already
     */
    public synchronized boolean add(View view, EventBinding binding) {
        Set<EventBinding> viewBindings = bindings.get(view);
        if (viewBindings == null) {
            // Insertion order makes click bindings on a view fire in the order they were applied.
            viewBindings = new LinkedHashSet<EventBinding>();
            bindings.put(view, viewBindings);
        }
        return viewBindings.add(binding);
    }

    public synchronized void remove(View view, EventBinding binding) {
        Set<EventBinding> viewBindings = bindings.get(view);
        // An emptied set is dropped, so neither getViews nor the map keeps a view that no binding
        // uses.
        if (viewBindings != null && viewBindings.remove(binding) && viewBindings.isEmpty()) {
            bindings.remove(view);
        }
    }

    public synchronized List<EventBinding> getBindings(View view) {
        Set<EventBinding> viewBindings = bindings.get(view);
        return viewBindings == null ? new ArrayList<EventBinding>() : new ArrayList<EventBinding>(viewBindings);
    }

    public synchronized List<View> getViews(EventBinding binding) {
        List<View> views = new ArrayList<View>();
        for (Map.Entry<View, Set<EventBinding>> entry : bindings.entrySet()) {
            if (entry.getValue().contains(binding)) {
                views.add(entry.getKey());
            }
        }
        return views;
    }
}
