/*
 * Checks Pathfinder.findTargets on a fixed tree: a LinearLayout root with two Buttons, a plain
 * View and a FrameLayout holding a third Button. A path is a JSONArray of elements, each naming a
 * view_class and optionally an index, an id or a data_tracker. findTargets returns every matching
 * view in tree order, or an empty list.
 */
package com.umeng.vt.vismode.event;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.umeng.vt.common.ViewTools;
import com.umeng.vt.vismode.ids.provider.IdentityProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PathfinderTest {

    private LinearLayout root;
    private Button first;
    private Button second;
    private View plain;
    private FrameLayout frame;
    private Button framed;
    private Pathfinder pathfinder;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        root = new LinearLayout(context);
        first = new Button(context);
        second = new Button(context);
        plain = new View(context);
        frame = new FrameLayout(context);
        framed = new Button(context);
        root.addView(first);
        root.addView(second);
        root.addView(plain);
        root.addView(frame);
        frame.addView(framed);
        // The provider is built on the android package, which lets the id test name
        // android.R.id.button1 as button1.
        pathfinder = new Pathfinder(new IdentityProvider("android", context));
    }

    private static JSONArray path(JSONObject... elements) {
        return new JSONArray(Arrays.asList(elements));
    }

    private static JSONObject element(String viewClass) throws Exception {
        return new JSONObject().put("view_class", viewClass);
    }

    @Test
    public void classMatchesThroughASuperclass() throws Exception {
        // Button extends TextView, so all three Buttons match while the plain View and the
        // FrameLayout do not; no ImageView exists, giving an empty list.
        assertEquals(Arrays.asList(first, second, framed), pathfinder.findTargets(root, path(element("android.widget.TextView"))));
        assertEquals(Collections.emptyList(), pathfinder.findTargets(root, path(element("android.widget.ImageView"))));
    }

    @Test
    public void indexAndIdPickOneSibling() throws Exception {
        // Index 1 under the root picks the second Button only.
        JSONArray byIndex = path(element("android.widget.LinearLayout"), element("android.widget.Button").put("index", 1));
        assertEquals(Arrays.asList(second), pathfinder.findTargets(root, byIndex));

        first.setId(android.R.id.button1);
        assertEquals(Arrays.asList(first), pathfinder.findTargets(root, path(element("android.widget.Button").put("id", "button1"))));
        // An id name that cannot be resolved matches nothing rather than throwing.
        assertEquals(Collections.emptyList(), pathfinder.findTargets(root, path(element("android.widget.Button").put("id", "no_such_id"))));
    }

    @Test
    public void dataTrackerMatchesEveryListPosition() throws Exception {
        // The same data_tracker set at list positions 0 and 1 matches both views, while framed,
        // set to other, is left out.
        ViewTools.setViewId(first, "item", 0);
        ViewTools.setViewId(second, "item", 1);
        ViewTools.setViewId(framed, "other");
        assertEquals(Arrays.asList(first, second), pathfinder.findTargets(root, path(element("android.widget.Button").put("data_tracker", "item"))));
    }

    @Test
    public void pathMayStartBelowTheRoot() throws Exception {
        // The first element need not be the root: a path starting at the FrameLayout still finds
        // framed.
        JSONArray fromFrame = path(element("android.widget.FrameLayout"), element("android.widget.Button").put("index", 0));
        assertEquals(Arrays.asList(framed), pathfinder.findTargets(root, fromFrame));
        // No LinearLayout sits under the FrameLayout, so this path finds nothing.
        JSONArray tooDeep = path(element("android.widget.FrameLayout"), element("android.widget.LinearLayout"), element("android.widget.Button"));
        assertEquals(Collections.emptyList(), pathfinder.findTargets(root, tooDeep));
    }
}
