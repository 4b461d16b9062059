package com.umeng.vt;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.taobao.orange.OrangeConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.vt.common.ParamUtils;
import com.umeng.vt.common.VTTracker;
import com.umeng.vt.constants.AppMetaConstants;
import com.umeng.vt.constants.BasicConstants;
import com.umeng.vt.diff.Event;
import com.umeng.vt.example.ExampleActivity;
import com.umeng.vt.vismode.binding.EventBindingManager;
import com.umeng.vt.vismode.config.ConfigTools;
import com.umeng.vt.vismode.event.PageBindingManager;
import com.umeng.vt.vismode.exposure.ExposureEventEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests and the example: a local CDN on 127.0.0.1, the config documents, and a
 * fresh start of the library for each test.
 */
public class TestSupport {

    /**
     * The same canonical-name form PageBindingManager keys bindings by, so the target_activity of
     * every built event names ExampleActivity.
     */
    public static final String ACTIVITY = ExampleActivity.class.getCanonicalName();
    public static final String PAGE = "ExamplePage";
    /**
     * Concurrent maps, because the server's handler runs on the server's own thread while tests
     * write.
     */
    public static final Map<String, String> documents = new ConcurrentHashMap<String, String>();
    public static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
    private static HttpServer server;

    /** Serves body at path (null answers 404) and returns its url. */
    public static synchronized String serve(String path, String body) throws Exception {
        // One server serves the whole run. Port 0 lets the system pick a free port, which is read
        // back when urls are built.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String requested = exchange.getRequestURI().getPath();
                // Every request is counted, 404s included, so tests can see fetches of missing
                // documents.
                hits.computeIfAbsent(requested, k -> new AtomicInteger()).incrementAndGet();
                String text = documents.get(requested);
                byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
                // Length -1 tells HttpServer there is no body; it covers a 404 and an empty
                // document alike.
                exchange.sendResponseHeaders(text == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }
        // A null body withdraws the path, so later fetches get 404.
        if (body == null) {
            documents.remove(path);
        } else {
            documents.put(path, body);
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static int hits(String url) {
        AtomicInteger count = hits.get(url.substring(url.indexOf('/', 8)));
        return count == null ? 0 : count.get();
    }

    public static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // On a Byte argument %02x prints the unsigned value, so -1 gives ff and the result
            // matches Md5Utils.md5.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A view config event on ExampleActivity, its path ending in the view's class. */
    public static JSONObject event(String type, String logType, String tracker, String name, String viewClass) throws Exception {
        // Path elements carry only view_class, so the match is a viewClass view directly inside a
        // LinearLayout. data_tracker sits on the event, not in the path.
        JSONArray path = new JSONArray().put(new JSONObject().put("view_class", "android.widget.LinearLayout"))
                .put(new JSONObject().put("view_class", viewClass));
        JSONArray info = new JSONArray()
                .put(new JSONObject().put("paramType", "STATIC").put("attrName", "source").put("attrValue", "vt"))
                .put(new JSONObject().put("paramType", "DYNAMIC").put("attrName", "channel").put("attrValue", "channel_name"));
        // The tracker string fills control_id, data_tracker and the middle of spm-cnt, so one
        // argument identifies the event everywhere.
        return new JSONObject().put("control_id", tracker).put("event_type", type).put("exposure_log_type", logType)
                .put("data_tracker", tracker).put("path", path).put("event_name", name).put("additional_info", info)
                .put("target_activity", ACTIVITY).put("spm-cnt", "a." + tracker + ".c.d");
    }

    public static String viewConfig(JSONObject... events) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject event : events) {
            array.put(event);
        }
        return new JSONObject().put("pageCode", PAGE).put("events", array).toString();
    }

    /** A page config with one page for each {page_code, view config url, md5, is_valid}. */
    public static String pageConfig(String[]... pages) throws Exception {
        JSONArray array = new JSONArray();
        for (String[] page : pages) {
            array.put(new JSONObject().put("page_code", page[0]).put("cdn_url", page[1]).put("md5", page[2])
                    .put("priority", 1).put("is_valid", page[3]));
        }
        // app_key is the same key start passes to VTTracker.init.
        return new JSONObject().put("app_key", "appkey").put("events", array).toString();
    }

    /**
     * Carries every column StoreConfigRunnable writes, with both switches on.
     */
    public static Map<String, String> appConfig(String cdnUrl, String md5) {
        Map<String, String> config = new HashMap<String, String>();
        config.put("app_key", "appkey");
        config.put("md5", md5);
        config.put("cdn_url", cdnUrl);
        config.put("app_version", "1.0");
        config.put("click", "1");
        config.put("exposure", "1");
        config.put("exposure_time_threshold", "50");
        config.put("exposure_dim_threshold", "0.5");
        return config;
    }

