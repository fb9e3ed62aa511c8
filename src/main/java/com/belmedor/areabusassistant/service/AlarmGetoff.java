/*
 * Runs alight alarms as a started service. onStart loads the switched-on AlarmGetoffInfo rows and
 * starts a 5-second polling loop on the handler. Each poll compares the current position from
 * LocationUtil with every alarm's station, and an alarm within range raises a notification, is
 * switched off in the database and is dropped from the in-memory list. The static isStart flag,
 * set in onStart and cleared in onDestroy, lets stop() skip stopService when the service is not
 * running.
 */
package com.belmedor.areabusassistant.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.torrerio.android.maps.Point2D;
import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.info.AlarmGetoffInfo;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.NotificationUtil;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;

import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

public class AlarmGetoff extends Service {
	private Handler handler;
	private FinalDb finalDb;
	private List<AlarmGetoffInfo> list;
	private static boolean isStart = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		finalDb = AppDBUtil.getAppDBUtil(this).getFinalDb();
		initHander();
	}

	private void initHander() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				for (int i = 0; i < list.size(); i++) {

					AlarmGetoffInfo alarmInfo = list.get(i);
					// While no position fix exists, every alarm is left untouched and the poll
					// just reschedules.
					if (null != LocationUtil.geoPointGCJ02) {
						// The stored fix is GCJ-02 and is converted back to WGS-84 before it is
						// measured against the alarm's lng/lat.
						Map<String, Double> map = WGSTOGCJ02.gcj2wgs(
								LocationUtil.geoPointGCJ02.x,
								LocationUtil.geoPointGCJ02.y);
						Point2D geoPointWGS84 = new Point2D(map.get("lon"),
								map.get("lat"));
						double distance = LocationUtil.getDistance(
								alarmInfo.getLng(), alarmInfo.getLat(),
								geoPointWGS84.x, geoPointWGS84.y);
						// A null stored distance falls back to a threshold of 1000, in the units
						// getDistance returns. A stored "300" triggers only once the fix is closer
						// than 300.
						if (distance < Double
								.parseDouble(alarmInfo.getDistance() == null ? "1000"
										: alarmInfo.getDistance())) {
							NotificationUtil.addNotificaction(AlarmGetoff.this,
									"下车提醒", alarmInfo.getStationName() + "到了");
							alarmInfo.setAlarmSwitch("false");
							finalDb.update(alarmInfo);
							// The post-decrement keeps i on the element that slid into the removed
							// slot, so the next alarm is not skipped.
							list.remove(i--);
						}
					}
				}
				// Clearing first keeps exactly one pending poll. The loop keeps rescheduling even
				// after the list is empty, until onDestroy removes the message.
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 5000);
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeMessages(0);
		isStart = false;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		isStart = true;
		// The switch is stored as the text 'true', matching setAlarmSwitch("false") above. Each
		// start reloads the list and replaces the in-memory state.
		list = finalDb.findAllByWhere(AlarmGetoffInfo.class,
				"alarmSwitch = 'true'");
		if (handler == null) {
			initHander();
		}
		if (list.size() > 0) {
			handler.sendEmptyMessageDelayed(0, 5000);
		} else {
			handler.removeMessages(0);
		}
	}

	/**
	 * 根据距离计算时间
	 * 
	 * @param distance
	 *            距离(米)
	 * @return 时间(秒)
	 */
	private int getTime(double distance) {
		// Bands by distance: 35000 gives 3000 seconds, 7000 gives 300, and anything under 2000
		// gives -1.
		if (distance >= 30 * 1000) {
			return 50 * 60;
		} else if (distance >= 20 * 1000 && distance < 30 * 1000) {
			return 30 * 60;
		} else if (distance >= 10 * 1000 && distance < 20 * 1000) {
			return 10 * 60;
		} else if (distance >= 5 * 1000 && distance < 10 * 1000) {
			return 5 * 60;
		} else if (distance >= 2 * 1000 && distance < 5 * 1000) {
			return 2 * 60;
		} else {
			return -1;
		}

	}

	public static void stop(Context mContext) {
		if (isStart) {
			mContext.stopService(new Intent(mContext, AlarmGetoff.class));
		}
	}

}
