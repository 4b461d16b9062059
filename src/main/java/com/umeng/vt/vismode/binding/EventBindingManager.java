/*
 * Loads per-Activity event binding configuration and applies it as each Activity resumes. The
 * shared instance queues a worker task that fetches app parameters and downloads the config, with
 * itself as the ConfigListener. getInstance with a context registers lifecycle callbacks and
 * builds the EventFactory. On resume, entries under event_bindings whose target_activity is
 * non-empty become EventBinding objects. These are grouped by that name and handed to
 * PageBindingManager. On pause, bindings are removed and a page-disappear notice is queued; a
 * later config arrival re-binds the current Activity through a main-thread message when nothing is
 * pending.
 */
package com.umeng.vt.vismode.binding;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.umeng.commonsdk.debug.UMRTLog;
import com.umeng.vt.common.WindowTracker;
import com.umeng.vt.constants.AppMetaConstants;
import com.umeng.vt.facade.EventFacade;
import com.umeng.vt.utils.LogUtil;
import com.umeng.vt.vismode.config.ConfigTools;
import com.umeng.vt.vismode.event.EventBinding;
import com.umeng.vt.vismode.event.EventBindingStore;
import com.umeng.vt.vismode.event.EventFactory;
import com.umeng.vt.vismode.event.PageBindingManager;
import com.umeng.vt.vismode.exposure.ExposureEventEngine;
import com.umeng.vt.vismode.config.NamedThreadFactory;
import com.umeng.vt.vismode.ids.provider.IdentityProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventBindingManager implements ConfigListener {
    /**
     * Created eagerly during class initialization, so the constructor's download task is queued on
     * first use of the class.
     */
    private static final EventBindingManager instance = new EventBindingManager();
    private EventFactory eventFactory;
    private EventBindingStore bindingStore;
    private PageBindingManager pageManager;
    /**
     * Raw JSON entries for the last loaded Activity, paired with their target_activity. Cleared at
     * the start of each load and read by the handler to decide whether a late re-bind is needed.
     */
    private List<Pair<String, JSONObject>> pendingBindings;
    private ExecutorService executor;
    /**
     * Built on the first resume and set back to null on pause, so onConfigUpdated reaches it only
     * while an Activity is resumed.
     */
    private Handler handler = null;
    private static final int MSG_LOAD_BINDINGS = 256;

    /**
     * Each call with a non-null context runs init again, registering another set of lifecycle
     * callbacks and replacing the factory. A null context just returns the instance, as the worker
     * task does.
     */
    public static EventBindingManager getInstance(Context context) {
        if(context != null) {
            instance.init(context);
        }

        return instance;
    }

    @Override
    public void onConfigUpdated() {
        UMRTLog.i("MobclickRT", "--->>> 下载配置完成，通知加载配置。");
        // With no handler the notification is dropped; the next resume loads the config directly
        // anyway.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_LOAD_BINDINGS;
            handler.sendMessage(msg);
        }
    }

    private EventBindingManager() {
        bindingStore = new EventBindingStore();
        pageManager = new PageBindingManager();
        pendingBindings = new ArrayList<Pair<String, JSONObject>>();

        // One worker thread with a queue of ten; when the queue is full, the oldest waiting task
        // is discarded to make room.
        executor = new ThreadPoolExecutor(1, 1
                , 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(10), new NamedThreadFactory("bindService"), new ThreadPoolExecutor.DiscardOldestPolicy());
        if (executor != null && !executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The worker thread waits for class initialization to finish before
                        // calling getInstance, so the listener passed to download is the completed
                        // instance.
                        ConfigTools.getInstance().getAppParam();
                        ConfigTools.getInstance().download(EventBindingManager.getInstance(null));
                    } catch (Exception exp) {
                        EventFacade.monitor(null, null,null, "EXCEPTION_GET_APP_PARAM_AND_DOWNLOAD", exp);
                    }
                }
            });
        }
    }

    /**
     * Lifecycle callbacks need API 14. The application context is cast to Application to register
     * them.
     */
    @TargetApi(14)
    private void init(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        String packageName = context.getPackageName();
        IdentityProvider identityProvider = new IdentityProvider(packageName, context);
        eventFactory = new EventFactory(context, identityProvider);
    }

    /**
     * Tracks the resumed Activity and controls the handler's lifetime; only resume, pause and
     * destroy do any work.
     */
    @TargetApi(14)
    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Set on resume and cleared on pause; the handler's message reads it to know what to
         * re-bind.
         */
        Activity currentActivity;
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
            // The handler runs on the main looper, so config messages reach bindActivity on the UI
            // thread it requires.
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case MSG_LOAD_BINDINGS:
                                // Re-binds only when the last load left nothing pending, for
                                // example when the config was not yet downloaded at resume time.
                                if (currentActivity != null && EventBindingManager.this.pendingBindings.size() == 0) {
                                    UMRTLog.i("MobclickRT", "--->>>首次启动，补位读取事件配置。");
                                    bindActivity(currentActivity);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };
            }
            // Every resume binds, whether or not the handler was just created.
            bindActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            try {
                // Bindings are removed at once on the main thread. The exposure notice goes
                // through the worker queue and can be discarded if ten tasks are already waiting.
                pageManager.removeBindings(activity);
                if (!executor.isShutdown()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ExposureEventEngine.getInstance().onPageDisAppear();
                        }
                    });
                }
            } catch (Exception exp) {
                EventFacade.monitor(null, null,activity.getClass().getName(), "EXCEPTION_REMOVE_BINDING", exp);
            }
            // After this, a download that finishes while no Activity is resumed triggers no
            // re-bind.
            if (EventBindingManager.this.handler != null) {
                EventBindingManager.this.handler = null;
            }

            if (currentActivity != null) {
                currentActivity = null;
            }

        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only window tracking is released here; bindings were already removed on pause.
            WindowTracker.getInstance().removeWindows(activity);
        }
    }

    public void loadBindingsFor(Activity activity) {
        final String activityName = activity.getClass().getCanonicalName();
        // An anonymous Activity class has a null canonical name and is skipped here.
        if (TextUtils.isEmpty(activityName)) {
            return;
        }

        // Cleared first so entries from the previous Activity never carry over, and so the handler
        // sees an empty list when this Activity has no config.
        pendingBindings.clear();
        JSONObject binding = ConfigTools.getInstance().getConfig(activityName);
        if (binding != null) {
            if (binding.opt("event_bindings") != null) {
                // The opt check only rules out a missing key. A non-array value fails this cast,
                // and the exception is caught and reported in bindActivity.
                JSONArray bindingArray = (JSONArray) binding.opt("event_bindings");
                if (bindingArray != null) {
                    Pair<String, JSONObject> oneBinding = null;
                    for (int n = 0; n < bindingArray.length(); n++) {
                        JSONObject oneBindObject = bindingArray.optJSONObject(n);
                        // Entries without a target_activity are dropped. Example: three entries,
                        // one lacking it, leave two pending.
                        if (null != oneBindObject && !TextUtils.isEmpty(oneBindObject.optString("target_activity"))) {
                            oneBinding = new Pair<String, JSONObject>(oneBindObject.optString("target_activity"), oneBindObject);

                            pendingBindings.add(oneBinding);
                        }
                    }
                } else {
                    LogUtil.i("Binding", "binding json array is null");
                }
            } else {
                LogUtil.i("Binding", "binding json object is null");
            }
        } else {
            LogUtil.i("Binding", "binding json is null");
        }

        if (pendingBindings.size() > 0) {
            buildBindingMap();
        }

        // When nothing was loaded but the page manager reports being bound to this Activity, its
        // bindings are cleared.
        if (pendingBindings.size() == 0 && pageManager.isBoundTo(activityName)) {
            pageManager.clearBindings();
        }

    }

    /**
     * Converts each pending entry through the EventFactory, dropping entries that return null or
     * throw. It then groups the results by target activity name, keeping config order within each
     * group. Example: entries for A, B, A give {A=[first, third], B=[second]}. The page manager
     * gets nothing when every entry fails.
     */
    private void buildBindingMap() {
        final List<Pair<String, EventBinding>> eventBindings = new ArrayList<Pair<String, EventBinding>>();
        for (int i = 0, size = pendingBindings.size(); i < size; i++) {
            final Pair<String, JSONObject> next = pendingBindings.get(i);

            try {
                // The same bindingStore is passed to every createBinding call, across all loads.
                final EventBinding binding = eventFactory.createBinding(next.second, bindingStore);
                if (binding != null) {
                    eventBindings.add(new Pair<String, EventBinding>(next.first, binding));
                }
            } catch(Exception exp) {

            }
        }

        final Map<String, List<EventBinding>> builtBindingsMap = new HashMap<String, List<EventBinding>>();

        if (null != eventBindings && eventBindings.size() > 0) {
            List<EventBinding> allList4SameActivity = null;
            for (int i = 0, size = eventBindings.size(); i < size; i++) {
                final Pair<String, EventBinding> nextBinding = eventBindings.get(i);

                if (builtBindingsMap.containsKey(nextBinding.first)) {
                    allList4SameActivity = builtBindingsMap.get(nextBinding.first);
                } else {
                    allList4SameActivity = new ArrayList<EventBinding>();
                    builtBindingsMap.put(nextBinding.first, allList4SameActivity);
                }
                allList4SameActivity.add(nextBinding.second);
            }
        }

        if (builtBindingsMap != null && builtBindingsMap.size() > 0) {
            pageManager.setBindings(builtBindingsMap);
        }

    }

    /**
     * Call from the Main (UI) thread
     */
    private void bindActivity(Activity activity) {
        try {
            String activityName = activity.getClass().getCanonicalName();
            // Activities whose canonical name contains Weex or WebView are never bound. A null
            // canonical name throws here and is reported through the catch below.
            if (activityName.contains("Weex") || activityName.contains("WebView")) {
                return;
            }

            //当曝光&点击总开关关闭的时候无需更新配置。
            if (AppMetaConstants.isClick == 1 || AppMetaConstants.isExposure == 1) {
                // Loading runs only while click or exposure tracking is set to 1; with both off,
                // existing page bindings are left untouched.
                loadBindingsFor(activity);
                // Applied after loading, so this Activity gets the map just set.
                pageManager.applyBindings(activity);
            }
        } catch (Exception exp) {
            EventFacade.monitor(null, null,activity.getClass().getName(), "EXCEPTION_BINDING_VIEW", exp);
        }

    }

}