    /** Serves the view config of these events and its page config, and publishes the app config. */
    public static Map<String, String> publish(JSONObject... events) throws Exception {
        String view = viewConfig(events);
        // Each document is served under a path holding its own md5. Different content therefore
        // always gets a different url, and an old url keeps serving its old body.
        String viewUrl = serve("/view/" + md5(view), view);
        // The page config points at the view document by url and md5, and the app config points at
        // the page config the same way.
        String page = pageConfig(new String[] { PAGE, viewUrl, md5(view), "1" });
        Map<String, String> config = appConfig(serve("/page/" + md5(page), page), md5(page));
        // Published on the online namespace, which is the one Channel reads while start leaves
        // ORANGE_ENV at ONLINE.
        publish(BasicConstants.ONLINE_NAMESPACE, config);
        return config;
    }

    public static void publish(String namespace, Map<String, String> config) throws Exception {
        OrangeConfig.getInstance().publish(namespace, config);
        // Returns only once the work the update queued has run, so callers can assert on its
        // result.
        awaitIdle();
    }

    /** Waits until the library's workers have run what was handed to them, and the main looper too. */
    public static void awaitIdle() throws Exception {
        // Two rounds, because a task finishing on one executor or on the looper can queue more
        // work on one that the first round already passed.
        for (int i = 0; i < 2; i++) {
            flush(EventBindingManager.getInstance(null), "executor");
            flush(ConfigTools.getInstance(), "executorStoreConfigService");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Submits an empty task and waits up to ten seconds for it, then throws a TimeoutException.
     * With a single worker thread, finishing this task means every task queued before it has run.
     */
    private static void flush(Object owner, String executor) throws Exception {
        ((ExecutorService) field(owner, executor).get(owner)).submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /** The values of one column of a config table, in row order. */
    public static List<String> values(String table, String column) {
        List<String> values = new ArrayList<String>();
        Cursor cursor = ConfigTools.getInstance().select(table, new String[] { column }, null, null, null, null, "id", null);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    public static Field field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the owner's own class, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Starts the activity and tells its window that it shows, as a device's window manager does. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        Object viewRoot = controller.get().getWindow().getDecorView().getParent();
        // The view root's class is hidden from apps, so the call goes through reflection.
        viewRoot.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(viewRoot, true);
        // A layout request followed by idling the looper runs a layout pass, which fires the
        // global layout listeners that exposure bindings registered.
        controller.get().getWindow().getDecorView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Resets what earlier tests left in the library, then starts it as an app does. */
    public static Application start() throws Exception {
        // Closing the helper and nulling db and dbHelper leaves ConfigTools without the previous
        // test's open database.
        SQLiteOpenHelper helper = (SQLiteOpenHelper) field(ConfigTools.getInstance(), "dbHelper").get(ConfigTools.getInstance());
        if (helper != null) {
            helper.close();
        }
        field(ConfigTools.getInstance(), "db").set(ConfigTools.getInstance(), null);
        field(ConfigTools.getInstance(), "dbHelper").set(ConfigTools.getInstance(), null);
        ((Map<?, ?>) field(OrangeConfig.getInstance(), "configs").get(OrangeConfig.getInstance())).clear();
        // Static switches and thresholds that tests change are put back before init.
        AppMetaConstants.isClick = 1;
        AppMetaConstants.isExposure = 1;
        BasicConstants.TIME_THRESHOLD = 500;
        BasicConstants.DIM_THRESHOLD = 0.5D;
        BasicConstants.EXPOSURE_MAX_LENGTH = 20 * 1024;
        BasicConstants.ORANGE_ENV = BasicConstants.ONLINE;
        VTTracker.VT_MODEL = null;
        ParamUtils.mPageParamMap.clear();
        Event.closeDoubleTrack();
        Application app = RuntimeEnvironment.getApplication();
        VTTracker.init(app, "appkey");
        field(EventBindingManager.getInstance(null), "handler").set(EventBindingManager.getInstance(null), null);
        ConfigTools.getInstance().download(EventBindingManager.getInstance(null));
        ((PageBindingManager) field(EventBindingManager.getInstance(null), "pageManager").get(EventBindingManager.getInstance(null))).clearBindings();
        awaitIdle();
        // Once everything queued has run, the exposure engine's tracked views are emptied and its
        // page refreshed. The commit queue is cleared last, so tests count only their own events.
        ExposureEventEngine.getInstance().getCurrentViews().clear();
        ExposureEventEngine.getInstance().refreshPage();
        MobclickAgent.queue.clear();
        return app;
    }
}
