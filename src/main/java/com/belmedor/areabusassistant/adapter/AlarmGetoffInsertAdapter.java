/*
 * Lists candidate stations for a new get-off reminder and stores the one tapped, unless it is
 * stored already. Each row's click listener fetches the item by position and checks the database
 * through isSavedGetOff. If the station is new, the listener saves it, starts AlarmGetoff, shows a
 * toast and finishes the hosting activity shortly after. Items are saved as they are, so whatever
 * distance and switch values they carry are what gets stored.
 */
package com.belmedor.areabusassistant.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.AlarmGetoffInfo;
import com.belmedor.areabusassistant.service.AlarmGetoff;

import java.util.ArrayList;

import net.tsz.afinal.FinalDb;

/**
 * List adapter of stations to pick from; tapping a row saves a get-off reminder for that station,
 * starts the AlarmGetoff service so it watches it, and closes the hosting activity.
 */
public class AlarmGetoffInsertAdapter extends BaseAdapter {
	private ArrayList<AlarmGetoffInfo> list;
	private Activity context;
	private LayoutInflater inflater;

	public AlarmGetoffInsertAdapter(ArrayList<AlarmGetoffInfo> alarmInfos, Activity context) {
		this.context = context;
		// A null list becomes an empty one, so getCount returns 0.
		this.list = alarmInfos != null ? alarmInfos : new ArrayList<AlarmGetoffInfo>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_alarm_insert, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.textView1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvTitle.setText(list.get(position).getStationName());
		// A new listener is set on every bind, replacing the one from the row's previous position,
		// so a tap always acts on the current position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlarmGetoffInfo alarmInfo = list.get(position);
				// The database is fetched on each tap rather than kept in a field.
				FinalDb finalDb = AppDBUtil.getAppDBUtil(context).getFinalDb();
				if (isSavedGetOff(finalDb, alarmInfo)) {
					Toast.makeText(context, "此站点已添加", Toast.LENGTH_LONG).show();
				} else {
					finalDb.save(alarmInfo);
					context.startService(new Intent(context, AlarmGetoff.class));
					Toast.makeText(context, "添加下车提醒成功,可在下车提醒中查看", Toast.LENGTH_LONG).show();
					// The Handler is made on the click's thread, and the activity is finished 100
					// ms after the save, the service start and the toast have been issued.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							context.finish();
						}
					}, 100);
				}
			}
		});
		return convertView;
	}

	/**
	 * A station counts as saved when a stored reminder has the same station id and name.
	 */
	private boolean isSavedGetOff(FinalDb finalDb, AlarmGetoffInfo alarmInfo) {
		// Every stored reminder is read on each call. String.valueOf turns a null id or name into
		// "null", so two reminders that both have a null station id still compare as equal instead
		// of throwing.
		for (AlarmGetoffInfo saved : finalDb.findAll(AlarmGetoffInfo.class)) {
			if (String.valueOf(saved.getStationId()).equals(String.valueOf(alarmInfo.getStationId()))
					&& String.valueOf(saved.getStationName()).equals(String.valueOf(alarmInfo.getStationName()))) {
				return true;
			}
		}
		return false;
	}

	class ViewHolder {
		TextView tvTitle;
	}
}
