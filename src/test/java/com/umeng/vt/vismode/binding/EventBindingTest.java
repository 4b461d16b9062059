/*
 * Covers binding of published click configs to live views. Binding happens when an activity
 * resumes, or at once if the config arrives while it is resumed. It is removed on pause, and while
 * in place each click commits one event to MobclickAgent.queue and still runs the app's listener.
 * Dialogs recorded in WindowTracker share their activity's bindings until the activity is
 * destroyed.
 */
package com.umeng.vt.vismode.binding;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.umeng.vt.TestSupport;
import com.umeng.vt.common.ViewTools;
import com.umeng.vt.common.WindowTracker;
import com.umeng.vt.constants.BasicConstants;
import com.umeng.vt.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EventBindingTest {

    /**
     * Returns the published config so a test can change it and publish it again.
     */
    private static Map<String, String> publishClick() throws Exception {
        return TestSupport.publish(TestSupport.event("click", "", "buy_button", "buy_click", "android.widget.Button"));
    }

    @Test
    public void boundClickCommitsOncePerClickUntilPause() throws Exception {
        TestSupport.start();
        publishClick();
        ActivityController<ExampleActivity> controller = TestSupport.launch(ExampleActivity.class);
        ExampleActivity activity = controller.get();

        // One click commits exactly one "buy_click" event whose parameters merge config, page
        // values, is_vt "1" and vt_type "click".
        activity.button.performClick();
        assertEquals(1, MobclickAgent.queue.size());
        assertEquals("buy_click", MobclickAgent.queue.get(0).getKey());
        Map<String, Object> params = MobclickAgent.queue.get(0).getValue();
        assertEquals("vt", params.get("source"));
        assertEquals("spring", params.get("channel_name"));
        assertEquals("a.buy_button.c.d", params.get("spm"));
        assertEquals("1", params.get("is_vt"));
        assertEquals("click", params.get("vt_type"));
        assertEquals(1, activity.clicks);
        // Only a click config for buy_button was published, so the banner gets no delegate.
        assertNull(activity.banner.getAccessibilityDelegate());

        // Pausing and resuming rebinds; awaitIdle lets the rebinding finish before the click,
        // which then commits a second event.
        controller.pause().resume();
        TestSupport.awaitIdle();
        activity.button.performClick();
        assertEquals(2, MobclickAgent.queue.size());

        // After pause the binding is removed: the app's listener still counts the click (3 in all)
        // but nothing is committed and the delegate is cleared.
        controller.pause();
        TestSupport.awaitIdle();
        activity.button.performClick();
        assertEquals(2, MobclickAgent.queue.size());
        assertEquals(3, activity.clicks);
        assertNull(activity.button.getAccessibilityDelegate());
    }

    @Test
    public void configArrivingWhileResumedIsBoundAtOnce() throws Exception {
        TestSupport.start();
        ExampleActivity activity = TestSupport.launch(ExampleActivity.class).get();
        // Before any config is published, a click commits nothing.
        activity.button.performClick();
        assertEquals(0, MobclickAgent.queue.size());

        // Publishing while the activity is resumed binds the button at once, without a relaunch.
        publishClick();
        activity.button.performClick();
        assertEquals(1, MobclickAgent.queue.size());
    }

    @Test
    public void clickSwitchOffMakesNoBinding() throws Exception {
        TestSupport.start();
        Map<String, String> config = publishClick();
        // Republishing the same config with click set to "0" on the online namespace turns click
        // binding off, so no delegate is set.
        config.put("click", "0");
        TestSupport.publish(BasicConstants.ONLINE_NAMESPACE, config);
        ExampleActivity activity = TestSupport.launch(ExampleActivity.class).get();
        activity.button.performClick();
        assertEquals(0, MobclickAgent.queue.size());
        assertNull(activity.button.getAccessibilityDelegate());
    }

    @Test
    public void dialogRecordedWithWindowTrackerGetsTheActivitysBindingsUntilItIsDestroyed() throws Exception {
        TestSupport.start();
        publishClick();
        ActivityController<ExampleActivity> controller = TestSupport.launch(ExampleActivity.class);
        Dialog dialog = new Dialog(controller.get());
        LinearLayout layout = new LinearLayout(dialog.getContext());
        Button button = new Button(dialog.getContext());
        ViewTools.setViewId(button, "buy_button");
        layout.addView(button);
        dialog.setContentView(layout);
        // Recording the dialog under its activity makes it one of the activity's windows, so the
        // resume below binds its button as well.
        WindowTracker.getInstance().addDialog(controller.get(), dialog);
        dialog.show();
        assertEquals(1, WindowTracker.getInstance().getWindows(TestSupport.ACTIVITY).size());

        controller.pause().resume();
        TestSupport.awaitIdle();
        button.performClick();
        assertEquals(1, MobclickAgent.queue.size());

        // Dismissing removes the dialog from the activity's windows, while getRootView still gives
        // one root.
        dialog.dismiss();
        assertEquals(0, WindowTracker.getInstance().getWindows(TestSupport.ACTIVITY).size());
        assertEquals(1, WindowTracker.getInstance().getRootView(TestSupport.ACTIVITY).size());

        // A second instance with its own dialog is launched before the first is destroyed, and one
        // root stays recorded for the activity name afterwards.
        ActivityController<ExampleActivity> other = TestSupport.launch(ExampleActivity.class);
        WindowTracker.getInstance().addDialog(other.get(), new Dialog(other.get()));
        controller.pause().stop().destroy();
        assertEquals(1, WindowTracker.getInstance().getRootView(TestSupport.ACTIVITY).size());
    }
}
