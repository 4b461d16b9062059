/*
 * Keeps the tracking configuration in a local SQLite database and refreshes it from remote JSON
 * files. One eagerly built instance wraps ConfigDbHelper; init must run first to create the helper
 * and a one-thread executor, and each data method reopens the shared db handle lazily. A download
 * first runs downloadPageConfig, which takes the app row marked "new", fetches its page list and
 * marks changed pages "new". It then runs downloadViewConfig, which fetches each "new" page's
 * events and marks that page "old". getConfig turns the stored events for one activity into a JSON
 * binding object, and configLock keeps it from reading while either download step holds the lock.
 */
package com.umeng.vt.vismode.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.umeng.commonsdk.statistics.common.MLog;
import com.umeng.vt.constants.AppMetaConstants;
import com.umeng.vt.constants.BasicConstants;
import com.umeng.vt.facade.EventFacade;
import com.umeng.vt.utils.HttpUtils;
import com.umeng.vt.utils.LogUtil;
import com.umeng.vt.utils.Md5Utils;
import com.umeng.vt.vismode.binding.ConfigListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供访问配置的数据库操作工具类。
 */
public class ConfigTools {

    /**
     * 数据库操作对象
     */
    private SQLiteDatabase db;

    /**
     * 数据库操作辅助类
     */
    private ConfigDbHelper dbHelper;

    /**
     * 提供访问配置的数据库操作单例
     */
    private static ConfigTools instance = new ConfigTools();

    /**
     * 获取可视化配置管理实例
     *
     * @return ConfigTools 可视化配置管理实例
     */
    public static ConfigTools getInstance() {
        return instance;
    }

    /**
     * 下载通知回调
     */
    private static ConfigListener downloadNotify = null;

    /**
     * Non-blocking guard shared by downloadPageConfig, downloadViewConfig and getConfig. Each of
     * them calls tryLock, so a caller that finds the lock held skips its work instead of waiting.
     */
    private static ReentrantLock configLock = new ReentrantLock();

    /**
     * Created in init. It runs StoreConfigRunnable and DownloadRunnable tasks one at a time in the
     * order they are submitted. When its 10-slot queue is full, ThreadPoolExecutor's default
     * policy rejects new tasks with RejectedExecutionException.
     */
    private ExecutorService executorStoreConfigService;

    /**
     * 初始化
     *
     * @param context 上下文对象
     */
    public void init(Context context) {
        try {
            // Double-checked creation: the outer null test skips locking once the helper exists,
            // and the inner test stops two threads that both passed the outer test from building
            // two helpers. No database is opened here; getWritableDatabase runs on first use.
            if (dbHelper == null) {
                synchronized (ConfigDbHelper.class) {
                    if (dbHelper == null) {
                        dbHelper = new ConfigDbHelper(context, "track_config.db", null, 1);
                    }
                }
            }

            if (executorStoreConfigService == null) {
                synchronized (ExecutorService.class) {
                    if (executorStoreConfigService == null) {
                        // Core and maximum size 1 with keep-alive 0 keep a single worker thread.
                        // The NamedThreadFactory is given "storeConfigService".
                        executorStoreConfigService = new ThreadPoolExecutor(
                                1,
                                1,
                                0L,
                                TimeUnit.MILLISECONDS,
                                new LinkedBlockingQueue<Runnable>(10),
                                new NamedThreadFactory("storeConfigService"));
                    }
                }
            }
        } catch (Exception e) {
            // A failure here is only logged. The fields stay null, and later calls that need them
            // fail.
            LogUtil.e("ConfigTools", "onInit", e);
        }
    }

