/*
 * Covers VTTracker startup and the config channel. init records the model and the application
 * context. Configs published on the watched namespace are stored in preferences and applied to
 * static switches in AppMetaConstants and BasicConstants. The namespace watched depends on
 * BasicConstants.ORANGE_ENV. TestSupport.start is called first to run init in release mode.
 */
package com.umeng.vt.common;

import android.app.Application;
import android.content.Context;

import com.umeng.vt.TestSupport;
import com.umeng.vt.constants.AppMetaConstants;
import com.umeng.vt.constants.BasicConstants;
import com.umeng.vt.example.ExampleActivity;
import com.umeng.vt.facade.ChannelFacade;
import com.umeng.vt.vismode.config.ConfigTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class VTTrackerTest {

    @Test
    public void releaseModeOpensTheStoreWatchesActivitiesAndRegistersTheChannel() throws Exception {
        TestSupport.start();
        // "vt_sdk_release" is the model TestSupport.start brings the tracker up in.
        assertEquals("vt_sdk_release", VTTracker.VT_MODEL);
        assertNotNull(VTTracker.mContext);

        // Once the click config is published, ConfigTools holds a config for the test activity,
        // and launching it binds the button by setting an accessibility delegate.
        TestSupport.publish(TestSupport.event("click", "", "buy_button", "buy_click", "android.widget.Button"));
        assertNotNull(ConfigTools.getInstance().getConfig(TestSupport.ACTIVITY));
        ExampleActivity activity = TestSupport.launch(ExampleActivity.class).get();
        assertNotNull(activity.button.getAccessibilityDelegate());
    }

    @Test
    public void initWithoutApplicationContextReturnsQuietly() {
        // The model is cleared first, so still finding it null proves init returned before setting
        // it when getApplicationContext gives null.
        VTTracker.VT_MODEL = null;
        VTTracker.init(new Application() {
            @Override
            public Context getApplicationContext() {
                return null;
            }
        }, "appkey");
        assertNull(VTTracker.VT_MODEL);
    }

    @Test
    public void configOnTheNamespaceOfOrangeEnvIsStoredAndTakesEffect() throws Exception {
        TestSupport.start();
        String page = TestSupport.pageConfig();
        String pageUrl = TestSupport.serve("/page/empty", page);
        Map<String, String> config = TestSupport.appConfig(pageUrl, TestSupport.md5(page));
        // Turns click binding off and sets exposure thresholds as strings, to check they are
        // parsed and applied.
        config.put("click", "0");
        config.put("exposure_time_threshold", "700");
        config.put("exposure_dim_threshold", "0.8");

        // A config on the test namespace is not stored, so the "md5" column of the "ali_track_app"
        // table stays empty.
        TestSupport.publish(BasicConstants.TEST_NAMESPACE, config);
        assertEquals(Collections.emptyList(), TestSupport.values("ali_track_app", "md5"));

        TestSupport.publish(BasicConstants.ONLINE_NAMESPACE, config);
        // The online namespace is stored; the page config is fetched exactly once from its URL,
        // and the switches take effect: click 0, exposure still 1, thresholds parsed to 700 and
        // 0.8.
        assertEquals(Arrays.asList("old"), TestSupport.values("ali_track_app", "app_status"));
        assertEquals(1, TestSupport.hits(pageUrl));
        assertEquals(0, AppMetaConstants.isClick);
        assertEquals(1, AppMetaConstants.isExposure);
        assertEquals(700, BasicConstants.TIME_THRESHOLD);
        assertEquals(0.8D, BasicConstants.DIM_THRESHOLD, 0.0001D);
    }

    @Test
    public void registerListenerFollowsTheEnvironmentsNamespace() throws Exception {
        Application app = TestSupport.start();
        // ORANGE_ENV is set before registerListener, so the listener registered then watches
        // PREPARE_NAMESPACE, and a config published there stores the served page's md5.
        BasicConstants.ORANGE_ENV = BasicConstants.PREPARE;
        ChannelFacade.registerListener(app);
        String page = TestSupport.pageConfig();
        TestSupport.publish(BasicConstants.PREPARE_NAMESPACE,
                TestSupport.appConfig(TestSupport.serve("/page/prepare", page), TestSupport.md5(page)));
        assertEquals(Arrays.asList(TestSupport.md5(page)), TestSupport.values("ali_track_app", "md5"));
    }
}
