/*
 * Gathers the shared constants of the tracking code: view tag ids, log codes, exposure map keys
 * and defaults, config environment ids and namespaces, SQLite table schemas, and exception names.
 * Most members are final, but TIME_THRESHOLD, DIM_THRESHOLD, MAX_TIME_THRESHOLD,
 * EXPOSURE_MAX_LENGTH, ORANGE_ENV and OPEN_ACCS_NETWORKSDK are plain static fields that any code
 * can reassign at run time. Readers always see whatever value was last written.
 */
package com.umeng.vt.constants;

public class BasicConstants {
    public static final int VIEW_ID = -1001;
    //表示参数的view tag id
    public static final int PARAM_TAG = -4001;
    //曝光设置 view上的 view tag id
    public static final int EXPOSURE_TAG = -6001;

    public static final String SDK_TAG = "dt";

    public static final int LOG_CLICK_CODE = 2101;
    public static final int LOG_EXPOSURE_CODE = 2201;
    public static final int LOG_PAGE_CODE = 2001;
    public static final int LOG_CUSTOMIZE_CODE = 19999;

    /**
     * Keys for exposure data; unlike the others, EXPOSURE_EKV_NAME holds the value
     * EXPOSURE_EVENTNAME, which differs from its field name.
     */
    public static final String EXPOSURE_BLOCK = "EXPOSURE_BLOCK";
    public static final String EXPOSURE_VIEWID = "EXPOSURE_VIEWID";
    public static final String EXPOSURE_ARGS = "EXPOSURE_ARGS";
    public static final String EXPOSURE_EKV_NAME = "EXPOSURE_EVENTNAME";

    public static final String UT_SCM_TAG = "scm";
    public static final String UT_SPM_TAG = "spm";

    public static final String EXPOSURE_LOG_TYPE_COMBINED = "COMBINED";
    public static final String EXPOSURE_LOG_TYPE_INDEPENDENT = "INDEPENDENT";

    public static final String INDEPENDENT_BLOCK_NAME = "ind_";

    //曝光时间默认阈值
    public static int TIME_THRESHOLD = 500;
    //曝光宽度默认阈值
    public static double DIM_THRESHOLD = 0.5D;

    /**
     * A plain static field like the two thresholds above, so a change made anywhere is seen by
     * every reader in the process.
     */
    public static int MAX_TIME_THRESHOLD = 3600000;
    // 默认值20KB
    public static int EXPOSURE_MAX_LENGTH = 20 * 1024;

    /**
     * Replaces the 20 * 1024 = 20480 default only when length is positive. For example, 0 or -5
     * leaves the current value untouched, while 4096 sets it to 4096.
     */
    public static void setExposureLogMaxLength(int length) {
        if (length > 0) {
            BasicConstants.EXPOSURE_MAX_LENGTH = length;
        }
    }

    //0 线上、1 预发、2 灰度
    public static final int ONLINE = 0;
    /**
     * Environment ids ONLINE, PREPARE and TEST are 0, 1 and 2; the namespaces below follow the
     * same order.
     */
    public static final int PREPARE = 1;
    public static final int TEST = 2;

    // 0 orange（xmd）
    // 1 orange（不含xmd）
    // 2 不用orange，客户端硬编码
    public static final int O_XMD = 0;
    public static final int O_EVENT = 1;
    public static final int O_ALL = 2;

    public static final String ONLINE_NAMESPACE = "alitracker_config";
    public static final String PREPARE_NAMESPACE = "alitracker_config_prepare";
    public static final String TEST_NAMESPACE = "alitracker_config_test";

    /**
     * Starts at 0, the same value as ONLINE and O_XMD; it is a plain static field, so any code may
     * reassign it.
     */
    public static int ORANGE_ENV = 0;

    public static boolean OPEN_ACCS_NETWORKSDK = false;

    /* alitracker*/
    public static  final String TABLE_APP = "ali_track_app";
    public static  final String TABLE_PAGE = "ali_track_page";
    public static  final String TABLE_EVENT = "ali_track_event";


