/*
 * Shows search history from SearchInfo rows, newest first, followed by one extra row that clears
 * everything. The constructor and update both read all rows, reverse them, and trim the list to
 * ten, deleting the trimmed rows from the database as well. Type 0 rows are line searches: they
 * show the stored name and open BusWaitActivity. Type 1 rows store a Gson-encoded PoiInfo: they
 * show its name and open either the station map or the POI map. Each row's delete icon removes
 * that row from both the database and the in-memory list.
 */
package com.belmedor.areabusassistant.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belmedor.areabusassistant.activity.AroundStationMapActivity;
import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.activity.PoiMapSearchActivity;
import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.PoiInfo;
import com.belmedor.areabusassistant.info.SearchInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.Collections;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class HistorySearchInfoAdapter extends BaseAdapter {
	private List<SearchInfo> list;
	private Context context;
	private FinalDb finalDb;
	LayoutInflater inflater;

	public HistorySearchInfoAdapter(Context context) {
		this.context = context;
		finalDb = AppDBUtil.getAppDBUtil(context).getFinalDb();
		list = finalDb.findAll(SearchInfo.class);
		// After the reversal, the rows at the end of the list are the first rows findAll returned,
		// so those are the ones the loop below deletes.
		Collections.reverse(list);
		// Rows past the tenth are trimmed, oldest first.
		while (list.size() > 10) {
			finalDb.delete(list.get(list.size() - 1));
			list.remove(list.size() - 1);
		}
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		if (list.size() > 0) {
			return list.size() + 1;
		} else {
			return 0;
		}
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
		TextView tvTitle;
		TextView tvMessage;
		ImageView imagDelete;
		ImageView icon;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (position == list.size()) {
			convertView = inflater.inflate(R.layout.clear_view, null);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (SearchInfo searchInfo : list) {
						finalDb.delete(searchInfo);
					}
					update();
				}
			});
		} else {
			ViewHolder holder = null;
			// The clear row is inflated without a tag. A recycled clear row therefore has a null
			// tag and must be re-inflated here rather than cast to a ViewHolder.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.adapter_historyinfo,
						null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.tvMessage = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.imagDelete = (ImageView) convertView
						.findViewById(R.id.imageView_delete);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.image_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// For any type other than 0 or 1, the title and icon keep whatever the recycled view
			// last showed.
			switch (list.get(position).getType()) {
			case 0:
				holder.tvTitle.setText(list.get(position).getName());
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_hisline));
				break;
			case 1:
				holder.tvTitle.setText(new Gson().fromJson(list.get(position).getName(),PoiInfo.class).name);
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_hisstation));
				break;
			default:
				break;
			}
			holder.tvMessage.setVisibility(View.GONE);
			// The delete uses the position captured at bind time. notifyDataSetChanged rebinds the
			// rows, so the rows after the deleted one get listeners with their shifted positions.
			holder.imagDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finalDb.delete(list.get(position));
					list.remove(position);
					notifyDataSetChanged();
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SearchInfo searchInfo = list.get(position);
					Intent intent = new Intent();
					switch (searchInfo.getType()) {
					case 0:
						MobclickAgent.onEvent(context,
								"search", searchInfo.getName());
						intent.putExtra("name", searchInfo.getName());
						// Every line search reopened from history passes isUpDown 0 and stationNum
						// -1.
						intent.putExtra("isUpDown", 0);
						intent.putExtra("stationNum", -1);
						intent.setClass(context,
								BusWaitActivity.class);
						break;
					case 1:
						PoiInfo poinfo = new Gson().fromJson(searchInfo.getName(), PoiInfo.class);
						MobclickAgent.onEvent(context, "search", poinfo.name);
						// Both the ASCII and the full-width parenthesis forms of the station
						// suffix are checked. A name saved with either form opens
						// AroundStationMapActivity with STATIONQUERY.
						if (poinfo.name.endsWith("(公交站点)")
								|| poinfo.name.endsWith("（公交站点）")) {
							intent.putExtra("poinfo", poinfo);
							intent.putExtra("tag", AroundStationMapActivity.STATIONQUERY);
							intent.setClass(context, AroundStationMapActivity.class);
						} else {
							Bundle bundle = new Bundle();
							bundle.putSerializable("poiinfo", poinfo);
							bundle.putInt("type", 2);
							intent.putExtras(bundle);
							intent.setClass(context, PoiMapSearchActivity.class);
						}
						break;
					}
					context.startActivity(intent);
				}
			});
		}
		return convertView;
	}

	/**
	 * update repeats the constructor's read, reverse and trim-to-ten, then refreshes the view.
	 * After the clear row deletes every row, it leaves an empty list and a count of zero.
	 */
	public void update() {
		list = finalDb.findAll(SearchInfo.class);
		Collections.reverse(list);
		while (list.size() > 10) {
			finalDb.delete(list.get(list.size() - 1));
			list.remove(list.size() - 1);
		}
		notifyDataSetChanged();
	}
}
