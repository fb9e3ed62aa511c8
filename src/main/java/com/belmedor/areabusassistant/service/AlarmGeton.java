package com.belmedor.areabusassistant.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 上车提醒服务: keeps the app's one AlarmGetonManager, and sets its stored reminders running again
 * whenever the service is started.
 */
public class AlarmGeton extends Service {

	/**
	 * Static, so the manager and its reminders outlive each start of this service.
	 */
	private static AlarmGetonManager alarmGetonManager;

	private static Context managerContext;

	/**
	 * The one manager of the application (a new one only for a new application). It makes its
	 * handlers on the calling thread, so call it from the main thread.
	 */
	public static synchronized AlarmGetonManager getAlarmManager(Context context) {
		Context appContext = context.getApplicationContext();
		// A new manager is made only when the application context changes.
		if (alarmGetonManager == null || managerContext != appContext) {
			managerContext = appContext;
			alarmGetonManager = new AlarmGetonManager(appContext);
		}
		return alarmGetonManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		getAlarmManager(this).openAlarms();
		// START_STICKY has the system start the service again after killing it, with a null
		// intent; the intent is not read, so the reminders still reopen.
		return START_STICKY;
	}
}
