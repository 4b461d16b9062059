/*
 * Checks two things about VTTracker.init. It enters config mode and hands the app and appkey to
 * the visual agent class when that class can be loaded. In config mode, commits reach
 * MobclickAgent only while double track is open.
 */
package com.umeng.vt;

import android.app.Application;

import com.umeng.analytics.MobclickAgent;
import com.umeng.vt.common.DoubleTrackControl;
import com.umeng.vt.common.VTTracker;
import com.umeng.vt.facade.EventFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Runs apart, with the visual-designer double of src/test/visual on the class path.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigModeTest {

    @Test
    public void visualAgentOnTheClassPathStartsConfigMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VTTracker.init(app, "appkey");
        assertEquals("vt_sdk_config", VTTracker.VT_MODEL);
        // Looked up by name, so this file compiles without that class.
        Class<?> agent = Class.forName("com.umeng.visual.VisualAgent");
        assertSame(app, agent.getField("app").get(null));
        assertEquals("appkey", agent.getField("appkey").get(null));
    }

    @Test
    public void configModeCommitsOnlyWhileDoubleTrackIsOpen() {
        Application app = RuntimeEnvironment.getApplication();
        VTTracker.init(app, "appkey");
        // Cleared after init so the counts below include only this test's commits.
        MobclickAgent.queue.clear();
        EventFacade.commit(app, null, null, 2101, "e", null, null, Collections.<String, Object>emptyMap(), null, null);
        // Nothing was committed, so init left double track closed.
        assertEquals(0, MobclickAgent.queue.size());
        DoubleTrackControl.openDoubleTrack();
        EventFacade.commit(app, null, null, 2101, "e", null, null, Collections.<String, Object>emptyMap(), null, null);
        // Opening double track lets the same commit through.
        assertEquals(1, MobclickAgent.queue.size());
        DoubleTrackControl.closeDoubleTrack();
        EventFacade.commit(app, null, null, 2101, "e", null, null, Collections.<String, Object>emptyMap(), null, null);
        // Still one, so closing stops commits again.
        assertEquals(1, MobclickAgent.queue.size());
    }
}
