/*
 * Runs the example end to end: it publishes configs, launches the activity, clicks, relayouts and
 * pauses, then prints every event MobclickAgent queued.
 */
package com.umeng.vt.example;

import com.umeng.analytics.MobclickAgent;
import com.umeng.vt.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * Runs the example app, as the README's start command does: the configs come from a local CDN
 * and the remote config stand-in, the events go to the analytics stand-in, which is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        // Both configs are published before launch, so the button's click binding and the banner's
        // exposure tracking are in place when the activity resumes.
        TestSupport.publish(
                TestSupport.event("click", "", "buy_button", "buy_click", "android.widget.Button"),
                TestSupport.event("exposure", "INDEPENDENT", "banner", "banner_exposure", "android.view.View"));

        ActivityController<ExampleActivity> controller = TestSupport.launch(ExampleActivity.class);
        ExampleActivity activity = controller.get();
        // Lets background work queued by the launch finish before the button is clicked.
        TestSupport.awaitIdle();

        activity.button.performClick();
        activity.button.performClick();
        // The sleep lets time pass between the banner becoming visible and the relayout requested
        // next.
        Thread.sleep(300);
        activity.banner.requestLayout();
        TestSupport.awaitIdle();
        // Pausing leaves the page, and the following awaitIdle lets the work that triggers finish
        // before the queue is read.
        controller.pause();
        TestSupport.awaitIdle();

        for (Map.Entry<String, Map<String, Object>> event : MobclickAgent.queue) {
            System.out.println("event " + event.getKey() + " " + event.getValue());
        }
        // Both performClick calls should still reach the app's listener, giving 2.
        System.out.println("app click listener ran " + activity.clicks + " times");
    }
}
