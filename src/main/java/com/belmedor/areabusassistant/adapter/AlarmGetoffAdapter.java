/*
 * Shows the stored get-off reminders as a list and writes each edit straight back to the database.
 * getView binds one AlarmGetoffInfo per row and gives that row listeners that hold the row's
 * object. Toggling the switch updates the stored record. Deleting removes the record from the
 * database and from the same list object that was passed in, so the caller's list shrinks too.
 * Either change then calls reloadService.
 */
package com.belmedor.areabusassistant.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.AlarmGetoffInfo;
import com.belmedor.areabusassistant.service.AlarmGetoff;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * Rows of stored get-off reminders: station, trigger distance, an on/off switch and a delete
 * button. Every change is stored and the AlarmGetoff service is started again so it reloads.
 */
public class AlarmGetoffAdapter extends BaseAdapter {
	private List<AlarmGetoffInfo> list;
	private Context context;
	private FinalDb finalDb;
	private LayoutInflater inflater;

	public AlarmGetoffAdapter(List<AlarmGetoffInfo> list, Context context) {
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		this.list = list != null ? list : new ArrayList<AlarmGetoffInfo>();
		this.context = context;
		// One FinalDb is taken when the adapter is built and shared by every row listener it
		// creates.
		finalDb = AppDBUtil.getAppDBUtil(context).getFinalDb();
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
		// Ids are positions, so after a delete the rows below it take new ids.
		return position;
	}

	class ViewHolder {
		TextView tvStation;
		TextView tvDistance;
		Switch swAlarm;
		Button btnDelete;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
		// a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_alarm_getoff, null);
			holder = new ViewHolder();
			holder.tvStation = (TextView) convertView.findViewById(R.id.tv_station);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
			holder.swAlarm = (Switch) convertView.findViewById(R.id.switch_alarm);
			holder.btnDelete = (Button) convertView.findViewById(R.id.btn_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The listeners below hold this object, not the position, so a tap acts on the reminder
		// the row showed when it was bound.
		final AlarmGetoffInfo alarmInfo = list.get(position);
		holder.tvStation.setText(alarmInfo.getStationName());
		holder.tvDistance.setText("提醒距离:" + alarmInfo.getDistance() + "米");
		// The listener is cleared first so setting the stored state of a recycled row stores
		// nothing.
		holder.swAlarm.setOnCheckedChangeListener(null);
		// The switch state is stored as text: only the exact string "true" shows as on, and null
		// or any other value shows as off.
		holder.swAlarm.setChecked("true".equals(alarmInfo.getAlarmSwitch()));
		holder.swAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				alarmInfo.setAlarmSwitch(isChecked ? "true" : "false");
				finalDb.update(alarmInfo);
				reloadService();
			}
		});
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finalDb.delete(alarmInfo);
				// AlarmGetoffInfo does not override equals, so this removes the very instance the
				// row was bound to; notifyDataSetChanged then rebinds the remaining rows.
				list.remove(alarmInfo);
				notifyDataSetChanged();
				reloadService();
			}
		});
		return convertView;
	}

	/**
	 * The service reads the switched-on reminders each time it is started.
	 */
	private void reloadService() {
		context.startService(new Intent(context, AlarmGetoff.class));
	}
}
