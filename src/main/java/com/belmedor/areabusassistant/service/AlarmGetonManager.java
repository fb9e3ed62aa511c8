/*
 * Keeps boarding alarms in a list mirrored in the database, each alarm an AlarmGetonInfo row with
 * its own Myhandler. A handler message 0 starts one poll. Inside the alarm's start–end time
 * window, the handler posts the line and station details to the server. A reply of "1" raises a
 * notification, switches the alarm off and refreshes AlarmGetonActivity if it is open. Any other
 * reply, a network failure, or a time outside the window schedules the next poll 15 seconds later.
 * Adding, resuming, stopping and removing an alarm change the list, the database row and the
 * pending poll together.
 */
package com.belmedor.areabusassistant.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.belmedor.areabusassistant.activity.AlarmGetonActivity;
import com.belmedor.areabusassistant.base.ActivityStackControlUtil;
import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.info.AlarmGetonInfo;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.NotificationUtil;
import com.belmedor.areabusassistant.util.ServerURL;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxParams;

@SuppressLint("HandlerLeak")
public class AlarmGetonManager {

	private List<AlarmGetonInfo> alarmGetonInfoList = new ArrayList<AlarmGetonInfo>();
	private FinalDb finalDb;
	/**
	 * Delay between polls in milliseconds (15 s).
	 */
	private int intervalTime = 15*1000;
	private Context mContext;

	public AlarmGetonManager(Context appContext) {
		mContext = appContext;
		finalDb = AppDBUtil.getAppDBUtil(appContext).getFinalDb();
		// Handlers are not loaded from the database, so each restored alarm gets a fresh one here.
		// Nothing polls until openAlarms or resumeAlarm sends a message.
		alarmGetonInfoList = finalDb.findAll(AlarmGetonInfo.class);
		if (alarmGetonInfoList == null) {
			alarmGetonInfoList = new ArrayList<AlarmGetonInfo>();
		}
		for (AlarmGetonInfo alarmGetonInfo : alarmGetonInfoList) {
			alarmGetonInfo.setHandler(new Myhandler(alarmGetonInfo));
		}
	}

	public int getAlarmGetonInfoListCount() {
		return alarmGetonInfoList.size();
	}

	public List<AlarmGetonInfo> getAlarmGetonInfos() {
		// Returns the live list, so changes made by a caller affect which alarms the manager polls
		// and removes.
		return alarmGetonInfoList;
	}

	public AlarmGetonInfo getAlarmGetonInfo(int index) {
		return alarmGetonInfoList.get(index);
	}

	/**
	 * 添加上车提醒
	 * 
	 * @param alarmGetonInfo
	 */

	public void addNewAlarm(AlarmGetonInfo alarmGetonInfo) {
		Myhandler handler = new Myhandler(alarmGetonInfo);
		alarmGetonInfo.setHandler(handler);
		alarmGetonInfoList.add(alarmGetonInfo);
		finalDb.save(alarmGetonInfo);
		// The first poll is queued at once, without waiting for intervalTime.
		handler.sendEmptyMessage(0);
	}

	/**
	 * 启动上车提醒
	 * 
	 * @param index
	 */

	public void resumeAlarm(int index) {
		resumeAlarm(alarmGetonInfoList.get(index));
	}

	/**
	 * 启动上车提醒
	 * 
	 * @param alarmGetonInfo
	 */

	public void resumeAlarm(AlarmGetonInfo alarmGetonInfo) {
		alarmGetonInfo.setAlarmSwitch(true);
		Myhandler handler = (Myhandler) alarmGetonInfo.getHandler();
		// Rows are matched by line name, station name and direction rather than by an ID, so these
		// three values must stay the same between save and update.
		finalDb.update(
				alarmGetonInfo,
				"lineName ='" + escapeSql(alarmGetonInfo.getLineName())
						+ "' and stationName='"
						+ escapeSql(alarmGetonInfo.getStationName()) + "' and isUpDown="
						+ alarmGetonInfo.getIsUpDown());
		// Removing any queued poll before sending keeps a single polling chain per alarm, for
		// example when resuming an alarm that was already running.
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
	}

