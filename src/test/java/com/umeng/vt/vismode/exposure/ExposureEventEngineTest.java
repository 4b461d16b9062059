/*
 * Drives ExposureEventEngine under Robolectric. An exposure event for ExampleActivity's banner is
 * published, the activity is launched, and the banner is moved on and off screen by its top margin
 * while MobclickAgent.queue collects what is committed. INDEPENDENT exposures commit when the
 * banner leaves the screen, once per view until refreshView. COMBINED ones gather into a block
 * that commits on pause, on refreshBlock or at the block's max length.
 */
package com.umeng.vt.vismode.exposure;

import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.umeng.vt.TestSupport;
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
public class ExposureEventEngineTest {

    /**
     * Returns the published config map so a test can change a key and publish it again.
     */
    private static Map<String, String> publishExposure(String logType) throws Exception {
        return TestSupport.publish(TestSupport.event("exposure", logType, "banner", "banner_exposure", "android.view.View"));
    }

    /** Keeps the banner on screen past the time threshold, then lays it out again there. */
    private static void showBanner(ExampleActivity activity) throws Exception {
        moveBanner(activity, 0);
        // 100 ms is past the 50 ms threshold set in shortOrSmallExposureIsNotRecorded but short of
        // its 5000 ms one.
        Thread.sleep(100);
        activity.banner.requestLayout();
        TestSupport.awaitIdle();
    }

    private static void moveBanner(ExampleActivity activity, int topMargin) throws Exception {
        // Top margin 0 puts the banner on screen and 10000 pushes it out of the window; awaitIdle
        // lets the new layout run before the caller asserts.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) activity.banner.getLayoutParams();
        params.topMargin = topMargin;
        activity.banner.setLayoutParams(params);
        TestSupport.awaitIdle();
    }

    @Test
    public void independentExposureIsCommittedOnceShownPastTheThresholds() throws Exception {
        TestSupport.start();
        publishExposure("INDEPENDENT");
        ExampleActivity activity = TestSupport.launch(ExampleActivity.class).get();
        showBanner(activity);
        // The banner is still on screen, so nothing is committed yet.
        assertEquals(0, MobclickAgent.queue.size());

        moveBanner(activity, 10000);
        assertEquals(1, MobclickAgent.queue.size());
        assertEquals("banner_exposure", MobclickAgent.queue.get(0).getKey());
        Map<String, Object> params = MobclickAgent.queue.get(0).getValue();
        assertEquals("exposure", params.get("vt_type"));
        assertEquals("banner", params.get("vt_view_id"));
        // The committed params carry the type, view id and spm_cnt of the published event.
        assertEquals("a.banner.c.d", params.get("vt_spm_cnt"));
        assertEquals("spring", params.get("channel_name"));

        showBanner(activity);
        moveBanner(activity, 10000);
        // A second showing of the same view is not committed again.
        assertEquals(1, MobclickAgent.queue.size());

        // refreshView clears the record for this binding key and view id, so the next showing
        // counts.
        ExposureEventEngine.getInstance().refreshView("ind_|banner|banner", "banner");
        showBanner(activity);
        moveBanner(activity, 10000);
        assertEquals(2, MobclickAgent.queue.size());
    }

    @Test
    public void shortOrSmallExposureIsNotRecorded() throws Exception {
        TestSupport.start();
        publishExposure("INDEPENDENT");
        ExampleActivity activity = TestSupport.launch(ExampleActivity.class).get();
        BasicConstants.TIME_THRESHOLD = 5000;
        showBanner(activity);
        moveBanner(activity, 10000);

        BasicConstants.TIME_THRESHOLD = 50;
        // At 50 ms the time check passes, so the 2000 px height is what keeps this showing from
        // being recorded.
        activity.banner.getLayoutParams().height = 2000;
        showBanner(activity);
        moveBanner(activity, 10000);
        assertEquals(0, MobclickAgent.queue.size());
    }

    @Test
    public void combinedBlockIsCommittedOnPauseWithItsEventName() throws Exception {
        TestSupport.start();
        publishExposure("COMBINED");
        ActivityController<ExampleActivity> controller = TestSupport.launch(ExampleActivity.class);
        showBanner(controller.get());
        controller.pause();
        TestSupport.awaitIdle();
        // Pausing the activity commits the collected block under the event name.
        assertEquals(1, MobclickAgent.queue.size());
        assertEquals("banner_exposure", MobclickAgent.queue.get(0).getKey());
    }

    @Test
    public void combinedBlockWaitsForRefreshBlockOrItsMaxLength() throws Exception {
        TestSupport.start();
        publishExposure("COMBINED");
        ExampleActivity activity = TestSupport.launch(ExampleActivity.class).get();
        showBanner(activity);
        moveBanner(activity, 10000);
        // Leaving the screen does not commit a COMBINED block on its own.
        assertEquals(0, MobclickAgent.queue.size());
        ExposureEventEngine.getInstance().refreshBlock("banner");
        assertEquals(1, MobclickAgent.queue.size());

        // With a max length of 1, the next exposure fills the block and commits it without
        // refreshBlock.
        BasicConstants.setExposureLogMaxLength(1);
        showBanner(activity);
        moveBanner(activity, 10000);
        assertEquals(2, MobclickAgent.queue.size());
        assertEquals("banner_exposure", MobclickAgent.queue.get(1).getKey());
    }

    @Test
    public void exposureSwitchOffMakesNoBinding() throws Exception {
        TestSupport.start();
        Map<String, String> config = publishExposure("INDEPENDENT");
        config.put("exposure", "0");
        TestSupport.publish(BasicConstants.ONLINE_NAMESPACE, config);
        ExampleActivity activity = TestSupport.launch(ExampleActivity.class).get();
        showBanner(activity);
        moveBanner(activity, 10000);
        assertEquals(0, MobclickAgent.queue.size());
        // With exposure set to 0, the banner gets no exposure tag, so no binding was made.
        assertNull(activity.banner.getTag(BasicConstants.EXPOSURE_TAG));
    }
}
