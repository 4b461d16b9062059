/*
 * Helpers for the exposure view tag: storing a block, a viewId and optional args, checking that a
 * stored tag belongs to the view's current viewId, and testing whether a view is showing in a
 * visible window.
 */
package com.umeng.vt.vismode.exposure;

import android.text.TextUtils;
import android.view.View;

import com.umeng.vt.common.ViewTools;
import com.umeng.vt.constants.BasicConstants;
import com.umeng.vt.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the view tag BasicConstants.EXPOSURE_TAG that ExposureEventEngine also uses.
 */
public class ExposureTags {
	public static void setExposureTag(View view, String block, String viewId, Map<String, String> args){
		// Invalid input is logged and leaves the existing tag unchanged.
		if (view == null){
			LogUtil.e("error,view is null");
			return ;
		}
		if (TextUtils.isEmpty(block)){
			LogUtil.e("error,block is empty");
			return ;
		}
		if (TextUtils.isEmpty(viewId)){
			LogUtil.e("error,viewId is empty");
			return ;
		}
		Map<String, Object> tagMap = new HashMap<String, Object>();
		tagMap.put("EXPOSURE_BLOCK", block);
		tagMap.put("EXPOSURE_VIEWID", viewId);
		if (args != null) {
			tagMap.put("EXPOSURE_ARGS", args);
		}
		view.setTag(BasicConstants.EXPOSURE_TAG, tagMap);
	}

	public static boolean hasExposureTag(View view){
		if (view == null){
			return false;
		}
		Object obj = view.getTag(BasicConstants.EXPOSURE_TAG);
		if(obj == null){
			return false;
		}
		// A tag stored under a different viewId counts as absent, because String.valueOf turns a
		// missing id into the text "null", which still has to match the current viewId.
		String preViewId = String.valueOf(((Map) obj).get("EXPOSURE_VIEWID"));
		String currentViewId = ViewTools.getViewId(view);
		if (!TextUtils.isEmpty(preViewId) && TextUtils.equals(preViewId, currentViewId)){
			return true;
		} else {
			return false;
		}
	}

	public static boolean isShownOnScreen(View view){
		if (view == null){
			return false;
		}
		// A view in a hidden window is treated as off screen even when isShown is true.
		if (view.getWindowVisibility() != View.VISIBLE) {
			return false;
		}
		return view.isShown();
	}
}
