/*
 * Binds each StationInfo to a row with two TextViews: the station name, and getLine placed after
 * the fixed label 经过线路:. A view is inflated only when convertView is null. Otherwise the
 * ViewHolder stored in the recycled view's tag is reused, which skips the findViewById lookups.
 */
package com.belmedor.areabusassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.StationInfo;

import java.util.List;

/**
 * Lists nearby stations; each row shows the lines through its own station.
 */
public class NearStationAdapter extends BaseAdapter {
	private List<StationInfo> list;
	private Context context;
	private LayoutInflater inflater;

	public NearStationAdapter(Context context, List<StationInfo> list) {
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
		TextView tv_station;
		TextView tv_stationinfo;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_near_station, null);
			holder = new ViewHolder();
			holder.tv_station = (TextView) convertView.findViewById(R.id.tv_station);
			holder.tv_stationinfo = (TextView) convertView.findViewById(R.id.tv_stationinfo);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both texts are set on every bind, so a recycled row never keeps another station's
		// values.
		holder.tv_station.setText(list.get(position).getStationName());
		// getLine is concatenated as it is; a null value shows as the text null after the label.
		holder.tv_stationinfo.setText("经过线路:"+list.get(position).getLine());
		
		return convertView;
	}
}
