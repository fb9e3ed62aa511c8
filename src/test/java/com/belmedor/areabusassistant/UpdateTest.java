/*
 * Drives the update check from the main screen's update button to UpdateService, which downloads
 * the package and hands it to the installer. The first test checks each step in turn: the offer
 * dialog, the service's start intent, the saved file, the installer intent and the final
 * notification. The second test raises the installed version code so the check answers with a
 * toast. It then blocks the download target with a directory to get the failure notification and
 * no installer start. run() waits for the service to stop itself, so assertions only see finished
 * state.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.belmedor.areabusassistant.activity.MainActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.service.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Before
	public void setUp() {
		// Every activity and service in these tests makes requests, so the server must be up
		// first.
		AppTestSupport.startServer();
	}

	/** Runs the update service as the system would for the given start, until it stops itself. */
	private static UpdateService run(Intent start) throws Exception {
		// create() only runs onCreate; onStartCommand is called by hand below so its return value
		// can be checked.
		final UpdateService service = Robolectric.buildService(UpdateService.class, start).create().get();
		// should its process die while downloading, the system starts it again with this intent, never with none
		assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(start, 0, 1));
		// The download finishes off the main thread, so waiting for stopSelf means the file and
		// notifications are complete before callers assert.
		AppTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	/**
	 * Notifications posted under the same id replace each other, so after a run this returns the
	 * service's last state.
	 */
	private static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(R.layout.notification_item);
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedWithProgressAndOpenedInTheInstaller() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_main_update).performClick();
		// The check answers asynchronously, so this waits for the dialog rather than idling once.
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本1.1,是否更新?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the positive button's handler run, so the service start is recorded before
		// it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start;
		// The activity may have started other services during setup; this skips them until the
		// UpdateService start.
		do {
			start = shadowOf(main).getNextStartedService();
		} while (!UpdateService.class.getName().equals(start.getComponent().getClassName()));
		assertTrue(start.getStringExtra("apkUrl").endsWith("/WifiMobileLbs/index/downloadApp/"));

		UpdateService service = run(start);
		Intent install = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "dengzhouxing.apk"), apk);
		// The saved bytes must equal the whole response body, so a partial write fails here.
		assertEquals("AreaBus 1.1 \n", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));

		Notification done = notification();
		assertEquals("下载成功", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(done.contentIntent);
		// Inflating the notification's RemoteViews against the service shows the percent text that
		// was last set.
		TextView percent = (TextView) done.contentView.apply(service, null).findViewById(R.id.notificationPercent);
		assertEquals("100%", percent.getText().toString());
	}

	@Test
	public void theSameVersionAndAFailedDownloadSaySo() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With the installed versionCode at 2, the check must answer with a toast and show no
		// dialog.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_main_update).performClick();
		AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the download cannot be written: a folder stands where the file goes
		assertTrue(new File(Environment.getExternalStorageDirectory(), "dengzhouxing.apk").mkdirs());
		Intent start = new Intent(app, UpdateService.class).putExtra("apkUrl",
				com.belmedor.areabusassistant.util.Constants.DOWN_URL);
		// The service is not started through run(), because the notifications must be cleared
		// between start and finish.
		final UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
		// only what is posted once the download has failed counts
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		AppTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertEquals("下载失败", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// After a failed download, no installer activity may be started.
		assertNull(shadowOf(service).getNextStartedActivity());
	}
}
