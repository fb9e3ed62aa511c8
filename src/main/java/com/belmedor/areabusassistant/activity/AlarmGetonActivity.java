/*
 * Lists the boarding alarms held by the manager from AlarmGeton, and the adapter reads the count
 * and each item from that manager on every call instead of keeping its own copy. Each row shows
 * the station, the line and its direction, a checkbox that resumes or stops that alarm, and a
 * delete button that removes it and refreshes the list. Because the manager is the only data
 * source, any change to its list must be followed by updateUI, or the rows will no longer match
 * it.
 */
package com.belmedor.areabusassistant.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.AlarmGetonInfo;
import com.belmedor.areabusassistant.service.AlarmGeton;
import com.belmedor.areabusassistant.service.AlarmGetonManager;

/**
 * 上车提醒页面
 */
public class AlarmGetonActivity extends BaseActivity implements View.OnClickListener {

	private AlarmGetonManager alarmManager;
	private AlarmAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		((TextView) findViewById(R.id.tv_title)).setText("上车提醒");
		((TextView) findViewById(R.id.tv_empty)).setText("暂无上车提醒");
		findViewById(R.id.btn_back).setOnClickListener(this);

		// The manager has to be set before the adapter is attached, because getCount and getView
		// read from it as soon as the list lays out.
		alarmManager = AlarmGeton.getAlarmManager(context);
		adapter = new AlarmAdapter();
		ListView listView = (ListView) findViewById(R.id.listView_result);
		listView.setEmptyView(findViewById(R.id.tv_empty));
		listView.setAdapter(adapter);
	}

	/**
	 * 提醒变化后刷新列表(提醒触发后由 AlarmGetonManager 调用)
	 */
	public void updateUI() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}

	class AlarmAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count comes straight from the manager. When it is 0, the ListView shows
			// tv_empty, which was set as its empty view above.
			return alarmManager.getAlarmGetonInfoListCount();
		}

		@Override
		public Object getItem(int position) {
			return alarmManager.getAlarmGetonInfo(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled. A reused view still holds the listeners of its previous alarm, so
			// both listeners are replaced below for the current item.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.adapter_alarm_geton, null);
			}
			final AlarmGetonInfo info = alarmManager.getAlarmGetonInfo(position);
			((TextView) convertView.findViewById(R.id.tv_station)).setText(info.getStationName());
			((TextView) convertView.findViewById(R.id.tv_line)).setText(info.getLineName() + "  开往"
					+ info.getOrientationInfo());
			CheckBox cbSwitch = (CheckBox) convertView.findViewById(R.id.cb_switch);
			// The old listener is cleared before setChecked. Otherwise, on a recycled row,
			// setChecked would fire the previous alarm's listener and resume or stop the wrong
			// alarm.
			cbSwitch.setOnCheckedChangeListener(null);
			// Boolean.TRUE.equals treats a null switch as off instead of failing on unboxing.
			cbSwitch.setChecked(Boolean.TRUE.equals(info.getAlarmSwitch()));
			cbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						alarmManager.resumeAlarm(info);
					} else {
						alarmManager.stopAlarm(info);
					}
				}
			});
			convertView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alarmManager.removeAlarm(info);
					// After a removal the positions shift, so the list must re-read the count and
					// items. Otherwise, taps on later rows would act on stale positions.
					updateUI();
				}
			});
			return convertView;
		}
	}
}
