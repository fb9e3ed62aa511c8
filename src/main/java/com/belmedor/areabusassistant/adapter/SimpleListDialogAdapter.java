/*
 * Turns a string array into a list of plain TextViews built in code, and reuses a row whenever the
 * list passes one back.
 */
package com.belmedor.areabusassistant.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a SimpleListDialog: one line of text each.
 */
public class SimpleListDialogAdapter extends BaseAdapter {

	private Context context;
	private String[] items;

	public SimpleListDialogAdapter(Context context, String... items) {
		this.context = context;
		// The varargs array is kept as passed; a call with no items gives an empty array and zero
		// rows.
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because this adapter only ever creates TextViews, so any recycled view it
		// gets back is one.
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = new TextView(context);
			// 14 dp is converted to pixels for the screen density; for example, at density 2.0 it
			// becomes 28 px on each side.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
					context.getResources().getDisplayMetrics());
			textView.setPadding(padding, padding, padding, padding);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			textView.setTextColor(Color.DKGRAY);
		}
		textView.setText(items[position]);
		return textView;
	}
}
