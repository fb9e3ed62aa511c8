/*
 * Posts a vibrating notification with the given title and text, and on request clears all of the
 * app's notifications.
 */
package com.belmedor.areabusassistant.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.belmedor.areabusassistant.dengzhou.R;

import java.util.Random;

public class NotificationUtil {
	
	@SuppressLint("NewApi")
	public static void addNotificaction(Context context,String titile,String content){
		//实例化通知栏builder
		Notification.Builder builder = new Notification.Builder(context);
		//设置图标
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(titile);
		builder.setContentText(content);
		builder.setTicker("");
		// 不是正在进行的
		builder.setOngoing(false);
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = builder.build();
		long[] vir = new long[4];
		// The pattern {0,100,200,300} means no initial delay, vibrate 100 ms, pause 200 ms, then
		// vibrate 300 ms.
		vir[1] = 100;
		vir[2] = 200;
		vir[3] = 300;
		notification.vibrate = vir;
		String url = "android.resource://" + context.getPackageName() + ""
				+ "";// 音频路径
		Uri uri = Uri.parse(url);
		notification.sound = uri;
		// A random id stops each call from replacing the previous notification, unless two calls
		// draw the same id.
		manager.notify(new Random().nextInt(), notification);
	}
	
	public static void cancel(Context context){
		NotificationManager notificationManager = (NotificationManager)context.
				getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted, not only those made by addNotificaction.
		notificationManager.cancelAll();
	}
}
