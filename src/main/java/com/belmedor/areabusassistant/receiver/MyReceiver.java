/*
 * Handles push-service broadcasts by matching the intent action string. A received notification is
 * stored as a Message row for the user ID saved in CollectRms, then announced with a local
 * "MESSAGE_RECEIVED_ACTION" broadcast. A tapped notification opens MessageActivity with the same
 * extras, and the other listed actions are only logged. printBundle builds the opening log line
 * from every extra.
 */
package com.belmedor.areabusassistant.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belmedor.areabusassistant.activity.custombus.MessageActivity;
import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.info.Message;
import com.belmedor.areabusassistant.util.CollectRms;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

		} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));

		} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知" + bundle.getString("cn.jpush.android.ALERT"));

			int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
			Message msg = new Message();
			msg.setUid(new CollectRms(context).loadData("uid"));
			msg.setMessage(bundle.getString("cn.jpush.android.ALERT"));
			// The timestamp is the device's local time when the broadcast arrives, formatted as
			// yyyy-MM-dd HH:mm:ss, not the time the push was sent.
			msg.setDate(new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss")
					.format(new Date()));
			AppDBUtil.getAppDBUtil(context).getFinalDb().save(msg);
			// Sent after the save, so a listener that reloads messages on this action finds the
			// new row.
			context.sendBroadcast(new Intent("MESSAGE_RECEIVED_ACTION"));
		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			//打开自定义的Activity
			Intent i = new Intent(context, MessageActivity.class);
			i.putExtras(bundle);
			// A receiver's context is not an Activity, so NEW_TASK is needed to start one from
			// here. CLEAR_TOP brings an existing MessageActivity forward by finishing the
			// activities above it.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);

		} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

		} else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
			// Falls back to false when the extra is missing.
			boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to "+connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		// The notification ID is stored as an int and the connection flag as a boolean, so they
		// are read with the matching getter. Bundle.getString on those keys would return null
		// rather than their values.
		for (String key : bundle.keySet()) {
			if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			}
			else{
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
}
