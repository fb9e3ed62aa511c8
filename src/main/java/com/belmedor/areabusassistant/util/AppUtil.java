package com.belmedor.areabusassistant.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * 应用工具: notifications, text size, foreground state, network and location switches.
 */
public class AppUtil {

	/**
	 * Whether the app may post notifications; when it may not, asks the user (a dialog on the
	 * given activity context) to turn them on, and opens the app's notification settings.
	 */
	public static boolean isOpenNotification(final Context context) {
		boolean enabled = true;
		if (Build.VERSION.SDK_INT >= 24) {
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			enabled = manager.areNotificationsEnabled();
		}
		if (!enabled) {
			new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage("通知已关闭，无法收到到站提醒，是否前往开启通知？")
					.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							context.startActivity(notificationSettingsIntent(context));
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
		return enabled;
	}

	private static Intent notificationSettingsIntent(Context context) {
		Intent intent;
		if (Build.VERSION.SDK_INT >= 26) {
			intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
		} else {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", context.getPackageName(), null));
		}
		return intent;
	}

	/** Scaled pixels to pixels. */
	public static int sp2px(Context context, float spValue) {
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * scale + 0.5f);
	}

	/** True when no screen of the app is in the foreground. */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when GPS or network location (AGPS) is switched on. */
	public static boolean isGPSAGPSOpen(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}