    /**
     * Each schema uses create table if not exists, so running it on a database that already has
     * the table changes nothing and keeps its rows. The app table stores the exposure thresholds
     * as integer and double columns, matching the types of TIME_THRESHOLD and DIM_THRESHOLD.
     */
    public static final String CREATE_TABLE_APP = "create table if not exists " + TABLE_APP +
            " (id integer primary key, app_key varchar(20), md5 text, cdn_url text, app_status varchar(10), app_version text, click integer, exposure integer, exposure_time_threshold integer, exposure_dim_threshold double, create_time datetime, update_time datetime)";
    public static final String CREATE_TABLE_PAGE = "create table if not exists " + TABLE_PAGE +
            " (id integer primary key, page_code text, app_key varchar(20), page_md5 text, page_cdn_url text, page_status varchar(10), priority integer, create_time datetime, update_time datetime)";
    /**
     * page_id is declared varchar(50), while page_code and the remaining event fields are
     * unbounded text.
     */
    public static final String CREATE_TABLE_EVENT = "create table if not exists " + TABLE_EVENT +
            " (id integer primary key, page_id varchar(50) , page_code text, control_id text, path text, event_name text, additional_info text, event_type text, exposure_log_type text, data_tracker text, target_activity text, spm_cnt text, create_time datetime, update_time datetime)";

    public static   final String VALID ="1";

    //ORANGE
    public static final String ENCRYPTED_SECURITY_KEY ="database_encrypt";

    /**
     * Each exception name's value equals its field name, so renaming a field leaves the string
     * unchanged unless the value is edited too.
     */
    public static final String EXCEPTION_BINDING_VIEW = "EXCEPTION_BINDING_VIEW";
    public static final String EXCEPTION_REMOVE_BINDING = "EXCEPTION_REMOVE_BINDING";
    public static final String EXCEPTION_APP_INIT = "EXCEPTION_APP_INIT";
    public static final String EXCEPTION_CONFIG_TOOLS_INIT = "EXCEPTION_CONFIG_TOOLS_INIT";
    public static final String EXCEPTION_GET_CONFIG = "EXCEPTION_GET_CONFIG";
    public static final String EXCEPTION_STORE_PAGECONFIG = "EXCEPTION_STORE_PAGECONFIG";
    public static final String EXCEPTION_DOWNLOAD_PAGECONFIG = "EXCEPTION_DOWNLOAD_PAGECONFIG";
    public static final String EXCEPTION_DOWNLOAD_VIEWCONFIG = "EXCEPTION_DOWNLOAD_VIEWCONFIG";
    public static final String EXCEPTION_FORCE_DOWNLOAD = "EXCEPTION_FORCE_DOWNLOAD";
    public static final String EXCEPTION_PARSE_CONFIGCONTENT = "EXCEPTION_PARSE_CONFIGCONTENT";
    public static final String EXCEPTION_GET_CONFIGFROMCDN = "EXCEPTION_GET_CONFIGFROMCDN";
    public static final String EXCEPTION_STORE_ORANGE = "EXCEPTION_STORE_ORANGE";
    public static final String EXCEPTION_ON_CLICK = "EXCEPTION_ON_CLICK";
    public static final String EXCEPTION_ON_FIRE_EVENT = "EXCEPTION_ON_FIRE_EVENT";
    public static final String EXCEPTION_ON_END_TRANSACTION = "EXCEPTION_ON_END_TRANSACTION";
    public static final String EXCEPTION_ON_DB_REPLACE = "EXCEPTION_ON_DB_REPLACE";
    public static final String EXCEPTION_ON_DB_ADD = "EXCEPTION_ON_DB_ADD";
    public static final String EXCEPTION_ON_DB_SELECT = "EXCEPTION_ON_DB_SELECT";
    public static final String EXCEPTION_ON_DB_DELETE = "EXCEPTION_ON_DB_DELETE";
    public static final String EXCEPTION_ON_DB_UPDATE = "EXCEPTION_ON_DB_UPDATE";
    public static final String EXCEPTION_GET_APP_PARAM_AND_DOWNLOAD = "EXCEPTION_GET_APP_PARAM_AND_DOWNLOAD";

    /**
     * EventFacade.commit passes, as its final Boolean argument, whether VTTracker.VT_MODEL is this
     * exact constant.
     */
    public static final String VT_SDK_CONFIG = "vt_sdk_config";
    public static final String VT_SDK_RELEASE = "vt_sdk_release";

}
