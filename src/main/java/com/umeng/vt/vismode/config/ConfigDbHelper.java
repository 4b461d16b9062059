/*
 * Creates the local SQLite schema for the visual tracking configuration: one table for app-level
 * settings, one for pages and one for per-control events. SQLiteOpenHelper calls onCreate the
 * first time the database file is opened, and ConfigTools opens it as version 1.
 */
package com.umeng.vt.vismode.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.umeng.vt.utils.LogUtil;

public class ConfigDbHelper extends SQLiteOpenHelper {

    private Context context;

    public ConfigDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        this.context = context;
    }

    /**
     * All three CREATE statements run in one transaction, so afterwards either every table exists
     * or none does, and "if not exists" makes a rerun harmless. In each table "id integer primary
     * key" is SQLite's rowid alias, so an insert that leaves out id gets one assigned.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            //创建表 (ali_track_app)
            db.beginTransaction();

            db.execSQL("create table if not exists ali_track_app" +
                    " (id integer primary key, app_key varchar(20), md5 text, cdn_url text, app_status varchar(10), app_version text, " +
                    "click integer, " +
                    "exposure integer, " +
                    "exposure_time_threshold integer, " +
                    "exposure_dim_threshold double, " +
                    "create_time datetime, update_time datetime)");


            //创建表 (ali_track_page)
            db.execSQL("create table if not exists ali_track_page" +
                    " (id integer primary key, page_code text, app_key varchar(20), page_md5 text, page_cdn_url text, page_status varchar(10), priority integer, " +
                    "create_time datetime, update_time datetime)");

            //创建表 (ali_track_event)
            db.execSQL("create table if not exists ali_track_event" +
                    " (id integer primary key, page_id varchar(50) , page_code text, control_id text, path text, event_name text, additional_info text, event_type text, " +
                    "exposure_log_type text, data_tracker text, target_activity text, spm_cnt text, create_time datetime, update_time datetime)");

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The error is logged and rethrown, so the helper's open call fails rather than hand
            // back a database without its tables. The finally block then rolls the transaction
            // back, because setTransactionSuccessful was never reached.
            LogUtil.e("SQLite", "onCreate", "result", e.getMessage());
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empty body: a version change keeps the existing tables and data as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
