/*
 * Builds a preview list of alarm records from the station list passed in the Intent. The
 * "alarmflag" extra selects the record type: 0 for get-on alarms, 1 for get-off alarms and 2 for
 * bus-wait watches. Each station becomes one record with defaults filled in, and the records go to
 * the list adapter for that type. When the flag is missing it defaults to 0, and any other value
 * leaves the title unset and the list empty.
 */
package com.belmedor.areabusassistant.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.areabusassistant.adapter.AlarmGetoffInsertAdapter;
import com.belmedor.areabusassistant.adapter.AlarmGetonInsertAdapter;
import com.belmedor.areabusassistant.adapter.BusWaitAddAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.AlarmGetoffInfo;
import com.belmedor.areabusassistant.info.AlarmGetonInfo;
import com.belmedor.areabusassistant.info.BusWaitInfo;
import com.belmedor.areabusassistant.info.LineStationInfo;

import java.util.ArrayList;

/**
 * 批量添加上车提醒、下车提醒或候车关注
 *
 */
public class AlarmInsertActivity extends BaseActivity implements OnClickListener {

	private Button btnBack;
	private TextView tv_title;
	private ListView listview_result;

	private int alarmflag;
	/**
	 * Must be supplied as the "stations" extra, because every case loops over it directly. An
	 * empty list yields an empty adapter, and the last-station lookups are never reached.
	 */
	ArrayList<LineStationInfo> lineStationInfos;
	ArrayList<AlarmGetonInfo> alarmGetonInfos = new ArrayList<AlarmGetonInfo>();

	ArrayList<AlarmGetoffInfo> alarmGetoffInfos = new ArrayList<AlarmGetoffInfo>();

	ArrayList<BusWaitInfo> buswaitinfos = new ArrayList<BusWaitInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_insert);
		getViews();
		initEvent();
	}

	private void initEvent() {
		btnBack.setOnClickListener(this);

		alarmflag = getIntent().getIntExtra("alarmflag", 0);

		lineStationInfos = (ArrayList<LineStationInfo>) getIntent()
				.getSerializableExtra("stations");

		switch (alarmflag) {
		case 0:
			// 上车提醒
			tv_title.setText("添加上车提醒");

			String linename = getIntent().getStringExtra("linename");
			int isupdown = getIntent().getIntExtra("isupdown", 0);
			// Each record gets a 1-based position from indexOf and uses the last station as its
			// direction. For stations A, B and C, B gets stationNum 2 and orientation C. indexOf
			// returns the first equal entry, so two stations that compare equal would share a
			// number.
			for (LineStationInfo lineStationInfo : lineStationInfos) {
				AlarmGetonInfo alarmInfo = new AlarmGetonInfo();
				alarmInfo.setStationName(lineStationInfo.getStationName());
				alarmInfo.setLineName(linename);
				alarmInfo.setStationCount(1);
				alarmInfo.setIsUpDown(isupdown);
				alarmInfo.setStationNum(lineStationInfos
						.indexOf(lineStationInfo) + 1);
				alarmInfo.setOrientationInfo(lineStationInfos.get(
						lineStationInfos.size() - 1).getStationName());
				// The default window covers the whole day, and the alarm starts switched on.
				alarmInfo.setStartTime("00:00");
				alarmInfo.setEndTime("23:59");
				alarmInfo.setAlarmSwitch(true);
				alarmGetonInfos.add(alarmInfo);
			}
			listview_result.setAdapter(new AlarmGetonInsertAdapter(
					alarmGetonInfos, this));
			break;
		case 1:
			// 下车提醒
			tv_title.setText("添加下车提醒");
			for (LineStationInfo lineStationInfo : lineStationInfos) {
				AlarmGetoffInfo alarmInfo = new AlarmGetoffInfo();
				alarmInfo.setStationId(lineStationInfo.getStationId());
				alarmInfo.setStationName(lineStationInfo.getStationName());
				alarmInfo.setLat(lineStationInfo.getLat());
				alarmInfo.setLng(lineStationInfo.getLng());
				// Distance and switch are stored as strings here, unlike the int and boolean
				// fields of the get-on record. The default alert distance is "500".
				alarmInfo.setDistance("500");
				alarmInfo.setAlarmSwitch("true");
				alarmGetoffInfos.add(alarmInfo);
			}
			listview_result.setAdapter(new AlarmGetoffInsertAdapter(
					alarmGetoffInfos, this));
			break;
		case 2:
			tv_title.setText("添加候车关注");
			// 候车关注
			String linename2 = getIntent().getStringExtra("linename");
			String lineNo = getIntent().getStringExtra("line_no");
			int isupdown2 = getIntent().getIntExtra("isupdown", 0);
			for (LineStationInfo lineStationInfo : lineStationInfos) {
				BusWaitInfo busWaitInfo = new BusWaitInfo();
				busWaitInfo.setStationName(lineStationInfo.getStationName());
				// The station id becomes the watch's station number, while stationNum is the
				// 1-based position in the list, worked out the same way as in case 0.
				busWaitInfo.setStationNo(lineStationInfo.getStationId());
				busWaitInfo.setEndStationName(lineStationInfos.get(
						lineStationInfos.size() - 1).getStationName());
				busWaitInfo.setLineNo(lineNo);
				busWaitInfo.setLinename(linename2);
				busWaitInfo.setIsUpDown(isupdown2);
				busWaitInfo.setStationNum(lineStationInfos
						.indexOf(lineStationInfo) + 1);
				buswaitinfos.add(busWaitInfo);
			}
			listview_result.setAdapter(new BusWaitAddAdapter(this, buswaitinfos));
			break;
		default:
			break;
		}
	}

	private void getViews() {
		listview_result = (ListView) findViewById(R.id.listView_result);
		btnBack = (Button) findViewById(R.id.btn_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}

	}

}
