/*
 * Mutable record of one exposed view and its timing, read and written directly through its public
 * fields.
 */
package com.umeng.vt.vismode.exposure;

import android.view.View;

import com.umeng.vt.constants.BasicConstants;

import java.util.Map;

/**
 * One view being timed for exposure. lastState: 0 初始, 1 可见, 2 不可见
 */
public class ExposureView {
	public View view;
	public String tag;
	public String block;
	public String pageName;
	public Map<String, String> viewData;
	public double area;
	public long beginTime;
	public long endTime;
	public long lastCalTime;
	public int lastState = 0;

	public ExposureView(View view) {
		this.view = view;
	}

	public boolean isExposureReached() {
		// Both bounds are inclusive: with TIME_THRESHOLD 500, a span of 500 counts and 499 does
		// not.
		long time = endTime - beginTime;
		return time >= BasicConstants.TIME_THRESHOLD && time <= BasicConstants.MAX_TIME_THRESHOLD;
	}
}
