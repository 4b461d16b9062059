/*
 * Page-level and view-level parameters set by the app are later merged into event payloads.
 * getParamToUT resolves them against a row of the local ali_track_event table, and getParamToTest
 * against values kept in the alitracker_params shared preferences. getParamToWebScoket merges both
 * levels with no rules. Both rule-driven getters read a JSON array of rules: STATIC rules copy a
 * fixed pair, and DYNAMIC rules look up a named value, trying the view level before the page
 * level. The static page map is a plain HashMap shared by every caller, with no locking.
 */
package com.umeng.vt.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.umeng.vt.constants.BasicConstants;
import com.umeng.vt.facade.EventFacade;
import com.umeng.vt.utils.LogUtil;
import com.umeng.vt.vismode.config.ConfigTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds tracking parameters at two levels: per-page maps in a static map keyed by page name, and
 * per-view maps stored in the view tag under key BasicConstants.PARAM_TAG.
 */
public class ParamUtils {

    /**
     * Page name to parameter map. No method in this class removes entries, so a page's values
     * persist for the process until they are overwritten.
     */
    public static Map<String, Map<String, String>> mPageParamMap = new HashMap<String, Map<String, String>>();

    /**
     * 页面参数
     *
     * @param pageName    页面名称
     * @param pageParamsM 参数MAP
     */
    public static void setParam(String pageName, Map<String, String> pageParamsM) {
        // The caller's map object itself is stored, not a copy, so a later call for the same page
        // merges into that same object. A null or empty map, or an empty page name, is ignored.
        try {
            if (!TextUtils.isEmpty(pageName) && pageParamsM != null && pageParamsM.size() > 0) {
                if (!mPageParamMap.containsKey(pageName)) {
                    mPageParamMap.put(pageName, pageParamsM);
                } else {
                    mPageParamMap.get(pageName).putAll(pageParamsM);
                }
            }
        } catch (Exception e) {
            LogUtil.e("ParamUtils", "setParam", e);
        }
    }

    /**
     * 页面参数
     *
     * @param pageName   页面名称
     * @param paramName  参数名称
     * @param paramValue 参数值
     */
    public static void setParam(String pageName, String paramName, String paramValue) {
        // A null paramValue is stored as it is. An empty paramName is accepted; only a null one is
        // rejected.
        try {
            if (!TextUtils.isEmpty(pageName) && paramName != null) {
                if (!mPageParamMap.containsKey(pageName)) {
                    Map<String, String> pageParamsM = new HashMap<String, String>();
                    pageParamsM.put(paramName, paramValue);
                    mPageParamMap.put(pageName, pageParamsM);
                } else {
                    mPageParamMap.get(pageName).put(paramName, paramValue);
                }
            }
        } catch (Exception e) {
            LogUtil.e("ParamUtils", "setParam", e);
        }
    }

    /**
     * 方法参数
     *
     * @param view
     * @param paramName
     * @param paramValue
     */
    public static void setParam(View view, String paramName, String paramValue) {
        if (view == null || paramName == null) {
            return;
        }
        // Tag key PARAM_TAG is the same slot getViewParams reads; if it already holds something
        // other than a Map, the parameter is dropped.
        Object obj = view.getTag(BasicConstants.PARAM_TAG);
        if (obj == null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put(paramName, paramValue);
            view.setTag(BasicConstants.PARAM_TAG, params);
        } else {
            if (obj instanceof Map) {
                Map<String, String> params = (Map<String, String>) obj;
                params.put(paramName, paramValue);
            }
        }
    }

    /**
     * 方法参数
     *
     * @param viewElementParamsMap 要添加的参数
     */
    public static void setParam(View view, Map<String, String> viewElementParamsMap) {
        if (view == null || viewElementParamsMap == null || viewElementParamsMap.size() <= 0) {
            return;
        }
        // As with the page overload, the given map itself becomes the tag when none exists, so
        // later setParam(view, name, value) calls write into the caller's map.
        Object viewOb = view.getTag(BasicConstants.PARAM_TAG);
        if (viewOb == null) {
            //如果没有其它参数，直接设置
            view.setTag(BasicConstants.PARAM_TAG, viewElementParamsMap);
        } else {
            if (viewOb instanceof Map) {
                Map<String, String> viewParams = (Map<String, String>) viewOb;
                viewParams.putAll(viewElementParamsMap);
            }
        }
    }