    /**
     * 添加多条记录
     *
     * @param table 表名
     * @param list  记录
     */
    public void add(String table, List<ContentValues> list) {
        try {
            // Every data method repeats this check: the shared handle is opened on first use and
            // reopened if it was closed, so callers never open it themselves.
            if (db == null || !db.isOpen()) {
                db = dbHelper.getWritableDatabase();
            }

            // Rows are inserted one at a time outside a transaction, so each commits on its own.
            // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing, and
            // the loop moves on to the next row.
            for (ContentValues cv : list) {
                db.insert(table, null, cv);
            }
        } catch (Exception e) {
            // Exceptions, including a null dbHelper when init has not run, are logged and sent to
            // EventFacade.monitor instead of reaching the caller.
            LogUtil.e("ConfigTools", "onAddList", e);
            EventFacade.monitor(null, null, null, "EXCEPTION_ON_DB_ADD", e);
        }
    }

    /**
     * 添加1条记录
     *
     * @param table 表名
     * @param cv    记录
     */
    public void add(String table, ContentValues cv) {
        try {
            if (db == null || !db.isOpen()) {
                db = dbHelper.getWritableDatabase();
            }

            db.insert(table, null, cv);
        } catch (Exception e) {
            LogUtil.e("ConfigTools", "onAdd", e);
            EventFacade.monitor(null, null, null, "EXCEPTION_ON_DB_ADD", e);
        }
    }

    /**
     * 删除记录
     *
     * @param table      表名
     * @param whereClause where语句
     * @param whereArgs   where语句参数
     */
    public void delete(String table, String whereClause, String[] whereArgs) {
        try {
            if (db == null || !db.isOpen()) {
                db = dbHelper.getWritableDatabase();
            }

            // A null whereClause deletes every row of the table.
            db.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            LogUtil.e("ConfigTools", "onDelete", e);
            EventFacade.monitor(null, null, null, "EXCEPTION_ON_DB_DELETE", e);

        }
    }

    /**
     * 更新记录
     *
     * @param table 表名
     * @param cv    更新要保存的值
     * @param args  where语句
     */
    public void update(String table, ContentValues cv, ContentValues args) {

        // Builds an equality WHERE clause from args. Each key becomes "key = ? and ", and its
        // value is added to the argument list in the same iteration, so placeholders and values
        // line up whatever order keySet yields. For {page_code:"A", app_key:"k"} the clause is
        // "page_code = ? and app_key = ? " with the arguments ["A","k"].
        StringBuilder sb = new StringBuilder();

        List<String> list = new ArrayList<String>(args.size());

        for (String column : args.keySet()) {
            sb.append(column + " = ? and ");

            list.add(args.getAsString(column));
        }

        String selection = sb.toString();

        // Cutting at the last "and" drops the trailing connector. args must hold at least one key:
        // with none, lastIndexOf returns -1 and substring throws, and this overload has no catch.
        update(table, cv, selection.substring(0, selection.lastIndexOf("and")), list.toArray(new String[list.size()]));
    }

    /**
     * 更新记录
     *
     * @param table      表名
     * @param cv         更新要保存的值
     * @param whereClause where语句
     * @param whereArgs   where语句参数
     */
    public void update(String table, ContentValues cv, String whereClause, String[] whereArgs) {
        try {
            if (db == null || !db.isOpen()) {
                db = dbHelper.getWritableDatabase();
            }

            db.update(table, cv, whereClause, whereArgs);
        } catch (Exception e) {
            LogUtil.e("ConfigTools", "onUpdate", e);
            EventFacade.monitor(null, null, null, "EXCEPTION_ON_DB_UPDATE", e);

        }
    }

    /**
     * 查询记录
     *
     * @param table         表名
     * @param columns       要返回的列
     * @param whereValues   where语句
     * @param groupBy       groupBy 语句
     * @param having        having 语句
     * @param orderBy       排序
     * @param limit         分页语句
     * @return 查询结果游标，出错时为null
     */
    public Cursor select(String table, String[] columns, ContentValues whereValues, String groupBy, String having, String orderBy, String limit) {

        // Builds the clause the same way as update: every key becomes an ANDed equality, even when
        // its value is empty. whereValues must not be empty, or substring throws before the query
        // runs.
        StringBuilder sb = new StringBuilder();

        List<String> list = new ArrayList<String>(whereValues.size());

        for (String column : whereValues.keySet()) {
            sb.append(column + " = ? and ");

            list.add(whereValues.getAsString(column));
        }

        String selection = sb.toString();

        return select(table, columns, selection.substring(0, selection.lastIndexOf("and")), list.toArray(new String[list.size()]), groupBy, having, orderBy, limit);
    }