	/**
	 * 删除上车提醒
	 * 
	 * @param index
	 */

	public void removeAlarm(int index) {
		removeAlarm(alarmGetonInfoList.get(index));
	}

	/**
	 * 删除指定站点指定方向的上车提醒
	 * 
	 * @param stationName
	 * @param lineName
	 * @param isUpDown
	 */

	public void removeAlarm(String stationName, String lineName, int isUpDown) {
		for (AlarmGetonInfo alarmGetonInfo : alarmGetonInfoList) {
			if (alarmGetonInfo.getStationName().equals(stationName)
					&& alarmGetonInfo.getLineName().equals(lineName)
					&& alarmGetonInfo.getIsUpDown() == isUpDown) {
				removeAlarm(alarmGetonInfo);
				// Stops at the first match, so the for-each does not continue over a list it has
				// just changed. Only one alarm per station, line and direction is removed.
				break;
			}
		}

	}

	/**
	 * 删除上车提醒
	 * 
	 * @param alarmGetonInfo
	 */

	public void removeAlarm(AlarmGetonInfo alarmGetonInfo) {
		// If the alarm has no handler, the exception is caught and printed, so the list entry and
		// database row are still removed.
		try {
			alarmGetonInfo.getHandler().removeMessages(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		alarmGetonInfoList.remove(alarmGetonInfo);
		finalDb.deleteByWhere(AlarmGetonInfo.class,
				"lineName ='" + escapeSql(alarmGetonInfo.getLineName())
						+ "' and stationName='"
						+ escapeSql(alarmGetonInfo.getStationName()) + "' and isUpDown="
						+ alarmGetonInfo.getIsUpDown());
	}

	/**
	 * 停止上车提醒
	 * 
	 * @param index
	 */

	public void stopAlarm(int index) {
		stopAlarm(alarmGetonInfoList.get(index));
	}

	/**
	 * 停止上车提醒
	 * 
	 * @param alarmGetonInfo
	 */

	public void stopAlarm(AlarmGetonInfo alarmGetonInfo) {
		alarmGetonInfo.getHandler().removeMessages(0);
		alarmGetonInfo.setAlarmSwitch(false);
		finalDb.update(
				alarmGetonInfo,
				"lineName ='" + escapeSql(alarmGetonInfo.getLineName())
						+ "' and stationName='"
						+ escapeSql(alarmGetonInfo.getStationName()) + "' and isUpDown="
						+ alarmGetonInfo.getIsUpDown());
	}

	/**
	 * 停止所有上车提醒
	 */
	public void stopAllAlarm() {
		for (AlarmGetonInfo alarmGetonInfo : alarmGetonInfoList) {
			alarmGetonInfo.getHandler().removeMessages(0);
		}
		// After this the list is null, so openAlarms does nothing until a new manager loads the
		// alarms again.
		alarmGetonInfoList = null;
	}

	public void openAlarms() {
		if (alarmGetonInfoList != null && alarmGetonInfoList.size() >= 1) {
			for (AlarmGetonInfo alarmGetonInfo : alarmGetonInfoList) {
				// Only switched-on alarms restart polling; switched-off ones keep their handler
				// idle.
				if (alarmGetonInfo.getAlarmSwitch()) {
					alarmGetonInfo.getHandler().sendEmptyMessage(0);
				}
			}
		}
	}

	// 转义单引号，避免拼接的where条件被破坏
	private static String escapeSql(String value) {
		// Doubles each single quote so the value stays inside the quoted where literal; for
		// example, O'Neil becomes O''Neil. A null passes through and is concatenated as the text
		// null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Each alarm has one handler. It uses the no-argument Handler constructor, so it runs on the
	 * Looper of the thread that built the manager or called addNewAlarm.
	 */
	public class Myhandler extends Handler {
		private AlarmGetonInfo alarmGetonInfo;

		private Myhandler(AlarmGetonInfo alarmGetonInfo) {
			this.alarmGetonInfo = alarmGetonInfo;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SimpleDateFormat f = new SimpleDateFormat("HH:mm");
			String nowtime = f.format(new Date());
			// Lexical comparison of "HH:mm" strings orders zero-padded times correctly. At "07:50"
			// with start "07:30" and end "08:00", result is positive and result2 negative, so the
			// request is sent. Both bounds are inclusive.
			int result = nowtime.compareTo(alarmGetonInfo.getStartTime()); // 如果date1早于date2,比较结果小于0
			int result2 = nowtime.compareTo(alarmGetonInfo.getEndTime());
			if (result >= 0 && result2 <= 0) {
				AjaxParams params = new AjaxParams();
				params.put("lineName", alarmGetonInfo.getLineName());
				params.put("sectionLineNo", alarmGetonInfo.getLineNoQujian());
				params.put("lineNo", alarmGetonInfo.getLineNo());
				params.put("isUpDown", "" + alarmGetonInfo.getIsUpDown());
				params.put("stationName", "" + alarmGetonInfo.getStationName());
				params.put("stationNum", "" + alarmGetonInfo.getStationNum());
				params.put("len", "" + alarmGetonInfo.getStationCount());

				HttpUtils.getSington(mContext).post(ServerURL.url_naoling,
						params, new HttpUtils.ResultCallBack() {

							@Override
							public void onSuccess(Object t) {
								Log.i("MSG","结果===:"+new Gson().toJson(t));
			                   Log.i("MSG","参数===:"+new Gson().toJson(params));
								System.out.println("上车闹钟信息:"
										+ alarmGetonInfo.getLineName() + "上下:"
										+ alarmGetonInfo.getIsUpDown() + "提前:"
										+ alarmGetonInfo.getStationCount()
										+ alarmGetonInfo.getStationName()
										+ alarmGetonInfo.getStationNum()
										+ "结果:" + t.toString());
								// Any reply other than the exact text 1, including an error
								// string, counts as not yet arriving.
								if (t.toString().equals("1")) {
									NotificationUtil
											.addNotificaction(
													mContext,
													"上车提醒",
													alarmGetonInfo
															.getStationName()
															+ "车辆即将到站");
									// stopAlarm switches the alarm off and persists it before the
									// activity refresh, so updateUI sees the new state.
									stopAlarm(alarmGetonInfo);
									AlarmGetonActivity alarmGetonActivity = (AlarmGetonActivity) ActivityStackControlUtil
											.getActivityStackControlUtil()
											.getActivity(AlarmGetonActivity.class);
									if (alarmGetonActivity != null) {
										alarmGetonActivity.updateUI();
									}
								} else {
									// Clearing before rescheduling keeps one pending poll for this
									// alarm.
									removeMessages(0);
									sendEmptyMessageDelayed(0, intervalTime);
								}
							}

							@Override
							public void onStart() {
							}

							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								System.out.println("上车闹钟信息:"
										+ alarmGetonInfo.getLineName() + "上下:"
										+ alarmGetonInfo.getIsUpDown() + "提前:"
										+ alarmGetonInfo.getStationCount()
										+ alarmGetonInfo.getStationName()
										+ alarmGetonInfo.getStationNum()
										+ "网络错误:" + strMsg);
								removeMessages(0);
								sendEmptyMessageDelayed(0, intervalTime);
							}
						});
			} else {
				System.out.println("上车闹钟信息:" + alarmGetonInfo.getLineName() + "上下:"
						+ alarmGetonInfo.getIsUpDown() + "提前:"
						+ alarmGetonInfo.getStationCount()
						+ alarmGetonInfo.getStationName()
						+ alarmGetonInfo.getStationNum() + "未到指定时间区间");
				// Outside the window no request is sent. The handler checks again after
				// intervalTime, so a window that opens later is picked up within 15 seconds.
				sendEmptyMessageDelayed(0, intervalTime);
			}
		}
	}
}