    /**
     * 从View中获取参数
     *
     * @param view 视图
     * @return 参数MAP
     */
    private static Map<String, String> getViewParams(View view) {
        // Returns null, not an empty map, when the view is null or tag PARAM_TAG holds no Map.
        Map<String, String> params = null;
        if (view != null) {
            Object paramsOb = view.getTag(BasicConstants.PARAM_TAG);
            if (paramsOb != null && paramsOb instanceof Map) {
                params = (Map<String, String>) paramsOb;
            }
        }
        return params;
    }

    /**
     * 获点击事件相关的参数
     *
     * @param view 视图
     * @return 参数
     */
    public static Map<String, Object> getParamToUT(View view) {
        // Example: an id "item<>3" set by setViewId(view, "item", 3) is cut at the first "<>" to
        // "item". All positions of one list item therefore share one rule row, while view_id keeps
        // the full id.
        String viewID = ViewTools.getViewId(view);
        Map<String, Object> params = new HashMap<String, Object>(20);
        if (!TextUtils.isEmpty(viewID)) {
            String dataTracker = viewID;
            if (dataTracker.contains(ViewTools.dtpos)) {
                dataTracker = dataTracker.substring(0, dataTracker.indexOf(ViewTools.dtpos));
            }
            Cursor cursor = null;
            try {
                String[] columns = new String[]{
                        "additional_info", "spm_cnt", "page_code"
                };
                // Only the first matching row is used. When there is no row, the map comes back
                // empty.
                cursor = ConfigTools.getInstance().select("ali_track_event", columns, "data_tracker = ?",
                        new String[]{dataTracker}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String attachInfo = cursor.getString(0);
                    String spm = cursor.getString(1);
                    String pageCode = cursor.getString(2);
                    Map<String, String> viewParams = getViewParams(view);
                    params.put("spm", spm);
                    params.put("view_id", viewID);
                    // Example: additional_info
                    // [{"paramType":"DYNAMIC","attrName":"price","attrValue":"p"}] with view
                    // params {price=9} adds p=9. spm and view_id are already set, so a JSON error
                    // later still leaves them in the map.
                    JSONArray additionArray = new JSONArray(attachInfo);
                    int count = additionArray.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject param = additionArray.getJSONObject(i);
                        String paramType = param.optString("paramType");
                        String attrName = param.optString("attrName");
                        String attrValue = param.optString("attrValue");
                        // A rule is skipped if any of paramType, attrName or attrValue is missing
                        // or empty.
                        if (!TextUtils.isEmpty(paramType) && !TextUtils.isEmpty(attrName) && !TextUtils.isEmpty(attrValue)) {
                            if ("DYNAMIC".equals(paramType)) {
                                // DYNAMIC rules read the value by attrName and write it under
                                // attrValue. View params win over the params of page_code. If the
                                // page map lacks attrName, the key is still added with a null
                                // value.
                                if (viewParams != null && viewParams.containsKey(attrName)) {
                                    params.put(attrValue, viewParams.get(attrName));
                                } else if (!TextUtils.isEmpty(pageCode)) {
                                    Map<String, String> pageParams = mPageParamMap.get(pageCode);
                                    if (pageParams != null && pageParams.size() > 0 ) {
                                        params.put(attrValue, pageParams.get(attrName));
                                    }
                                }
                            } else if ("STATIC".equals(paramType)) {
                                // STATIC rules copy attrName and attrValue directly as the key and
                                // value.
                                params.put(attrName, attrValue);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including malformed JSON, is logged and the partly built map is
                // returned. The finally block closes the cursor in every case.
                LogUtil.e("Param", "getParamToUT", "Result", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return params;
    }

    private static Map<String, String> parseParams(String paramsStr) {
        Map<String, String> tempParams = new HashMap<String, String>(10);
        if (!TextUtils.isEmpty(paramsStr)) {
            // Parses "a:1,b:2" into {a=1, b=2}; only the first two pieces of each ":" split are
            // used. An entry with no ':' makes kv[1] throw, and nothing here catches it.
            for (String param : paramsStr.split(",")) {
                String[] kv = param.split(":");
                tempParams.put(kv[0], kv[1]);
            }
        }
        return tempParams;
    }

    /**
     * Inverse of parseParams: {a=1, b=2} becomes "a:1,b:2" in HashMap iteration order, with the
     * trailing comma cut off. An empty map gives "".
     */
    private static String formatParams(Map<String, String> params) {
        String paramStr = "";
        StringBuilder tempParams = new StringBuilder();
        Iterator<String> iterator = params.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            tempParams.append(key + ":" + params.get(key) + ",");
        }
        paramStr = tempParams.toString();
        if (!TextUtils.isEmpty(paramStr)) {
            paramStr = paramStr.substring(0, paramStr.length() - ",".length());
        }
        return paramStr;
    }

    /***
     * 所有参数
     *
     * @param view 视图
     * @return 参数
     */
    public static Map<String, Object> getParamToTest(View view) {
        // Uses the same rule logic as getParamToUT, but the rules, spm and page code come from
        // preferences under keys built from the data tracker, e.g. "item_info", "item_spmCnt" and
        // "item_pageCode".
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            // A null view throws here; the exception is caught and an empty map is returned.
            SharedPreferences sp = view.getContext().getSharedPreferences("alitracker_params", Context.MODE_PRIVATE);
            String viewID = ViewTools.getViewId(view);
            if (TextUtils.isEmpty(viewID)) {
                return params;
            }
            String dataTracker = viewID;
            if (dataTracker.contains(ViewTools.dtpos)) {
                dataTracker = dataTracker.substring(0, dataTracker.indexOf(ViewTools.dtpos));
            }
            String tagId = sp.getString("track_debug_id", "");
            String info = sp.getString(dataTracker + "_info", "");
            String spm = sp.getString(dataTracker + "_spmCnt", "");
            String pageCode = sp.getString(dataTracker + "_pageCode", "");
            Map<String, String> viewParams = getViewParams(view);
            //tagId
            params.put("tagId", tagId);
            params.put("spm", spm);
            params.put("view_id", viewID);
            // When no "_info" value is stored, the default "" makes the JSONArray constructor
            // throw. The catch then returns only tagId, spm and view_id.
            JSONArray infoArray = new JSONArray(info);
            if (infoArray != null && infoArray.length() > 0) {
                int count = infoArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject param = infoArray.getJSONObject(i);
                    String paramType = param.optString("paramType");
                    String attrName = param.optString("attrName");
                    String attrValue = param.optString("attrValue");
                    if (!TextUtils.isEmpty(paramType) && !TextUtils.isEmpty(attrName) && !TextUtils.isEmpty(attrValue)) {
                        if ("DYNAMIC".equals(paramType)) {
                            if (viewParams != null && viewParams.containsKey(attrName)) {
                                params.put(attrValue, viewParams.get(attrName));
                            } else if (!TextUtils.isEmpty(pageCode)) {
                                Map<String, String> pageParams = mPageParamMap.get(pageCode);
                                // Unlike getParamToUT, an empty page map still takes part here,
                                // adding the key with a null value.
                                if (pageParams != null) {
                                    params.put(attrValue, pageParams.get(attrName));
                                }
                            }
                        } else if ("STATIC".equals(paramType)) {
                            params.put(attrName, attrValue);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
        return params;
    }

    /**
     * 获取ViewID相关的参数
     *
     * @param view 视图
     * @return 参数
     */
    public static Map<String, String> getParamToWebScoket(View view) {
        // Merges without rules: view params go in first, then the params of the view's page. On a
        // shared key, the page value overwrites the view value.
        Map<String, String> params = new HashMap<String, String>();
        try {
            Map<String, String> viewParams = getViewParams(view);
            if (viewParams != null && viewParams.size() > 0) {
                params.putAll(viewParams);
            }
            if (mPageParamMap != null && mPageParamMap.size() > 0) {
                String pageName = EventFacade.getPageName(view);
                if (!TextUtils.isEmpty(pageName)) {
                    Map<String, String> pageParams = mPageParamMap.get(pageName);
                    if (pageParams != null && pageParams.size() > 0) {
                        params.putAll(pageParams);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return params;
    }

    /**
     * Returns null for an empty paramName. Otherwise pageName must already have an entry, because
     * the result of get is used without a check.
     */
    private static String getPageParam(String pageName, String paramName) {
        String pageParamValue = null;
        if (!TextUtils.isEmpty(paramName)) {
            Map<String, String> pageParamMap = mPageParamMap.get(pageName);
            pageParamValue = pageParamMap.get(paramName);
        }
        return pageParamValue;
    }
}
