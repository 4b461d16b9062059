/*
 * Tracks how long tagged Android views stay visible and reports those exposures in batches per
 * block. setExposure finds a view's block, viewId and event name. It reads them from an exposure
 * tag already on the view, or from stored config keyed by the viewId's prefix, and then caches
 * them back on the view as a tag. startExposure starts timing views that are visible enough in
 * currentViews, and updateExposure moves each one between initial, visible and hidden states. Once
 * an exposure is reached and ends, recordExposure marks the viewId as exposed in its block and
 * queues an entity. commitBlock then sends the block's first queued entity, triggered by size, by
 * an independent block, or when the page disappears.
 */
package com.umeng.vt.vismode.exposure;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import com.umeng.commonsdk.debug.UMRTLog;
import com.umeng.vt.common.ParamUtils;
import com.umeng.vt.common.VTTracker;
import com.umeng.vt.common.ViewTools;
import com.umeng.vt.constants.BasicConstants;
import com.umeng.vt.facade.EventFacade;
import com.umeng.vt.utils.LogUtil;
import com.umeng.vt.utils.ViewContextUtils;
import com.umeng.vt.vismode.config.ConfigTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ExposureEventEngine {
	//以block为key，值为该block中已曝光控件的viewId集合
	private static HashMap<String, HashSet<String >> exposedViews = new HashMap<String, HashSet<String >>(); // < block , < viewId > >
	/**
	 * Block to the viewIds that startExposure has taken in; cleared together with exposedViews
	 * when the page disappears or the block is refreshed.
	 */
	private static Map<String, HashSet<String >> pendingViews = Collections.synchronizedMap(new HashMap< String, HashSet< String > >());
	/**
	 * Block to the recorded entities waiting to be sent; commitBlock removes a block's whole list
	 * when it sends.
	 */
	private static Map<String, ArrayList<ExposureEntity>> exposureEntities = Collections.synchronizedMap(new HashMap<String, ArrayList<ExposureEntity>>());
	/**
	 * viewId to the ExposureView being timed; unlike the static maps this is per instance, and an
	 * entry leaves once its exposure is recorded or dropped.
	 */
	private Map<String, ExposureView> currentViews = new ConcurrentHashMap<String, ExposureView>();
	/**
	 * Running sum of ExposureEntity.length() for each non-independent block; commitBlock resets it
	 * to 0, and a block is sent once the sum exceeds EXPOSURE_MAX_LENGTH.
	 */
	private static HashMap<String, Integer> blockLengths = new HashMap<String, Integer>();

	public static ExposureEventEngine instance = new ExposureEventEngine();

	public static ExposureEventEngine getInstance() {
		return instance;
	}

	public Map<String, ExposureView> getCurrentViews() {
		return currentViews;
	}

	/**
	 * Output buffer for getGlobalVisibleRect, shared by every getVisibleRatio call.
	 */
	private Rect visibleRect = new Rect();

	public void onPageDisAppear() {
		// checkAllViews(true) runs first so every reached exposure is recorded before the blocks
		// are committed; the keys are copied to an array because commitBlock removes map entries
		// during the loop.
		checkAllViews(true);
		Object[] keys = exposureEntities.keySet().toArray();
		if (keys.length > 0) {
			for (int i = 0; i < keys.length; i++) {
				commitBlock(keys[i] + "", "");
			}
		}
		//清除
		exposedViews.clear();
		pendingViews.clear();
		exposureEntities.clear();
	}

	public void refreshPage() {
		onPageDisAppear();
	}

	@SuppressWarnings("unused")
	public void refreshBlock(String block) {
		// Sends whatever the block has queued, then forgets its exposed and pending viewIds so its
		// views can be exposed again; an empty block name is ignored.
		if (TextUtils.isEmpty(block)) {
			return;
		}
		if (exposureEntities.containsKey(block)) {
			commitBlock(block, "");
		}
		exposedViews.remove(block);
		pendingViews.remove(block);
	}

	public void refreshView(String block, String viewId) {
		// Lets one viewId be exposed again in its block; queued entities and currentViews are not
		// touched.
		if (TextUtils.isEmpty(block)) {
			return;
		}
		if (TextUtils.isEmpty(viewId)) {
			return;
		}
		Set<String> blockViews = exposedViews.get(block);
		if (blockViews != null) {
			blockViews.remove(viewId);
		}
	}

	public void setExposure(View view) {
		// A view whose tag matches its current viewId reuses that tag; any other view that is on
		// screen has its config looked up and cached as the tag, so later calls take the fast
		// path. Any exception is logged rather than thrown, and the cursor is always closed.
		Cursor cursor = null;
		try {
			String block = null;
			String viewId = null;
			String eventName = null;
			if (ExposureTags.hasExposureTag(view)) {
				Object obj = view.getTag(BasicConstants.EXPOSURE_TAG);
				if (obj != null && obj instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> viewTags = (Map<String, Object>) obj;
					block = (String) viewTags.get("EXPOSURE_BLOCK");
					viewId = (String) viewTags.get("EXPOSURE_VIEWID");
					eventName = (String) viewTags.get("EXPOSURE_EVENTNAME");
				}
			} else {
				if (!ExposureTags.isShownOnScreen(view)) {
					return;
				}
				// Config is keyed by the part of the viewId before ViewTools.dtpos, so an id made
				// of a prefix, dtpos and a position looks up just the prefix.
				viewId = ViewTools.getViewId(view);
				// viewId 为preEventId
				String preEventId = viewId;
				if (!TextUtils.isEmpty(preEventId) && preEventId.contains(ViewTools.dtpos)) {
					preEventId = viewId.substring(0, viewId.indexOf(ViewTools.dtpos));
				}
				String exposureType = null;
				String spm_cnt = null;
				// VT_MODEL picks the config source: shared preferences keyed by preEventId plus a
				// suffix, or a query on ali_track_event by data_tracker; in both cases the event
				// name is read only when an exposure type is set.
				if ("vt_sdk_config".equals(VTTracker.VT_MODEL)) {
					SharedPreferences sharedPreferences = view.getContext().getSharedPreferences("alitracker_params", Context.MODE_PRIVATE);
					exposureType = sharedPreferences.getString(preEventId + "_exposureType", "");
					spm_cnt = sharedPreferences.getString(preEventId + "_spmCnt", "");
					if (!TextUtils.isEmpty(exposureType)) {
						eventName = sharedPreferences.getString(preEventId + "_eventName", "");
					}
				} else {
					String[] args = {"exposure_log_type", "spm_cnt", "event_name"};
					cursor = ConfigTools.getInstance().select("ali_track_event", args, "data_tracker = ?", new String[]{preEventId}, "control_id", null, null, null);
					// If no row matches, the getString calls throw, the catch below logs it, and
					// the view is not tracked.
					cursor.moveToFirst();
					exposureType = cursor.getString(0);
					spm_cnt = cursor.getString(1);
					if (!TextUtils.isEmpty(exposureType)) {
						eventName = cursor.getString(2);
					}
				}
				if (!TextUtils.isEmpty(spm_cnt)) {
					// The block is the second dot-separated part of spm_cnt, so for a.b.c.d the
					// block is b; with fewer than two parts it stays null.
					String[] spmCntParts = spm_cnt.split("\\.");
					block = spmCntParts.length >= 2 ? spmCntParts[1] : null;
				}
				// INDEPENDENT views get a block of their own, ind_|b|viewId, so recordExposure
				// sends each one at once and commitBlock recovers b from between the bars.
				if (!TextUtils.isEmpty(exposureType) && "INDEPENDENT".equals(exposureType)) {
					//控件独立成块 ind_|aa_bb_cc|tagId
					block = "ind_|" + block + "|" + viewId;
				}
				Map<String, String> cachedMap = new HashMap<String, String>();
				cachedMap.put("EXPOSURE_BLOCK", block);
				cachedMap.put("EXPOSURE_VIEWID", viewId);
				cachedMap.put("spm", spm_cnt);
				if (!TextUtils.isEmpty(eventName)) {
					cachedMap.put("EXPOSURE_EVENTNAME", eventName);
				}
				view.setTag(BasicConstants.EXPOSURE_TAG, cachedMap);
			}
			// Missing block, viewId or event name ends the call without tracking the view.
			if (TextUtils.isEmpty(block) || TextUtils.isEmpty(viewId) || TextUtils.isEmpty(eventName)) {
				//参数不全 不记录
				return;
			}
			startExposure(view, viewId, block, eventName);
			// Every tracked view is updated on each setExposure call, not only the view passed in.
			checkAllViews(false);
		} catch (Exception ex) {
			LogUtil.e("setExposure", "Result", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void startExposure(View view, String viewId, String block, String eventName) {
		Map<String, String> viewData = new HashMap<String, String>();
		// An already-exposed viewId is skipped. A tracked view is updated only once its exposure
		// is reached. A new view is timed only if its visible ratio reaches DIM_THRESHOLD, and
		// otherwise it waits for a later call.
		if (isExposed(block, viewId)) {
			/*判断是否已经曝光过了*/
			return;
		}
		ExposureView exposureView = currentViews.get(viewId);
		if (exposureView != null) {
			if (!exposureView.isExposureReached()) {
				return;
			}
			updateExposure(exposureView, false);
		} else { //新加入viewid
			Object obj = view.getTag(BasicConstants.EXPOSURE_TAG);
			if (obj != null && obj instanceof Map) {
				Map<String, String> viewTags = (Map<String, String>) obj;
				//填入spm
				viewData.put("spm", viewTags.get("spm"));
				viewData.put("EXPOSURE_EVENTNAME", eventName);
			}
			// 加入待曝光计算队列
			HashSet<String> pending = pendingViews.get(block);
			if (pending == null) {
				pending = new HashSet<String>();
			}
			pending.add(viewId);
			pendingViews.put(block, pending);
			// 可见面积比例达到阈值则作为曝光控件
			double area = getVisibleRatio(view);
			if (area >= BasicConstants.DIM_THRESHOLD){
				long time = System.currentTimeMillis();
				exposureView = new ExposureView(view);
				exposureView.beginTime = time;
				exposureView.tag = viewId;
				exposureView.block = block;
				Map paramap = null;
				// Extra params come from ParamUtils, using the same VT_MODEL switch as the config
				// lookup.
				if (VTTracker.VT_MODEL.equals("vt_sdk_config")){
					 paramap = ParamUtils.getParamToTest(view);
				} else {
					paramap = ParamUtils.getParamToUT(view);
				}
				if (paramap != null && paramap.size() > 0){
					viewData.putAll(paramap);
				}
				exposureView.viewData = viewData;
				exposureView.lastCalTime = time;
				exposureView.area = area;
				exposureView.pageName = EventFacade.getPageName(view);
				currentViews.put(viewId, exposureView);
			}
		}
	}

	//判断所有的待曝光控件是否可被曝光
	private void checkAllViews(boolean pageDisAppeared) {
		if (currentViews != null && currentViews.size() > 0) {
			// ConcurrentHashMap lets updateExposure remove entries while this loop iterates over
			// the keys.
			for (String key : currentViews.keySet()) {
				ExposureView view = currentViews.get(key);
				updateExposure(view, pageDisAppeared);
			}
		}
	}

	private boolean isExposed(String block, String viewId) {
		HashSet<String> viewIds = exposedViews.get(block);
		if (viewIds == null) {
			return false;
		}
		return viewIds.contains(viewId);
	}

	/*
	 * 判断控件是否可见
	 */
	private boolean isVisible(View view) {
		double area = getVisibleRatio(view);
		if (area >= BasicConstants.DIM_THRESHOLD) {
			return true;
		}
		return false;
	}
	/*
	 * 计算控件曝光区域占总面积的比率
	 */
	private double getVisibleRatio(View view) {
		// Example: a 200×100 view whose on-screen part is 200×50 gives 10000/20000 = 0.5; a view
		// with zero size or no visible rect gives 0.
		int area = view.getWidth()*view.getHeight();
		boolean result = view.getGlobalVisibleRect(visibleRect);
		if (result && area > 0) {
			return visibleRect.width()*visibleRect.height()*1.0/area;
		}
		return 0;
	}

	// lastState: 0 初始, 1 可见, 2 不可见
	private void updateExposure(ExposureView exposureView, boolean pageDisAppear) {
		// A view counts as visible when its ratio is at or above DIM_THRESHOLD. Becoming visible
		// from state 0 or 2 restarts beginTime, staying visible moves endTime forward, and
		// becoming hidden from state 1 sets state 2 and endTime.
		if (isVisible(exposureView.view)) {
			switch(exposureView.lastState){
				case 0:
					exposureView.lastState = 1;
					exposureView.beginTime = System.currentTimeMillis();
					break;
				case 1:
					exposureView.endTime = System.currentTimeMillis();
					break;
				case 2:
					exposureView.lastState = 1;
					exposureView.beginTime = System.currentTimeMillis();
					break;
			}
		} else {
			switch(exposureView.lastState) {
				case 1:
					exposureView.lastState = 2;
					exposureView.endTime = System.currentTimeMillis();
					break;
			}
		}
		// A reached exposure is recorded when the page disappears or once the view has gone
		// hidden, and it stays open while the view is still visible; an unreached view that has
		// gone hidden is dropped from currentViews.
		if (exposureView.isExposureReached()) {
			// 达到曝光条件，记录该次曝光
			if (pageDisAppear) {
				// 如果是页面disappear，那么直接完成这次曝光事件
				recordExposure(exposureView);
				currentViews.remove(exposureView.tag);
				return;
			}
			if (exposureView.lastState == 1) {
				// visibile不结束这次曝光事件
				return;
			} else if (exposureView.lastState == 2){
				// 不visibile结束这次曝光事件
				recordExposure(exposureView);
				currentViews.remove(exposureView.tag);
			}
		} else { // 未达到曝光条件
			switch(exposureView.lastState) {
				case 2:
					// 如果本次曝光事件不visibile，那么停止记录，本次事件作废
					currentViews.remove(exposureView.tag);
					break;
			}
		}
	}

	private void markExposed(String block, String tag) {
		// Creates the block's set on first use.
		HashSet<String> viewSet = exposedViews.get(block);
		if (viewSet == null) {
			viewSet = new HashSet<String>();
			exposedViews.put(block, viewSet);
		}
		viewSet.add(tag);
	}

	/**
	 * Marking comes first so later startExposure calls skip this viewId. spm and scm are taken out
	 * of viewData, and the rest, but for the event name, is sent as extra args. The duration runs
	 * from the last beginTime to now.
	 */
	private void recordExposure(ExposureView exposureView) {
		ArrayList<ExposureEntity> entityList;
		String block = exposureView.block;
		String id = exposureView.tag;
		markExposed(block, id); //保持唯一
		String spmcnt = null;
		String scm = null;
		String eventName = null;
		Map<String, String> viewData = exposureView.viewData;
		if (viewData != null) {
			// Removing spm and scm edits the same map that the entity keeps as exargs, so these
			// values are carried only in the entity's own fields.
			spmcnt = viewData.remove("spm");
			scm = viewData.remove("scm");
			eventName = viewData.get("EXPOSURE_EVENTNAME");
		}
		// 获取队列
		entityList = exposureEntities.get(block);
		if (entityList == null) {
			entityList = new ArrayList<ExposureEntity>();
			exposureEntities.put(block, entityList);
		}
		viewData.remove("view_id");
		ExposureEntity entity = new ExposureEntity(spmcnt, scm, viewData, System.currentTimeMillis() - exposureView.beginTime, exposureView.area, id, exposureView.pageName, ViewContextUtils.getActivityName(exposureView.view), exposureView.view);
		entityList.add(entity);
		// 检查block中控件事件的数据量大小，如果超过一定程度，获取后直接发送
		if (block.startsWith("ind_")) {
			commitBlock(block, eventName);
		} else {
			Integer blockLength = blockLengths.get(block);
			if (blockLength == null) {
				blockLength = 0;
			}
			blockLength += entity.length();
			blockLengths.put(block, blockLength);
			if (blockLength > BasicConstants.EXPOSURE_MAX_LENGTH) {
				commitBlock(block, eventName);
			}
		}
	}

	private Map<String, Object> copyMap(Map<String, String> args){
		// The copy lets commitBlock remove keys without altering the entity's exargs.
		Map<String, Object> copy = new HashMap<String, Object>();
		for(String key : args.keySet()){
			copy.put(key, args.get(key));
		}
		return copy;
	}

	private Map<String, Object> buildExposureParams(ExposureEntity entity){
		if (entity == null){
			return null;
		}
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Duration, area, viewId and spm of one entity go into a map kept apart from the extra
		// args.
		paramMap.put("vt_duration", entity.duration);
		paramMap.put("vt_area", entity.area);
		paramMap.put("vt_view_id", entity.viewId);
		paramMap.put("vt_spm_cnt", entity.spm);
		return paramMap;
	}

	/*
	 * 将当前block已记录的控件曝光事件进行拼装并发送
	 */
	private void commitBlock(String block, String eventName) {
		// Only the first entity in the removed list supplies the values that are sent.
		ArrayList<ExposureEntity> entityList = exposureEntities.remove(block);
		Map<String, Object> exparams = copyMap(entityList.get(0).exargs);
		// A block committed on page disappear or refresh gets its event name from its entity.
		Object entityEventName = exparams.remove("EXPOSURE_EVENTNAME");
		if (TextUtils.isEmpty(eventName)) {
			eventName = (String) entityEventName;
		}
		String page = entityList.get(0).pageName;
		// ind | block | viewId
		if (block.startsWith("ind_")) {
			// For ind_|b|viewId this yields b, the text between the first and last bars.
			block = block.substring(block.indexOf("|") + 1, block.lastIndexOf("|"));
		} else {
			// Resetting the length lets the block build up to the limit again.
			blockLengths.put(block, 0);
		}
		if(page == null || page.equals("")){
			// Falls back to the activity name when no page name was recorded.
			page = entityList.get(0).activityName;
		}
		UMRTLog.i("MobclickRT", "--->>> commitToUT : block is " + block);
		Map<String, Object> exposureParams = buildExposureParams(entityList.get(0));
		exposureParams.put("is_vt", "1");
		exposureParams.put("vt_type", "exposure");
		if (exparams.containsKey("tagId")){
			exparams.remove("tagId");
		}
		if (exparams.size() == 0){
			// An empty extra-args map is replaced with the $$_ignore marker.
			exparams.put("$$_ignore", "1");
		}
		EventFacade.commit(VTTracker.mContext, entityList.get(0).view, page, BasicConstants.LOG_EXPOSURE_CODE, eventName,
				null, null, exparams, exposureParams, null);

	}

	/**
	 * One recorded exposure: spm and scm, duration in milliseconds from beginTime to record time,
	 * visible ratio, and the remaining view params as exargs.
	 */
	static class ExposureEntity {
		public String spm;
		public String scm;
		public double area;
		public long duration = 0;
		public String viewId;
		public String pageName;
		public String activityName;
		public Map<String, String> exargs;
		public View view;
		public ExposureEntity(String spm, String scm, Map exargs, long duration, double area,
											 String viewId, String pageName, String activityName, View view) {
			this.spm = spm;
			this.scm = scm;
			this.exargs = exargs;
			this.duration = duration;
			this.area = area;
			this.viewId = viewId;
			this.pageName = pageName;
			this.activityName = activityName;
			this.view = view;
		}
		public JSONObject toJSONObject() {
			// putOpt skips null fields; on failure the error is logged and the partly filled
			// object is returned.
			JSONObject json = null;
			try {
				json = new JSONObject();
				json.putOpt("spm", spm);
				json.putOpt("scm", scm);
				json.putOpt("duration", duration);
				json.putOpt("area", area);
				json.putOpt("viewId", viewId);
				json.putOpt("pageName", pageName);
				json.putOpt("activityName", activityName);
			} catch(Exception e) {
				LogUtil.e(
						"ExposureEntity", "toString", "Result", e.getMessage());
			}
			return json;
		}
		// Map<String, String> 转 JSONObject
		private JSONObject mapToJson(Map<String, String> kv) throws Exception {
			JSONObject json = new JSONObject();
			for (String key : kv.keySet()) {
				json.put(key, kv.get(key));
			}
			return json;
		}

		public int length() {
			// Approximate size: spm, scm, each key and each value string, plus 5 per entry; for
			// example spm "a.b" with one entry k=vv gives 3 + 1 + 2 + 5 = 11.
			int length = 0;
			if (spm != null) {
				length += spm.length();
			}
			if (scm != null) {
				length += scm.length();
			}
			if (exargs != null) {
				for (String key : exargs.keySet()) {
					Object obj;
					if (key != null) {
						length += key.length();
					}
					obj = exargs.get(key);
					if (obj != null) {
						length += obj.toString().length();
					}
					length += 5; // 再加上5个字节
				}
			}
			return length;
		}
	}
}
