/*
 * Shows saved transfer searches from Historytransfer rows as start＞end titles, followed by one
 * extra row that deletes all of them. update reads every row, removes rows from the front until
 * ten remain, and then reverses the list. The start and end stations are stored as JSON, and each
 * bind decodes them into TrafficInfo to get the names for the title.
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
import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.Historytransfer;
import com.belmedor.areabusassistant.info.TrafficInfo;

import java.util.Collections;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class HistoryTransferAdapter extends BaseAdapter {
	private List<Historytransfer> list;
	private Context context;
	private FinalDb finalDb;
	private Gson gson;
	LayoutInflater inflater;

	public HistoryTransferAdapter(Context context) {
		this.context = context;
		gson = new Gson();
		finalDb = AppDBUtil.getAppDBUtil(context).getFinalDb();
		update();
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
		public ImageView icon;
		TextView tvTitle;
		TextView tvMessage;
		ImageView imagDelete;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// view starts as null and convertView is never read. Every bind therefore inflates a fresh
		// row and sets a new ViewHolder as its tag.
		View view = null;
		if (position == list.size()) {
			view = inflater.inflate(R.layout.clear_view, null);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (Historytransfer historytransfer : list) {
						finalDb.delete(historytransfer);
					}
					update();
				}
			});
		} else {
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.adapter_historyinfo,
						null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) view.findViewById(R.id.textView1);
				holder.tvMessage = (TextView) view.findViewById(R.id.textView2);
				holder.imagDelete = (ImageView) view
						.findViewById(R.id.imageView_delete);
				holder.icon = (ImageView) view.findViewById(R.id.image_icon);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.icon.setImageResource(R.drawable.icon_search);
			// Both station strings are decoded with the shared Gson instance on every bind. Only
			// getName of each result is used.
			holder.tvTitle.setText(gson.fromJson(list.get(position).getStartStation(), TrafficInfo.class).getName() + "＞" +
					gson.fromJson(list.get(position).getEndStation(), TrafficInfo.class).getName() );
			holder.tvMessage.setVisibility(View.GONE);
			holder.imagDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is removed from the database and from the list at the captured
					// position before the view refreshes.
					finalDb.delete(list.get(position));
					list.remove(position);
					notifyDataSetChanged();
				}
			});
		}
		return view;
	}

	/**
	 * Trimming deletes from the front of the read order. With 13 rows r1..r13, r1 to r3 are
	 * deleted and r4..r13 remain; after the reversal r13 is shown first.
	 */
	public void update() {
		list = finalDb.findAll(Historytransfer.class);
		while (list.size() > 10) {
			finalDb.delete(list.get(0));
			list.remove(0);
		}
		Collections.reverse(list);
		notifyDataSetChanged();
	}
}
