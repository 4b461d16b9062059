/*
 * Checks the helpers the visual designer uses to tell views apart and to build view paths. A
 * view's path lists each ancestor as class name and index, and a child of an adapter view is
 * numbered by its position there. ViewContextUtils finds the activity a view lives in and turns a
 * map into a query string.
 */
package com.umeng.vt.utils;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.alibaba.visual.DesignerView;
import com.umeng.vt.TestSupport;
import com.umeng.vt.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PathUtilsTest {

    @Test
    public void designerHelpersTellViewsApart() {
        Context context = RuntimeEnvironment.getApplication();
        Button button = new Button(context);
        // ListView, Spinner and EditText are refused as click targets, while a plain Button is
        // allowed.
        assertTrue(PathUtils.isForbiddenClick(new ListView(context)));
        assertTrue(PathUtils.isForbiddenClick(new Spinner(context)));
        assertTrue(PathUtils.isForbiddenClick(new EditText(context)));
        assertFalse(PathUtils.isForbiddenClick(button));

        // The designer's own DesignerView is recognised, and an ordinary Button is not.
        assertTrue(PathUtils.isAlibabaVT(new DesignerView(context)));
        assertFalse(PathUtils.isAlibabaVT(button));

        // The class name is compared ignoring case and exactly, so Button does not match TextView
        // even though it extends it.
        assertTrue(PathUtils.isEqualStrictly(button, "ANDROID.WIDGET.BUTTON"));
        assertFalse(PathUtils.isEqualStrictly(button, "android.widget.TextView"));

        // Only the grandparent of the last segment matches: for ".../B[1]/C[0]/D[2]", B[1] is
        // true, while C[0] (the parent) and A[0] (one level higher) are false.
        assertTrue(PathUtils.isGrandChildrenNode(button, "A[0]/B[1]/C[0]/D[2]", "B[1]"));
        assertFalse(PathUtils.isGrandChildrenNode(button, "A[0]/B[1]/C[0]/D[2]", "C[0]"));
        assertFalse(PathUtils.isGrandChildrenNode(button, "A[0]/B[1]/C[0]/D[2]", "A[0]"));
    }

    @Test
    public void adapterViewChildrenAreNumberedByPosition() {
        Context context = RuntimeEnvironment.getApplication();
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
        LinearLayout root = new LinearLayout(context);
        root.addView(list);
        // Measure and layout make the ListView create its item views; without them getChildAt(1)
        // would be null.
        root.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 300, 300);
        View item = list.getChildAt(1);
        assertTrue(PathUtils.isParentAdapterView(item));
        assertFalse(PathUtils.isParentAdapterView(list));
        // The item is numbered by its adapter position, 1, and the ListView by its index 0 in
        // root; the path starts at the ListView, not at root.
        assertEquals("android.widget.ListView[0]/android.widget.TextView[1]", PathUtils.getViewPath(item));
    }

    @Test
    public void activityNameAndQueryString() throws Exception {
        TestSupport.start();
        ExampleActivity activity = TestSupport.launch(ExampleActivity.class).get();
        // A view inside the launched activity gives that activity's name; a view built on the
        // application context gives null.
        assertEquals(TestSupport.ACTIVITY, ViewContextUtils.getActivityName(activity.button));
        assertNull(ViewContextUtils.getActivityName(new View(RuntimeEnvironment.getApplication())));

        // An empty map gives an empty string, while null gives null.
        assertEquals("k=v", ViewContextUtils.toQueryString(Collections.singletonMap("k", "v")));
        assertEquals("", ViewContextUtils.toQueryString(Collections.<String, String>emptyMap()));
        assertNull(ViewContextUtils.toQueryString(null));
    }
}
