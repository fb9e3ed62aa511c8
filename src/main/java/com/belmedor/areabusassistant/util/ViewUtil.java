/*
 * Builds small TextViews that pair a drawable resource with a caption, one stacked vertically and
 * one side by side.
 */
package com.belmedor.areabusassistant.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * 车辆图标视图
 */
public class ViewUtil {

	/**
	 * 图标在上，文字（满载度等）在下
	 */
	public static View getView(String text, Context context, int resId) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		// The size is in sp, the unit setTextSize(float) uses.
		view.setTextSize(10);
		view.setText(text);
		// Zeros leave the other sides without a drawable.
		view.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
		return view;
	}

	/**
	 * 图标在左，文字（距离站数）在右
	 */
	public static View getView2(String text, Context context, int resId) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setText(text);
		view.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
		return view;
	}
}
