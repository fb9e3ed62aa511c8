/*
 * Binds search results into the search-history row layout and picks title, subtitle and icon by
 * SearchInfo type. A line result shows its name and hides the subtitle. A place result is parsed
 * from the JSON in its name with Gson and shows its name and address. For any other type only the
 * delete icon is reset, so the row keeps whatever its recycled view last showed.
 */
package com.belmedor.areabusassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.PoiInfo;
import com.belmedor.areabusassistant.info.SearchInfo;

import java.util.List;

/**
 * Search results: lines (type 0, the name) and places (type 1, a PoiInfo as JSON in the name),
 * shown like the search history; the list's item click opens them.
 */
public class SearchResultAdapter extends BaseAdapter {
	private List<SearchInfo> list;
	private Context context;
	private LayoutInflater inflater;

	public SearchResultAdapter(List<SearchInfo> list, Context context) {
		// The list is kept as given, not copied, so changes the caller makes to it show after
		// notifyDataSetChanged.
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
	public SearchInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView tvTitle;
		TextView tvMessage;
		ImageView imagDelete;
		ImageView icon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_historyinfo, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.textView1);
			holder.tvMessage = (TextView) convertView.findViewById(R.id.textView2);
			holder.imagDelete = (ImageView) convertView.findViewById(R.id.imageView_delete);
			holder.icon = (ImageView) convertView.findViewById(R.id.image_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Results are not stored yet, so there is nothing to delete.
		holder.imagDelete.setVisibility(View.GONE);
		SearchInfo searchInfo = list.get(position);
		switch (searchInfo.getType()) {
		case 0:
			holder.tvTitle.setText(searchInfo.getName());
			// Visibility is set in both branches because a recycled row may last have been a place
			// row with its subtitle shown.
			holder.tvMessage.setVisibility(View.GONE);
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_hisline));
			break;
		case 1:
			// The JSON is parsed again on every bind of the row.
			PoiInfo poiInfo = new Gson().fromJson(searchInfo.getName(), PoiInfo.class);
			holder.tvTitle.setText(poiInfo.name);
			holder.tvMessage.setText(poiInfo.address);
			holder.tvMessage.setVisibility(View.VISIBLE);
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_hisstation));
			break;
		// Other types leave the title, subtitle and icon as they were on the recycled view.
		default:
			break;
		}
		return convertView;
	}
}
