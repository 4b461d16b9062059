/*
 * Runs ConfigTools' config download under Robolectric against configs published through
 * TestSupport. An app config names a served page config and its md5, and a page config names its
 * view config the same way. Each test publishes and then reads the app, page and event rows back
 * with TestSupport.values. A row is expected to turn old once the config it names was fetched and
 * matched its md5, and to stay new otherwise.
 */
package com.umeng.vt.vismode.config;

import com.umeng.vt.TestSupport;
import com.umeng.vt.constants.BasicConstants;
import com.umeng.vt.vismode.binding.ConfigListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigDownloadTest {

    /**
     * These three are passed to TestSupport.values with a column name: one app level, one page
     * level and one event level.
     */
    private static final String APP = "ali_track_app";
    private static final String PAGE = "ali_track_page";
    private static final String EVENT = "ali_track_event";

    @Test
    public void pageAndViewConfigsAreFetchedCheckedAndStored() throws Exception {
        TestSupport.start();
        final AtomicInteger told = new AtomicInteger();
        ConfigTools.getInstance().download(new ConfigListener() {
            @Override
            public void onConfigUpdated() {
                told.incrementAndGet();
            }
        });
        TestSupport.awaitIdle();
        // Before anything is published, the download finishes without calling the listener, so the
        // count stays 0.
        assertEquals(0, told.get());

        // The event arguments are type, log type, view id, event name and view class, in that
        // order.
        TestSupport.publish(TestSupport.event("click", "", "buy_button", "buy_click", "android.widget.Button"),
                TestSupport.event("exposure", "COMBINED", "banner", "banner_exposure", "android.view.View"));
        assertEquals(Arrays.asList("old"), TestSupport.values(APP, "app_status"));
        assertEquals(Arrays.asList("old"), TestSupport.values(PAGE, "page_status"));
        // Both events land as event rows in publish order under their view ids, and spm_cnt wraps
        // each id as a.<id>.c.d.
        assertEquals(Arrays.asList("buy_button", "banner"), TestSupport.values(EVENT, "data_tracker"));
        assertEquals(Arrays.asList("a.buy_button.c.d", "a.banner.c.d"), TestSupport.values(EVENT, "spm_cnt"));
        // One publish carrying two events still tells the listener only once.
        assertEquals(1, told.get());
    }

    @Test
    public void wrongMd5OrFailedFetchLeavesTheRowsNew() throws Exception {
        TestSupport.start();
        String page = TestSupport.pageConfig();
        // The md5 sent here, 0123, does not match the served page, so the app row stays new.
        TestSupport.publish(BasicConstants.ONLINE_NAMESPACE, TestSupport.appConfig(TestSupport.serve("/page/md5", page), "0123"));
        assertEquals(Arrays.asList("new"), TestSupport.values(APP, "app_status"));

        // The md5 is right this time, but the page is served with a null body so its fetch fails,
        // which also leaves the row new.
        TestSupport.publish(BasicConstants.ONLINE_NAMESPACE, TestSupport.appConfig(TestSupport.serve("/page/gone", null), TestSupport.md5(page)));
        assertEquals(Arrays.asList("new"), TestSupport.values(APP, "app_status"));

        String view = TestSupport.viewConfig(TestSupport.event("click", "", "buy_button", "buy_click", "android.widget.Button"));
        // The page array holds the page, the view config url, the view md5 and a valid flag; here
        // the page md5 matches but the view md5 does not.
        page = TestSupport.pageConfig(new String[] { TestSupport.PAGE, TestSupport.serve("/view/md5", view), "0123", "1" });
        TestSupport.publish(BasicConstants.ONLINE_NAMESPACE, TestSupport.appConfig(TestSupport.serve("/page/view-md5", page), TestSupport.md5(page)));
        // So the app row turns old, the page row stays new, and no event row is stored from the
        // rejected view config.
        assertEquals(Arrays.asList("old"), TestSupport.values(APP, "app_status"));
        assertEquals(Arrays.asList("new"), TestSupport.values(PAGE, "page_status"));
        assertEquals(Collections.emptyList(), TestSupport.values(EVENT, "id"));
    }

    @Test
    public void pageSentAsInvalidIsRemovedWithItsEvents() throws Exception {
        TestSupport.start();
        TestSupport.publish(TestSupport.event("click", "", "buy_button", "buy_click", "android.widget.Button"));
        assertEquals(1, TestSupport.values(EVENT, "id").size());

        // Flag 0 marks the page invalid, so no view url or md5 is given.
        String page = TestSupport.pageConfig(new String[] { TestSupport.PAGE, "", "", "0" });
        TestSupport.publish(BasicConstants.ONLINE_NAMESPACE, TestSupport.appConfig(TestSupport.serve("/page/invalid", page), TestSupport.md5(page)));
        // Removing the page also drops the event row that the first publish stored.
        assertEquals(Collections.emptyList(), TestSupport.values(PAGE, "id"));
        assertEquals(Collections.emptyList(), TestSupport.values(EVENT, "id"));
    }

    @Test
    public void unchangedAppConfigIsNotFetchedAgain() throws Exception {
        TestSupport.start();
        Map<String, String> config = TestSupport.publish(TestSupport.event("click", "", "buy_button", "buy_click", "android.widget.Button"));
        // The app config keeps the page config's url under cdn_url, and hits counts requests made
        // to it.
        int hits = TestSupport.hits(config.get("cdn_url"));
        TestSupport.publish(BasicConstants.ONLINE_NAMESPACE, config);
        // Publishing the same map again makes no new request and keeps the row old.
        assertEquals(hits, TestSupport.hits(config.get("cdn_url")));
        assertEquals(Arrays.asList("old"), TestSupport.values(APP, "app_status"));
    }

    @Test
    public void getConfigAddsTheDataTrackerToTheLastPathElement() throws Exception {
        TestSupport.start();
        TestSupport.publish(TestSupport.event("click", "", "buy_button", "buy_click", "android.widget.Button"));
        JSONObject binding = ConfigTools.getInstance().getConfig(TestSupport.ACTIVITY).getJSONArray("event_bindings").getJSONObject(0);
        JSONArray path = binding.getJSONArray("path");
        assertEquals("buy_click", binding.getString("event_name"));
        assertEquals("click", binding.getString("event_type"));
        assertEquals("android.widget.LinearLayout", path.getJSONObject(0).getString("view_class"));
        // Only the last path element, the button, carries the data_tracker; the LinearLayout above
        // it has none.
        assertTrue(path.getJSONObject(0).isNull("data_tracker"));
        assertEquals("buy_button", path.getJSONObject(1).getString("data_tracker"));
    }
}
