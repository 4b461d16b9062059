/*
 * Checks how ParamUtils builds the parameter maps sent with an event for a view. Parameters come
 * from three places: values attached to the view, values registered under a page name, and the
 * event config. The config is either published or stored in the "alitracker_params" preferences.
 * getParamToUT and getParamToTest resolve config attributes against page and view values, and
 * getParamToWebScoket merges the view's values with those of the currently resumed page.
 */
package com.umeng.vt.common;

import android.content.Context;
import android.view.View;

import com.umeng.vt.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ParamUtilsTest {

    @Test
    public void paramToUtTakesViewParametersBeforePageParameters() throws Exception {
        TestSupport.start();
        // Publishing a click config for "buy_button" gives getParamToUT an attribute list to
        // resolve; without it the map would be empty, as the last assertion shows.
        TestSupport.publish(TestSupport.event("click", "", "buy_button", "buy_click", "android.widget.Button"));
        View view = new View(RuntimeEnvironment.getApplication());
        // With index 3 the reported view_id becomes "buy_button<>3", yet the filled map shows the
        // buy_button config still applies.
        ViewTools.setViewId(view, "buy_button", 3);
        // The page value under key "channel" comes back as "channel_name", so a dynamic attribute
        // maps a param key to a reported name.
        ParamUtils.setParam(TestSupport.PAGE, Collections.singletonMap("channel", "page"));

        Map<String, Object> params = ParamUtils.getParamToUT(view);
        assertEquals("vt", params.get("source"));
        assertEquals("page", params.get("channel_name"));
        assertEquals("a.buy_button.c.d", params.get("spm"));
        assertEquals("buy_button<>3", params.get("view_id"));

        // A view-level value for the same key takes precedence over the page-level one.
        ParamUtils.setParam(view, "channel", "view");
        assertEquals("view", ParamUtils.getParamToUT(view).get("channel_name"));
        // Adding a map that lacks "channel" leaves the view's earlier "channel" value in effect.
        ParamUtils.setParam(view, Collections.singletonMap("other", "1"));
        assertEquals("view", ParamUtils.getParamToUT(view).get("channel_name"));

        // An id with no published config gives an empty map, not null.
        ViewTools.setViewId(view, "unknown");
        assertEquals(Collections.emptyMap(), ParamUtils.getParamToUT(view));
    }

    @Test
    public void paramToTestReadsTheConfigModePreferences() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONArray info = new JSONArray()
                .put(new JSONObject().put("paramType", "STATIC").put("attrName", "source").put("attrValue", "vt"))
                .put(new JSONObject().put("paramType", "DYNAMIC").put("attrName", "channel").put("attrValue", "channel_name"));
        // commit() writes synchronously, so getParamToTest sees these keys at once; all keys
        // except track_debug_id are prefixed with the view id.
        context.getSharedPreferences("alitracker_params", Context.MODE_PRIVATE).edit()
                .putString("track_debug_id", "debug1").putString("buy_button_info", info.toString())
                .putString("buy_button_spmCnt", "a.b.c.d").putString("buy_button_pageCode", "TestPage").commit();
        // The stored pageCode "TestPage" is the page whose "channel" value resolves the dynamic
        // attribute to "spring".
        ParamUtils.setParam("TestPage", "channel", "spring");
        View view = new View(context);
        ViewTools.setViewId(view, "buy_button");

        Map<String, Object> params = ParamUtils.getParamToTest(view);
        assertEquals("debug1", params.get("tagId"));
        assertEquals("a.b.c.d", params.get("spm"));
        assertEquals("vt", params.get("source"));
        assertEquals("spring", params.get("channel_name"));
    }

    @Test
    public void paramToWebSocketLetsTheCurrentPageWin() {
        View view = new View(RuntimeEnvironment.getApplication());
        Map<String, String> viewParams = new HashMap<String, String>();
        viewParams.put("k", "view");
        viewParams.put("only_view", "1");
        ParamUtils.setParam(view, viewParams);
        // The page value for "k" only counts once "SocketPage" is made current by
        // addPageNameOnResume below.
        ParamUtils.setParam("SocketPage", "k", "page");
        Object page = new Object();
        ViewTools.addPageNameOnResume(page, "SocketPage");

        Map<String, String> params = ParamUtils.getParamToWebScoket(view);
        // Once the page is removed no page is current, so the later call returns just the view's
        // own values.
        ViewTools.removePageNameOnPause(page);
        assertEquals("page", params.get("k"));
        assertEquals("1", params.get("only_view"));
        assertEquals(viewParams, ParamUtils.getParamToWebScoket(view));
    }
}
