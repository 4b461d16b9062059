/*
 * Checks how ViewTools derives a view's tracking id. An explicit id set with setViewId wins,
 * trimmed and optionally suffixed with an index. Otherwise the resource entry name is used, and
 * failing that the class name plus the view's position in its parent. It also checks that a view
 * inside a launched activity reports that activity as its container.
 */
package com.umeng.vt.common;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.umeng.vt.TestSupport;
import com.umeng.vt.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ViewToolsTest {

    @Test
    public void setViewIdFormsGiveTheTrackingId() {
        Context context = RuntimeEnvironment.getApplication();
        View view = new View(context);
        // Surrounding whitespace is trimmed: " buy " is stored as "buy".
        ViewTools.setViewId(view, " buy ");
        assertEquals("buy", ViewTools.getViewId(view));
        // An empty id is ignored, so the earlier "buy" stays.
        ViewTools.setViewId(view, "");
        assertEquals("buy", ViewTools.getViewId(view));
        // The index is appended after "<>", whether it is a number (3 gives "item<>3") or a
        // string.
        ViewTools.setViewId(view, "item", 3);
        assertEquals("item<>3", ViewTools.getViewId(view));
        ViewTools.setViewId(view, "item", "a");
        assertEquals("item<>a", ViewTools.getViewId(view));
        WebView webView = new WebView(context);
        ViewTools.setViewId(webView, "web");
        assertEquals("web", ViewTools.getViewId(webView));
    }

    @Test
    public void viewIdFallsBackToEntryNameThenPath() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(context);
        View first = new View(context);
        Button button = new Button(context);
        View last = new View(context);
        root.addView(first);
        root.addView(button);
        root.addView(last);
        // With no explicit id, the resource entry name of android.R.id.button1, "button1", becomes
        // the id.
        button.setId(android.R.id.button1);
        assertEquals("button1", ViewTools.getViewId(button));
        assertEquals("button1", ViewTools.getViewEntryName(button));
        assertNull(ViewTools.getViewEntryName(last));
        // last has no resource id, so its entry name is null and the id falls back to class name
        // and child index: it is the third child (first at 0, button at 1), giving "[2]".
        assertEquals("android.view.View[2]", ViewTools.getViewId(last));
        assertNull(ViewTools.getViewId(null));

        TestSupport.start();
        ExampleActivity activity = TestSupport.launch(ExampleActivity.class).get();
        // The container of a view in the launched activity is the activity name held in
        // TestSupport.ACTIVITY.
        assertEquals(TestSupport.ACTIVITY, ViewTools.getContainerName(activity.button));
    }
}
