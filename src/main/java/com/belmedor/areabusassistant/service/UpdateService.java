/*
 * Downloads an APK in a started service and reports progress in a status-bar notification.
 * onStartCommand builds the notification and starts the download. The download callbacks post
 * DOWN_ERROR, UPDATE_PERCENT or DOWN_OK messages to a Handler. The Handler updates the
 * notification, and on success it opens the package installer before stopping the service. Every
 * notification update uses the ID R.layout.notification_item, so each one replaces the previous.
 * The static isStart flag lets stop() skip stopService when nothing is running.
 */
package com.belmedor.areabusassistant.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.util.HttpUtils;

import java.io.File;

import net.tsz.afinal.http.AjaxCallBack;

/**
 * @Description 用于后台升级软件程序，更新程序软件。
 */
@SuppressLint("NewApi")
public class UpdateService extends Service {

	/**
	 * Static, so it keeps the first URL received for the life of the process. Later starts with a
	 * different apkUrl still download that first URL.
	 */
	private static String down_url;
	private Notification notification;
	private NotificationManager notificationManager;
	private RemoteViews contentView;
	private Notification.Builder builder;
	private PendingIntent pendingIntent;
	private static boolean isStart = false;

	private static final int DOWN_OK = 1;
	private static final int DOWN_ERROR = 0;
	private static final int UPDATE_PERCENT = 2;

	/**
	 * The Handler is bound to the thread that constructs the service, so download results reach
	 * the notification on that thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWN_OK: {
					File apkFile = (File) msg.obj;
					Uri uri = Uri.fromFile(apkFile);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					// Tapping the finished notification opens the same install screen that
					// installApk launches.
					pendingIntent = PendingIntent.getActivity(UpdateService.this, 0, intent, 0);

					notification.flags = Notification.FLAG_AUTO_CANCEL; // 点击后自动清除该通知
					builder.setContentIntent(pendingIntent);
					builder.setContentText(getString(R.string.down_sucess));
					builder.setContentTitle(getString(R.string.app_name));
					notificationManager.notify(R.layout.notification_item, notification);
					installApk(apkFile);

					// The service stops itself once the installer is launched; onDestroy then
					// clears isStart.
					UpdateService.this.stopSelf();
					break;
				}
				case DOWN_ERROR:
					notification.flags = Notification.FLAG_AUTO_CANCEL; // 点击后自动清除该通知
					builder.setContentText(getString(R.string.down_fail));
					builder.setContentTitle(getString(R.string.app_name));
					notificationManager.notify(R.layout.notification_item, notification);
					stopSelf();
					break;
				case UPDATE_PERCENT:
					// onLoading sends the percentage boxed as an Integer in msg.obj.
					int percent = (Integer) msg.obj;
					contentView.setTextViewText(R.id.notificationPercent, percent + "%");
					contentView.setProgressBar(R.id.notificationProgress, 100, percent, false);
					// 给Notification添加显示内容
					notification.contentView = contentView;
					// Reposting with the same ID advances the bar in place instead of adding a new
					// notification.
					notificationManager.notify(R.layout.notification_item, notification);
					break;
				default:
					break;
			}
		}

	};

	/**
	 * 1、执行下载；2、更新进度; 3、显示结果
	 * @param intent
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		isStart = true;
		// Only the first start reads apkUrl. With START_REDELIVER_INTENT, a restarted process
		// receives the original intent again and reads it from there.
		if (down_url == null) {
			down_url = intent.getStringExtra("apkUrl");
		}
		createNotification();

		HttpUtils.getSington(this).downLoadApk(down_url, new AjaxCallBack<File>() {
			// A fresh message is obtained in every callback, because a Message already handed to
			// sendMessage cannot be sent again.
			Message message = new Message();

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				message = handler.obtainMessage();
				message.what = DOWN_ERROR;
				handler.sendMessage(message);
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
				// Multiplying before dividing keeps precision in long arithmetic. For 1,000,000 of
				// 4,000,000 bytes, 100,000,000 / 4,000,000 gives 25, where dividing first would
				// give 0.
				int percent = (int) (current * 100 / count);

				message = handler.obtainMessage();
				message.what = UPDATE_PERCENT;
				message.obj = percent;
				handler.sendMessage(message);
			}

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(File t) {
				super.onSuccess(t);
				message = handler.obtainMessage();
				message.what = DOWN_OK;
				message.obj = t;
				handler.sendMessage(message);
			}

		});

		// 进程被杀后以原intent重启，继续下载
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isStart = false;
	}

	/**
	 * 打开文件安装程序
	 * @param apkFile
	 */
	private void installApk(File apkFile) {
		Uri uri = Uri.fromFile(apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A Service is not an Activity, so NEW_TASK is required to start the installer from here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/** * 创建通知 */
	@SuppressLint("NewApi")
	public void createNotification() {
		builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(getString(R.string.app_name) + getString(R.string.is_downing));
		builder.setContentText("内容");
		builder.setTicker("状态栏上显示");
		// Together with FLAG_ONGOING_EVENT, this stops the user from swiping the download
		// notification away until the result handler sets FLAG_AUTO_CANCEL.
		builder.setOngoing(true);
		notification = builder.build();
		notification.flags = Notification.FLAG_ONGOING_EVENT; // 下载中的常驻通知

		// The custom layout holds the title, the percentage text and a progress bar out of 100,
		// reset to 0 on each start.
		contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
		contentView.setTextViewText(R.id.notificationTitle, getString(R.string.app_name) + getString(R.string.is_downing));
		contentView.setTextViewText(R.id.notificationPercent, 0 + "%");
		contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		// 给Notification添加显示内容
		notification.contentView = contentView;

		// 获取NotificationManager
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(R.layout.notification_item, notification);
	}

	public static void stop(Context mContext) {
		if (isStart) {
			mContext.stopService(new Intent(mContext, UpdateService.class));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
