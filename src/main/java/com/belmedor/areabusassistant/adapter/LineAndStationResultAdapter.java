/*
 * Shows a numbered list of result strings, one per row, with spaces removed from the text. getItem
 * returns null and getItemId returns zero for every position, so callers read the row data from
 * the public parentResult list.
 */
package com.belmedor.areabusassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmedor.areabusassistant.dengzhou.R;

import java.util.List;

public class LineAndStationResultAdapter extends BaseAdapter {

	public List<String> parentResult;
	public Context context;	
	LayoutInflater inflater;
	
	public LineAndStationResultAdapter(Context context,List<String> parentResult) {
		this.context = context;
		this.parentResult = parentResult;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return parentResult.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class Parent {
		private TextView tvResult;
		private TextView orderView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Parent holder = null;
		if (convertView == null) {
			holder = new Parent();
			convertView = inflater.inflate(R.layout.adapter_lineandstation_result, null);
			holder.tvResult = (TextView) convertView
					.findViewById(R.id.tv_result);
			holder.orderView = (TextView) convertView
					.findViewById(R.id.orderView);
			convertView.setTag(holder);
		} else {
			holder = (Parent) convertView.getTag();
		}
		// replaceAll with a single-space pattern removes every ASCII space, so "1 路 A" shows as
		// "1路A". Tabs, newlines and full-width spaces are kept.
		holder.tvResult.setText(parentResult.get(position).replaceAll(" ", ""));
		// The number is the position plus one, so position 0 shows 1.
		holder.orderView.setText((position+1)+"");

		return convertView;
	}
}
