/*
 * Screen that lists every stored get-off alarm from the local database and refreshes it once a
 * second while any alarm exists. The handler forms a self-rescheduling loop: onResume posts
 * message 0, and each pass of updateUI posts the next one a second later. onPause removes pending
 * messages to stop the loop while the screen is hidden.
 */
package com.belmedor.areabusassistant.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.belmedor.areabusassistant.adapter.AlarmGetoffAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.AlarmGetoffInfo;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 下车提醒页面
 * 
 * 
 */
public class AlarmGetoffActivity extends BaseActivity implements OnClickListener{

	private Button btnBack;
	private ListView lvAlarm;
	private List<AlarmGetoffInfo> stationInfolist;
	private AlarmGetoffAdapter alarmAdapter;
	/**
	 * Any message, whatever its code, triggers a full reload of the list.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			updateUI();
		};
	};

	private View empty;
	private FinalDb fd;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		fd = AppDBUtil.getAppDBUtil(this).getFinalDb();
		setContentView(R.layout.activity_alarm_getoff);
		getViews();
		init();
	}

	@Override
	public void onResume() {

		handler.sendEmptyMessage(0);
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		// Removing the pending message 0 ends the refresh loop; onResume restarts it.
		handler.removeMessages(0);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler = null;
	}

	private void init() {
		btnBack.setOnClickListener(this);
	}

	/**
	 * 更新UI，有提醒时每秒刷新一次
	 */
	public void updateUI() {
		// Re-reads every row and builds a new adapter on each pass instead of updating the old
		// one.
		stationInfolist = fd.findAll(AlarmGetoffInfo.class);
		alarmAdapter = new AlarmGetoffAdapter(stationInfolist, this);
		lvAlarm.setAdapter(alarmAdapter);
		// With an empty table no next message is posted, so the loop stops until the next
		// onResume. With one or more alarms it repeats every 1000 ms.
		if (stationInfolist.size()>0){
			empty.setVisibility(View.GONE);
			handler.sendEmptyMessageDelayed(0, 1000);
		}else{
			empty.setVisibility(View.VISIBLE);
		}
	}

	private void getViews() {
		lvAlarm = (ListView) findViewById(R.id.lv_alarm);
		btnBack = (Button) findViewById(R.id.btn_back);
		empty = findViewById(R.id.image_empty);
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
