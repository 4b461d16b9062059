/*
 * Covers EventFacade's page naming, event commit and SDK setup. Pages pushed with
 * addPageNameOnResume form a stack whose newest entry is the current page, and a view inside a
 * registered activity reports that activity's page. commit puts events into MobclickAgent.queue.
 * openDebug and init forward their arguments to AnalyticsConfig and UMConfigure. Failures are
 * written to the "MobclickRT" log instead of being thrown.
 */
package com.umeng.vt.facade;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.vt.TestSupport;
import com.umeng.vt.common.DoubleTrackControl;
import com.umeng.vt.common.VTTracker;
import com.umeng.vt.common.ViewTools;
import com.umeng.vt.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventFacadeTest {

    @Test
    public void pageNamesFollowResumeAndPause() throws Exception {
        TestSupport.start();
        ExampleActivity activity = TestSupport.launch(ExampleActivity.class).get();
        Object other = new Object();
        // Two pages are pushed: "Other" is newest, so it is the current page, while a button
        // inside the activity still reports "Home".
        ViewTools.addPageNameOnResume(activity, "Home");
        ViewTools.addPageNameOnResume(other, "Other");
        assertEquals("Home", EventFacade.getPageName(activity.button));
        assertEquals("Other", EventFacade.getPageName());
        // A detached view belongs to no registered activity, so it falls back to the current page.
        assertEquals("Other", EventFacade.getPageName(new View(RuntimeEnvironment.getApplication())));

        // Removing the newest page makes "Home" current again; removing that too leaves the
        // activity's view with no page, hence null.
        ViewTools.removePageNameOnPause(other);
        assertEquals("Home", EventFacade.getPageName());
        ViewTools.removePageNameOnPause(activity);
        assertNull(EventFacade.getPageName(activity.button));
    }

    @Test
    public void releaseModeCommitsWhateverTheDoubleTrack() throws Exception {
        Application app = TestSupport.start();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("k", "v");
        // In release mode both commits reach the queue whether double tracking is closed or open,
        // so the size is 2.
        DoubleTrackControl.closeDoubleTrack();
        // The extra map's is_vt entry ends up among the event's own parameters, as the assertion
        // on index 0 shows.
        EventFacade.commit(app, null, "Home", 2101, "e1", null, null, params, Collections.<String, Object>singletonMap("is_vt", "1"), null);
        DoubleTrackControl.openDoubleTrack();
        EventFacade.commit(app, null, "Home", 2101, "e2", null, null, params, null, null);
        assertEquals(2, MobclickAgent.queue.size());
        assertEquals("e1", MobclickAgent.queue.get(0).getKey());
        assertEquals("v", MobclickAgent.queue.get(0).getValue().get("k"));
        assertEquals("1", MobclickAgent.queue.get(0).getValue().get("is_vt"));
    }

    @Test
    public void openDebugAndInitReachTheAnalyticsSdk() {
        Application app = RuntimeEnvironment.getApplication();
        // The debug key is stored under "debugkey" in AnalyticsConfig.realTimeDebugOptions.
        EventFacade.openDebug("key1");
        assertEquals(Collections.singletonMap("debugkey", "key1"), AnalyticsConfig.realTimeDebugOptions);

        // The arguments reach UMConfigure in order: context, app key, channel, device type and
        // push secret.
        EventFacade.init(app, "1.0", "sender", 3, "secret");
        assertEquals(app, UMConfigure.context);
        assertEquals("1.0", UMConfigure.appkey);
        assertEquals("sender", UMConfigure.channel);
        assertEquals(3, UMConfigure.deviceType);
        assertEquals("secret", UMConfigure.pushSecret);
    }

    @Test
    public void failuresAreReportedNotThrown() throws Exception {
        TestSupport.start();
        // The wrapper returns itself as application context, so init is given a Context that is
        // not an Application; the log shows the ClassCastException reported under
        // EXCEPTION_APP_INIT.
        final Context wrapper = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        VTTracker.init(new Application() {
            @Override
            public Context getApplicationContext() {
                return wrapper;
            }
        }, "appkey");
        // Even with null contexts, monitor writes its report as "name at biz: content".
        EventFacade.monitor(null, null, "biz", "MONITOR_NAME", "some content");

        StringBuilder reports = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickRT")) {
            reports.append(item.msg).append('\n');
        }
        assertTrue(reports.toString(), reports.toString().contains("EXCEPTION_APP_INIT"));
        assertTrue(reports.toString().contains("ClassCastException"));
        assertTrue(reports.toString().contains("MONITOR_NAME at biz: some content"));
    }
}