    /**
     * 查询记录并判断是否有记录
     *
     * @param table         表名
     * @param columns       要返回的列
     * @param whereValues   where语句，值为空的列会被忽略
     * @param groupBy       groupBy 语句
     * @param having        having 语句
     * @param orderBy       排序
     * @param limit         分页语句
     * @return 是否存在记录
     */
    public boolean selectCount(String table, String[] columns, ContentValues whereValues, String groupBy, String having, String orderBy, String limit) {
        // Answers whether at least one row matches, not how many. It builds the clause like select
        // but leaves out keys whose value is null or empty, then only checks that the cursor has a
        // first row.
        boolean result = true;
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();

            List<String> list = new ArrayList<String>(whereValues.size());

            for (String column : whereValues.keySet()) {
                String value = whereValues.getAsString(column);

                // Skipping empty values makes a missing field act as a wildcard: with
                // {page_code:"A", page_md5:""} only page_code is matched. If every value is empty,
                // the clause is empty, substring throws and the catch returns false.
                if (TextUtils.isEmpty(value)) {
                    continue;
                }

                sb.append(column + " = ? and ");

                list.add(whereValues.getAsString(column));
            }

            String selection = sb.toString();

            cursor = select(table, columns, selection.substring(0, selection.lastIndexOf("and")), list.toArray(new String[list.size()]), groupBy, having, orderBy, limit);

            if (cursor != null && cursor.moveToFirst()) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
            LogUtil.e("ConfigTools", "onSelectCount", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    /**
     * 自增(插入或更新)1条记录
     *
     * @param table 表名
     * @param cv    更新或插入的值
     */
    public void replace(String table, ContentValues cv) {
        try {
            if (db == null || !db.isOpen()) {
                db = dbHelper.getWritableDatabase();
            }

            // SQLiteDatabase.replace is INSERT OR REPLACE: a row that conflicts on a unique key
            // such as id is deleted and the new row is inserted.
            db.replace(table, null, cv);
        } catch (Exception e) {
            LogUtil.e("ConfigTools", "onRepalce", e);
            EventFacade.monitor(null, null, null, "EXCEPTION_ON_DB_REPLACE", e);
        }
    }

    /**
     * 自增(插入或更新)记录
     *
     * @param table 表名
     * @param list  要保存的记录
     */
    public void replace(String table, List<ContentValues> list) {
        try {
            if (db == null || !db.isOpen()) {
                db = dbHelper.getWritableDatabase();
            }

            // The batch runs in one transaction, so its rows commit together once
            // setTransactionSuccessful is reached. An exception skips that call, and
            // endTransaction then rolls back the whole batch.
            db.beginTransaction();

            for (ContentValues cv : list) {
                db.replace(table, null, cv);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e("ConfigTools", "onRepalce", e);
            EventFacade.monitor(null, null, null, "EXCEPTION_ON_DB_REPLACE", e);

        } finally {
            // endTransaction has its own try. If an exception came before beginTransaction, there
            // is no transaction to end and the call throws; the inner catch reports this so it
            // does not escape the finally block.
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Throwable e) {
                EventFacade.monitor(null, null, null, "EXCEPTION_ON_END_TRANSACTION", e);
                LogUtil.e("ConfigTools", "replace function: endTransaction", "Result", e.getMessage());
            }
        }
    }

    /**
     * 检查数据库表是否为空
     *
     * @param table 表名
     * @return 表为空或查询出错时为true
     */
    private boolean isEmptyTable(String table) {
        // Reads the whole table and checks the row count. Errors count as empty, so
        // forceConfigDownload then skips its notification. A Throwable that is not an Exception
        // keeps the initial value, true.
        boolean result = true;
        Cursor cursor = null;

        try {
            if (db == null || !db.isOpen()) {
                db = dbHelper.getWritableDatabase();
            }
            String sql = "select *  from " + table;
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = false;
            } else {
                result = true;
            }
        } catch (Exception e) {
            result = true;
            LogUtil.e("ConfigTools", "isEmptyTable", e);

        } catch (Throwable e) {
            // 其他错误不记录，按当前结果返回
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return result;
    }

    /**
     * 查询记录
     *
     * @param table         表名
     * @param columns       要返回的列
     * @param selection     where语句
     * @param selectionArgs where语句参数
     * @param groupBy       groupBy 语句
     * @param having        having 语句
     * @param orderBy       排序
     * @param limit         分页语句
     * @return 查询结果游标，出错时为null
     */
    public Cursor select(String table, String[] columns, String selection,
                         String[] selectionArgs, String groupBy, String having,
                         String orderBy, String limit) {

        // The caller owns the returned cursor and must close it. A null result means opening the
        // database or running the query failed, which is why callers test for null before
        // moveToFirst.
        Cursor cursor = null;
        try {
            if (db == null || !db.isOpen()) {
                db = dbHelper.getWritableDatabase();
            }

            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (Exception e) {
            LogUtil.e("ConfigTools", "onSelect", e);
        }

        return cursor;
    }

    /**
     * 保存配置
     */
    public void storeConfig(Map<String, String> params) {
        // Hands params to StoreConfigRunnable on the single worker, so stores queue behind each
        // other and behind any download. A rejection from a full queue, or a null executor before
        // init, is reported rather than thrown.
        try {
            executorStoreConfigService.execute(new StoreConfigRunnable(params));
        } catch (Exception e) {
            EventFacade.monitor(null, null, null, "EXCEPTION_DOWNLOAD_PAGECONFIG", e);

        }
    }



    /**
     * 通过cdn地址获取配置内容
     *
     * @param url cdn地址
     * @param md5 期望的内容md5，为空时不校验
     * @return 配置内容，获取失败或校验不通过时为null
     */
    private String getConfigFromCdn(String url, String md5) {

        // Fetches url with HttpUtils.httpGet. When both the body and md5 are non-empty, the body
        // is kept only if Md5Utils.md5 of it equals md5 exactly. An empty md5 skips the check. A
        // mismatch or an exception yields null, which callers treat as nothing downloaded, so the
        // row's status stays as it was.
        String content = null;
        try {
            content = HttpUtils.httpGet(url);
            if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(md5)) {
                String storeMd5 = Md5Utils.md5(content);
                if (!storeMd5.equals(md5)) {
                    content = null;
                }
            }
        } catch (Exception e) {
            LogUtil.e("ConfigTools", "onGetConfigFromCdn", e);
            EventFacade.monitor(null, null, null, "EXCEPTION_GET_CONFIGFROMCDN", e);
        }
        return content;
    }

    /**
     * Replaces the events of one page. content must be a JSON object with an "events" array. The
     * page's old rows in ali_track_event are deleted, then one row per array element is inserted
     * under page_id pageRowId, tagged with the object's pageCode. Returns true once this finishes,
     * and false for empty content or a JSON error.
     */
    private boolean parseConfigContent(String content, String pageRowId) {
        boolean result = false;
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        JSONArray events = null;

        try {
            JSONObject json = new JSONObject(content);
            String pageCode = json.optString("pageCode");
            // getJSONArray throws JSONException when "events" is missing or is not an array, so
            // the null test below always passes when reached. In that case the method returns
            // false before anything is deleted.
            events = json.getJSONArray("events");

            if (events != null) {
                //如果page发布了新的config时，先删除这个页面的事件
                delete("ali_track_event", "page_id = ?", new String[] { pageRowId });
                int size = events.length();
                JSONObject obj = null;
                ContentValues cv;
                List<ContentValues> list = new ArrayList<ContentValues>();
                for (int i = 0; i < size; i++) {
                    obj = events.getJSONObject(i);

                    cv = new ContentValues();

                    cv.put("control_id", obj.optString("control_id"));
                    cv.put("page_id", pageRowId);
                    cv.put("page_code", pageCode);
                    cv.put("event_type", obj.optString("event_type"));
                    cv.put("exposure_log_type", obj.optString("exposure_log_type"));
                    cv.put("data_tracker", obj.optString("data_tracker"));
                    cv.put("path", obj.optString("path"));
                    cv.put("event_name", obj.optString("event_name"));
                    cv.put("additional_info", obj.optString("additional_info"));
                    cv.put("target_activity", obj.optString("target_activity"));
                    // optString stores an empty string, not NULL, for any missing key. Note that
                    // the JSON key is "spm-cnt", with a hyphen, while the column is spm_cnt.
                    cv.put("spm_cnt", obj.optString("spm-cnt"));
                    cv.put("create_time", getCurrentTime());
                    list.add(cv);
                }

                if (list != null && list.size() > 0) {
                    //更新config时，先清空数据再插入
                    add("ali_track_event", list);
                }
            }

            result = true;
        } catch (JSONException e) {
            LogUtil.e("ConfigTools", "onParseConfigContent", e);
            EventFacade.monitor(null, null, null, "EXCEPTION_PARSE_CONFIGCONTENT", e);
        }
        return result;
    }

    /**
     * 下载可视化配置通知
     */
    public void download(ConfigListener listener) {
        // The static listener is replaced on every call and is read later by forceConfigDownload.
        // Unlike storeConfig, this method lets a rejected task, or a null executor before init,
        // reach the caller.
        downloadNotify = listener;
        executorStoreConfigService.execute(new DownloadRunnable());
    }

    /**
     * 下载可视化配置
     */
    public void forceConfigDownload() {
        // The order matters: the page step marks changed pages "new", and the view step then
        // fetches events for exactly those pages, so reversing the two would delay new events
        // until the next download. The listener is told only when the event table ends up
        // non-empty.
        try {
            // Returns at once when another thread holds the database lock. db must already have
            // been opened by an earlier call here, or the call throws and the catch logs it.
            if (db.isDbLockedByOtherThreads()) {
                return;
            }
            downloadPageConfig();
            downloadViewConfig();

            if (downloadNotify != null && !isEmptyTable("ali_track_event")) {
                downloadNotify.onConfigUpdated();
            }
        } catch (Exception e) {
            LogUtil.e("ConfigTools", "onForceConfigDownload", e);
        }
    }

    /**
     * 下载应用关联的页面配置
     *
     */
    private void downloadPageConfig() {
        // Does nothing when configLock is busy. Each call handles only the first app row with
        // status "new": its config is checked against the row's md5 and stored through
        // storePageConfig. The row becomes "old" only if that succeeds, so any failure leaves it
        // "new" for the next download.
        Cursor cursor = null;
        if (configLock.tryLock()) {
            try {
                MLog.i("devlog", "begin download page config");
                //查询状态为new的应用配置，下载新的页面配置
                cursor = select("ali_track_app", new String[] { "id", "md5",
                        "cdn_url" }, "app_status = ?", new String[] { "new" }, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String appRowId = cursor.getString(0);
                    String md5 = cursor.getString(1);

                    String content = getConfigFromCdn(cursor.getString(2), md5);
                    MLog.i("devlog", "content is " + content);
                    //new -> old，下载新的配置后，更改标志位
                    if (cursor != null) {
                        // Closed and nulled before storePageConfig runs its own queries, so the
                        // finally block does not close it a second time.
                        cursor.close();
                        cursor = null;
                    }

                    if (!TextUtils.isEmpty(content)) {
                        boolean result = storePageConfig(content);

                        if (result) {
                            ContentValues cv = new ContentValues();
                            cv.put("app_status", "old");
                            cv.put("update_time", getCurrentTime());
                            update("ali_track_app", cv, "id = ?", new String[] { appRowId });
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e("ConfigTools", "onDownloadPageConfig", e);
                EventFacade.monitor(null, null, null, "EXCEPTION_DOWNLOAD_PAGECONFIG", e);
            } finally {

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                // unlock runs only inside the tryLock branch, so it always pairs with a successful
                // acquire.
                configLock.unlock();
            }
        }
    }

    /**
     * 保存应用关联的页面配置信息
     *
     * @param content 应用配置内容
     * @return 保存成功时为true
     */
    private boolean storePageConfig(String content) {
        // Expects an object with "app_key" and an "events" array of page entries. An entry whose
        // is_valid is "1" is skipped if an identical page row exists, updates the row that has the
        // same page_code and app_key, or is queued as a new row. Any other is_valid deletes the
        // matching pages and their events. New rows are inserted together after the loop, and
        // every updated or added page gets page_status "new" for downloadViewConfig.
        boolean result = false;
        Cursor cursor = null;
        try {
            MLog.i("devlog", "begin sotre page config");
            if (!TextUtils.isEmpty(content)) {
                JSONObject json = new JSONObject(content);
                JSONArray events = json.getJSONArray("events");
                String appKey = json.optString("app_key");

                if (events != null) {
                    int size = events.length();
                    JSONObject obj = null;
                    ContentValues uCv;
                    //保存新的页面配置
                    List<ContentValues> nList = new ArrayList<ContentValues>();
                    for (int i = 0; i < size; i++) {
                        obj = events.getJSONObject(i);
                        //先生成更新数据对象
                        uCv = new ContentValues();
                        uCv.put("page_code", obj.optString("page_code"));
                        uCv.put("page_cdn_url", obj.optString("cdn_url"));
                        uCv.put("page_md5", obj.optString("md5"));
                        uCv.put("app_key", appKey);
                        uCv.put("priority", obj.optInt("priority"));

                        String isValid = obj.optString("is_valid");
                        MLog.i("devlog", "isValid is " + isValid);
                        // For a valid entry, selectCount first looks for an exact match on
                        // page_code, url, md5, app_key and priority; priority comes from optInt
                        // and is never empty, so it always takes part. Example: stored A/u1/m1/3
                        // and entry A/u2/m2/3 give no exact match, but the page check below finds
                        // A and updates it to u2/m2.
                        if ("1".equals(isValid)) {
                            //检查相同的页面配置是否已经存在
                            boolean existConfig = selectCount("ali_track_page", new String[] { "id" }, uCv, null, null, null, null);

                            MLog.i("devlog", "existConfig is " + existConfig);

                            if (!existConfig) {
                                //查看该页面是否已经存在，存在update，不存在insert
                                ContentValues cv = new ContentValues();
                                cv.put("page_code", uCv.getAsString("page_code"));
                                cv.put("app_key", uCv.getAsString("app_key"));

                                // Second lookup, by page_code and app_key only, to choose between
                                // updating an existing page and inserting a new one.
                                boolean existPage = selectCount("ali_track_page", new String[] { "id" }, cv, null, null, null, null);

                                MLog.i("devlog", "existPage is " + existPage);

                                //存在更新
                                if (existPage) {
                                    // Only md5, url, status and update_time change, so priority
                                    // keeps its stored value. The where map cv matches every row
                                    // with this page_code and app_key.
                                    ContentValues pageUpdateCv = new ContentValues();
                                    pageUpdateCv.put("page_md5", uCv.getAsString("page_md5"));
                                    pageUpdateCv.put("page_cdn_url", uCv.getAsString("page_cdn_url"));
                                    pageUpdateCv.put("page_status", "new");
                                    pageUpdateCv.put("update_time", getCurrentTime());
                                    //更新时只更新md5和url
                                    update("ali_track_page", pageUpdateCv, cv);
                                } else {
                                    //不存在插入
                                    uCv.put("page_status", "new");
                                    uCv.put("create_time", getCurrentTime());
                                    // The row is queued rather than inserted now, so existence
                                    // checks for later entries do not see it; two valid entries
                                    // for the same new page_code are both inserted.
                                    nList.add(uCv);
                                }
                            }
                        } else {
                            // Invalid entry: every stored row for this page_code and app_key is
                            // removed, together with its events, whose page_id holds the page's
                            // id.
                            cursor = select("ali_track_page", new String[] { "id" }, "page_code = ? and app_key = ?",
                                    new String[] { uCv.getAsString("page_code"), uCv.getAsString("app_key") }, null, null, null, null);

                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    String id = cursor.getString(0);
                                    //页面配置已失效，删除该页面及其相关的事件
                                    delete("ali_track_page", "id = ?", new String[] { id });
                                    delete("ali_track_event", "page_id = ?", new String[] { id });

                                } while (cursor.moveToNext());
                            }

                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }
                        }
                    }

                    if (nList != null && nList.size() > 0) {
                        //插入新的页面配置
                        add("ali_track_page", nList);
                    }
                }
            }

            // Reaching this line counts as success even if nothing was stored, for example with
            // empty content or an empty events array.
            result = true;
        } catch (Exception e) {
            result = false;
            LogUtil.e("ConfigTools", "onStorePageConfig", e);
            EventFacade.monitor(null, null, null, "EXCEPTION_STORE_PAGECONFIG", e);
        } finally {

            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return result;
    }

    /**
     * 下载页面中控件的可视化配置
     */
    private void downloadViewConfig() {
        // Skipped entirely when configLock is busy. Collects every page with status "new" into a
        // map, then downloads each page's event file, checks it against the page's md5 and
        // replaces its events through parseConfigContent. A page is marked "old" only on success;
        // failed pages stay "new".
        Cursor cursor = null;
        if (configLock.tryLock()) {
            String md5 = null;

            try {
                MLog.i("devlog", "begin download view config");
                //获取等待更新的页面
                cursor = select("ali_track_page", new String[] { "id", "page_md5", "page_cdn_url" }, "page_status = ?",
                        new String[] { "new" }, null, null, "priority DESC", null);

                Map<String, String> needDownloadMap = new HashMap<String, String>(20);
                String key = null;
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // The key packs id and md5 as "id_md5", and the value is the url. id is an
                        // integer rowid and contains no underscore, so splitting at the first "_"
                        // restores both parts: "7_ab_c" gives id "7" and md5 "ab_c".
                        key = cursor.getString(0) + "_" + cursor.getString(1);
                        needDownloadMap.put(key, cursor.getString(2));

                    } while (cursor.moveToNext());
                }

                // The rows are already copied into the map, so the cursor can be closed before the
                // network loop.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                if (needDownloadMap != null) {
                    String id = null;
                    String content = null;
                    for (Iterator<String> it = needDownloadMap.keySet().iterator(); it.hasNext(); ) {
                        key = it.next();

                        id = key.substring(0, key.indexOf("_"));
                        md5 = key.substring(key.indexOf("_") + 1);
                        content = getConfigFromCdn(needDownloadMap.get(key), md5);

                        MLog.i("devlog", "content is " + content);

                        if (!TextUtils.isEmpty(content)) {
                            boolean result = parseConfigContent(content, id);

                            MLog.i("devlog", "result is " + result);

                            //new -> old，下载新的配置后，更改标志位
                            if (result) {
                                ContentValues cv = new ContentValues();
                                cv.put("page_status", "old");
                                cv.put("update_time", getCurrentTime());
                                update("ali_track_page", cv, "id = ?", new String[] { id });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e("ConfigTools", "onDownloadViewConfig", e);
                EventFacade.monitor(null, null, null, "EXCEPTION_DOWNLOAD_VIEWCONFIG", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                configLock.unlock();
            }
        }
    }

    /**
     * 获取配置
     *
     * @param targetActivity 获取页面标识
     * @return JSONObject 配置
     */
    public JSONObject getConfig(String targetActivity) {

        // Builds {"notifications":[], "automatic_events":false, "event_bindings":[...]} from the
        // ali_track_event rows whose target_activity matches. GROUP BY data_tracker gives one
        // binding per distinct data_tracker. Returns null when configLock is busy or no row
        // matches. An exception inside the loop returns the partly built object without
        // event_bindings.
        JSONObject result = null;
        Cursor cursor = null;

        if (configLock.tryLock()) {
            try {
                cursor = select("ali_track_event", new String[] { "event_name", "control_id",
                        "path", "data_tracker", "event_type" }, "target_activity = ?", new String[] { targetActivity }, "data_tracker", null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    JSONObject json = null;
                    result = new JSONObject();
                    result.put("notifications", new JSONArray());
                    result.put("automatic_events", false);
                    JSONArray event_bindings = new JSONArray();

                    String path = null;
                    do {
                        json = new JSONObject();
                        json.put("event_name", cursor.getString(0));
                        json.put("id", cursor.getString(1));
                        path = cursor.getString(2);
                        path = path.trim();
                        String dataTracker = cursor.getString(3);
                        // Adds data_tracker to the last object of the stored path array:
                        // everything up to the last "}" is kept, then ,"data_tracker":"..."}] is
                        // appended. For example [{"a":1},{"b":2}] becomes
                        // [{"a":1},{"b":2,"data_tracker":"x"}]. The trimmed path must therefore
                        // end with an object followed by "]".
                        String pathWithTracker = path.substring(0, path.lastIndexOf("}")) + ",\"data_tracker\":\"" + dataTracker + "\"}]";

                        json.put("path", new JSONArray(pathWithTracker));

                        json.put("event_type", cursor.getString(4));

                        json.put("data_tracker", dataTracker);
                        json.put("target_activity", targetActivity);

                        event_bindings.put(json);
                    } while (cursor.moveToNext());

                    result.put("event_bindings", event_bindings);
                }
            } catch (Exception e) {
                LogUtil.e("ConfigTools", "onGetConfig", e);
                EventFacade.monitor(null, null, null, "EXCEPTION_GET_CONFIG", e);

            } finally {

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                configLock.unlock();
            }
        }

        return result;
    }

    /**
     * Copies the click and exposure flags and the two exposure thresholds from the first
     * ali_track_app row into static fields of AppMetaConstants and BasicConstants. With no row, or
     * on an error, those fields keep their current values. This method does not take configLock.
     */
    public void getAppParam() {
        Cursor cursor = null;
        try {
            cursor = select("ali_track_app", new String[] { "click", "exposure", "exposure_time_threshold",
                    "exposure_dim_threshold" }, null, null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                AppMetaConstants.isClick = cursor.getInt(0);
                AppMetaConstants.isExposure = cursor.getInt(1);
                BasicConstants.TIME_THRESHOLD = cursor.getInt(2);
                BasicConstants.DIM_THRESHOLD = cursor.getDouble(3);
            }
        } catch (Exception e) {
            EventFacade.monitor(null, null, null, "EXCEPTION_GET_CONFIG", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Builds a new SimpleDateFormat on every call, because that class is not thread-safe and this
     * public static method can run on any thread. Locale.US keeps the digits ASCII, and the result
     * is local time as "yyyy-MM-dd HH:mm:ss" for the datetime columns.
     */
    public static String getCurrentTime() {
        Date date = new Date();
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return simpleFormat.format(date);
    }
}
