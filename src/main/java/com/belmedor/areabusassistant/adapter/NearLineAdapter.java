/*
 * Lists nearby bus lines from NearLineInfo. Each row shows the line name, its direction in
 * parentheses, and a single info line joining the nearest station and the operating time. Rows are
 * recycled, and the three TextViews are looked up only when a new view is inflated.
 */
package com.belmedor.areabusassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.NearLineInfo;

import java.util.List;

public class NearLineAdapter extends BaseAdapter {
	private List<NearLineInfo> list;
	private Context context;
	LayoutInflater inflater;

	public NearLineAdapter(Context context, List<NearLineInfo> list) {
		this.list = list;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView tv_line;
		TextView tv_lineinfo;
		public TextView tv_orientation;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_near_line,
					null);
			holder = new ViewHolder();
			holder.tv_line = (TextView) convertView.findViewById(R.id.tv_line);
			holder.tv_lineinfo = (TextView) convertView
					.findViewById(R.id.tv_lineinfo);
			holder.tv_orientation=(TextView) convertView.findViewById(R.id.tv_orientation);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_line.setText(list.get(position).getLineName());
		
		// toStation is trimmed and wrapped as (开往:…). A null toStation throws here, because trim
		// is called on it directly.
		holder.tv_orientation.setText("(开往:"+list.get(position).getToStation().trim()+")");
		// Newlines are removed before trimming, so "A站\n" shows as "A站". The station and the time
		// are joined by a | after their labels.
		holder.tv_lineinfo.setText("最近站点:"+list.get(position).getStationName().replace("\n", "").trim()+
		                           "|运营时间:"+list.get(position).getTimeInfo().replace("\n", "").trim());
		return convertView;
	}
}
