/*
 * Stores one app config as row 1 of ali_track_app, keeping its creation time and, while md5 and
 * cdn_url are unchanged, its status. It then has ConfigTools reload the app parameters and
 * download the configs again.
 */
package com.umeng.vt.vismode.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.umeng.vt.utils.LogUtil;

import java.util.Map;

/**
 * 保存应用配置线程：写入应用配置后立即下载新的配置
 */
public class StoreConfigRunnable implements Runnable {

    private static final String[] APP_COLUMNS = new String[] { "app_key", "md5", "cdn_url", "app_version", "click",
            "exposure", "exposure_time_threshold", "exposure_dim_threshold" };

    private Map<String, String> params;

    public StoreConfigRunnable(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public void run() {
        // Without md5 and cdn_url the next document could not be fetched or checked. Such a
        // config, or a null or empty map, leaves the stored row as it was.
        if (params == null || params.isEmpty() || TextUtils.isEmpty(params.get("md5")) || TextUtils.isEmpty(params.get("cdn_url"))) {
            LogUtil.e("StoreConfigRunnable", "app config without md5 or cdn_url is not stored: " + params);
            return;
        }
        ConfigTools configTools = ConfigTools.getInstance();
        String status = "new";
        // This stays the current time only when no row exists yet; otherwise the first creation
        // time is carried over.
        String createTime = ConfigTools.getCurrentTime();
        // The app has one row, id 1. It stays as it was ("old" after a download) while md5 and
        // cdn_url are unchanged.
        Cursor cursor = configTools.select("ali_track_app", new String[] { "md5", "cdn_url", "app_status", "create_time" },
                "id = ?", new String[] { "1" }, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                createTime = cursor.getString(3);
                if (params.get("md5").equals(cursor.getString(0)) && params.get("cdn_url").equals(cursor.getString(1))) {
                    status = cursor.getString(2);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ContentValues cv = new ContentValues();
        cv.put("id", 1);
        for (String column : APP_COLUMNS) {
            // A column missing from the map is written as null.
            cv.put(column, params.get(column));
        }
        cv.put("app_status", status);
        cv.put("create_time", createTime);
        cv.put("update_time", ConfigTools.getCurrentTime());
        // Replace rather than update, so the first store creates row 1 and later ones overwrite
        // it.
        configTools.replace("ali_track_app", cv);

        // This runs after the write so that both the reload and the download see the new row.
        configTools.getAppParam();
        configTools.forceConfigDownload();
    }
}
