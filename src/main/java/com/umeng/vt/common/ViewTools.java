package com.umeng.vt.common;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.umeng.vt.constants.BasicConstants;
import com.umeng.vt.facade.EventFacade;
import com.umeng.vt.utils.LogUtil;
import com.umeng.vt.utils.PathUtils;

import java.lang.reflect.Method;

public class ViewTools {

    private static Method cachedMethod = null;
    private static int maxDepth = 50;

    /**
     * Separator between a base view id and a list position; ParamUtils cuts ids at its first
     * occurrence to find the config key.
     */
    public static String dtpos = "<>";

    /**
     * 获取控件ID：优先使用已设置的ID，否则由PathUtils生成
     *
     * @param view
     * @return String 唯一ID
     */
    public static String getViewId(View view) {
        // An explicit id under tag VIEW_ID wins; otherwise the id is generated from the resource
        // id, or from the view path when the view has none. A null view gives null.
        String viewId = null;
        if (view != null) {
            Object taggedId = view.getTag(BasicConstants.VIEW_ID);
            if (taggedId != null && taggedId instanceof String) {
                viewId = (String) taggedId;
            } else {
                if (View.NO_ID != view.getId()) {
                    viewId = PathUtils.getViewId(view);
                } else {
                    viewId = PathUtils.getViewPath(view);
                }
            }
        }
        return viewId;
    }

    /**
     * 设置控件ID
     *
     * @param view
     * @param viewID
     */
    public static void setViewId(View view, String viewID) {
        if (view == null) {
            LogUtil.w("error,view is null");
            return;
        }
        if (TextUtils.isEmpty(viewID)) {
            LogUtil.w("error,viewId is null");
            return;
        }
        // Surrounding whitespace is trimmed here but not in the WebView overload.
        view.setTag(BasicConstants.VIEW_ID, viewID.trim());
    }

    /**
     * 设置控件ID
     *
     * @param view
     * @param viewID
     */
    public static void setViewId(WebView view, String viewID) {
        if (view == null) {
            LogUtil.w("error,view is null");
            return;
        }
        if (TextUtils.isEmpty(viewID)) {
            LogUtil.w("error,viewId is null");
            return;
        }
        view.setTag(BasicConstants.VIEW_ID, viewID);
    }

    /**
     * 设置控件ID
     *
     * @param baseViewId
     * @param offset
     * @param view
     */
    public static void setViewId(View view, String baseViewId, int offset) {
        // Produces ids like "base<>2" so every position resolves to the config of "base".
        setViewId(view, baseViewId + ViewTools.dtpos + offset);
    }

    /**
     * 设置控件ID
     *
     * @param baseViewId
     * @param offset
     * @param view
     */
    public static void setViewId(View view, String baseViewId, String offset) {
        setViewId(view, baseViewId + ViewTools.dtpos + offset);
    }

    /**
     * 获取容器的类名
     *
     * @param view
     * @return
     */
    public static String getContainerName(View view) {
        // view must not be null.
        return view.getContext().getClass().getCanonicalName();
    }

    static Rect visibleRect = new Rect();

    /**
     * 直接获取View的EntryName
     *
     * @param view
     * @return
     */
    public static String getViewEntryName(View view) {
        if (view == null) {
            return null;
        }
        int id = view.getId();
        if (id == View.NO_ID) {
            return null;
        } else {
            // Throws Resources.NotFoundException for an id that is not a resource entry, such as a
            // generated one.
            return view.getContext().getResources().getResourceEntryName(id);
        }
    }

    /**
     * 添加页面路径名称
     *
     * @param context  上下文
     * @param pageName 页面别名
     */
    public static void addPageNameOnResume(Object context, String pageName) {
        EventFacade.addPageNameOnResume(context, pageName);
    }

    /**
     * 移除页面路径名称
     *
     * @param context 上下文
     */
    public static void removePageNameOnPause(Object context) {
        EventFacade.removePageNameOnPause(context);
    }

}
