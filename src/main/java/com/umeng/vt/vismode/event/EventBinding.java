/*
 * Each binding finds its target views with a shared Pathfinder and records every instrumented view
 * in the shared EventBindingStore. That record is how remove later finds the views, and how one
 * ClickDelegate serves all click bindings on a view. Clicks are caught through the view's
 * accessibility delegate. Exposure bindings put a listener on each root's ViewTreeObserver that
 * repeats the path search on every layout and scroll.
 */
package com.umeng.vt.vismode.event;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.umeng.vt.common.ParamUtils;
import com.umeng.vt.common.VTTracker;
import com.umeng.vt.constants.BasicConstants;
import com.umeng.vt.facade.EventFacade;
import com.umeng.vt.utils.ViewContextUtils;
import com.umeng.vt.vismode.exposure.ExposureEventEngine;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * One configured event: applied to the views its path matches under a root, and removed again.
 * A click binding commits the event for each click on its views; an exposure binding hands its
 * views to ExposureEventEngine whenever their view tree lays out or scrolls.
 */
public class EventBinding {

    private final String eventName;
    private final JSONArray path;
    private final boolean click;
    private final Pathfinder pathfinder;
    private final EventBindingStore store;
    /**
     * Only exposure bindings fill this, keyed by the root they were applied to, so remove can take
     * that exact listener object off the root's observer.
     */
    private final Map<View, ExposureListener> exposureListeners = new HashMap<View, ExposureListener>();

    EventBinding(String eventName, JSONArray path, boolean click, Pathfinder pathfinder, EventBindingStore store) {
        this.eventName = eventName;
        this.path = path;
        this.click = click;
        this.pathfinder = pathfinder;
        this.store = store;
    }

    /**
     * Call from the Main (UI) thread
     */
    public void apply(View root) {
        if (click) {
            for (View view : pathfinder.findTargets(root, path)) {
                // add is false on a repeat apply, so the view is not wrapped twice. The instanceof
                // check keeps a second click binding on the same view from wrapping the first
                // one's delegate, since one ClickDelegate already dispatches to every click
                // binding recorded for the view.
                if (store.add(view, this) && !(view.getAccessibilityDelegate() instanceof ClickDelegate)) {
                    view.setAccessibilityDelegate(new ClickDelegate(view.getAccessibilityDelegate()));
                }
            }
        } else {
            // The store records the root, not the targets, and the listener is registered only on
            // the first apply to that root.
            if (store.add(root, this)) {
                ExposureListener listener = new ExposureListener(root);
                exposureListeners.put(root, listener);
                root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                root.getViewTreeObserver().addOnScrollChangedListener(listener);
            }
            // Runs on every apply, first or not, so targets present now are handed over without
            // waiting for a layout or scroll.
            expose(root);
        }
    }

    /**
     * Takes the binding off every view it was applied to; a view that no click binding is left on
     * gets its own accessibility delegate back.
     */
    public void remove() {
        // getViews returns a copy, so removing entries from the store inside this loop is allowed.
        for (View view : store.getViews(this)) {
            store.remove(view, this);
            if (click) {
                View.AccessibilityDelegate delegate = view.getAccessibilityDelegate();
                // store.remove has already dropped this binding, so hasClickBinding sees only the
                // others. With click bindings A and B on a button, removing A keeps the delegate,
                // and removing B then restores the original, which may be null.
                if (delegate instanceof ClickDelegate && !hasClickBinding(view)) {
                    view.setAccessibilityDelegate(((ClickDelegate) delegate).original);
                }
            } else {
                ExposureListener listener = exposureListeners.remove(view);
                if (listener != null) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                    view.getViewTreeObserver().removeOnScrollChangedListener(listener);
                }
            }
        }
    }

    private boolean hasClickBinding(View view) {
        for (EventBinding binding : store.getBindings(view)) {
            if (binding.click) {
                return true;
            }
        }
        return false;
    }

    private void expose(View root) {
        for (View view : pathfinder.findTargets(root, path)) {
            ExposureEventEngine.getInstance().setExposure(view);
        }
    }

    private void onClick(View view) {
        try {
            Map<String, Object> params;
            if (BasicConstants.VT_SDK_CONFIG.equals(VTTracker.VT_MODEL)) {
                params = ParamUtils.getParamToTest(view);
            } else {
                params = ParamUtils.getParamToUT(view);
            }
            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put("is_vt", "1");
            attributes.put("vt_type", "click");
            EventFacade.commit(view.getContext(), view, EventFacade.getPageName(view), BasicConstants.LOG_CLICK_CODE, eventName,
                    null, null, params, attributes, null);
        } catch (Exception e) {
            // Any failure while building parameters or committing is reported here and swallowed,
            // so it never propagates into the app's click handling.
            EventFacade.monitor(view.getContext(), view, ViewContextUtils.getActivityName(view), BasicConstants.EXCEPTION_ON_CLICK, e);
        }
    }

    /**
     * Both callbacks repeat the full path search under root, so exposure is re-evaluated after
     * each layout pass and each scroll.
     */
    private class ExposureListener implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {
        private final View root;

        ExposureListener(View root) {
            this.root = root;
        }

        @Override
        public void onGlobalLayout() {
            expose(root);
        }

        @Override
        public void onScrollChanged() {
            expose(root);
        }
    }

    /**
     * Sees the TYPE_VIEW_CLICKED that View.performClick sends, without touching the app's click
     * listener, and hands every call on to the delegate the app had set.
     */
    private class ClickDelegate extends View.AccessibilityDelegate {
        /**
         * Kept exactly as the app set it, possibly null, so remove can restore it.
         */
        private final View.AccessibilityDelegate original;
        /**
         * Never null: when the app had no delegate, a plain AccessibilityDelegate supplies the
         * default behavior every forwarded call needs.
         */
        private final View.AccessibilityDelegate target;

        ClickDelegate(View.AccessibilityDelegate original) {
            this.original = original;
            this.target = original != null ? original : new View.AccessibilityDelegate();
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                // Every click binding recorded on the view fires, in the order it was added,
                // before the event is passed on. The loop runs over a copy from the store, so
                // bindings removed meanwhile do not disturb it.
                for (EventBinding binding : store.getBindings(host)) {
                    if (binding.click) {
                        binding.onClick(host);
                    }
                }
            }
            // Forwarded for every event type, the click included, so the app's accessibility
            // behavior is unchanged.
            target.sendAccessibilityEvent(host, eventType);
        }

        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
            // The remaining overrides only forward, so apart from the click hook the wrapper
            // behaves like the delegate it wraps.
            target.sendAccessibilityEventUnchecked(host, event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            return target.dispatchPopulateAccessibilityEvent(host, event);
        }

        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            target.onPopulateAccessibilityEvent(host, event);
        }

        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            target.onInitializeAccessibilityEvent(host, event);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            target.onInitializeAccessibilityNodeInfo(host, info);
        }

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            return target.onRequestSendAccessibilityEvent(host, child, event);
        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle args) {
            return target.performAccessibilityAction(host, action, args);
        }

        @Override
        public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
            return target.getAccessibilityNodeProvider(host);
        }
    }
}
