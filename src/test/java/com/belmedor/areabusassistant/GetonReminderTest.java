/*
 * Tests get-on reminders. Each AlarmGetonInfo held by the AlarmGeton service's AlarmGetonManager
 * owns a Handler, and a pending message with what 0 on it means the next question to the server is
 * queued. The server clock, fixed by serverAt, decides where the buses of 1路 stand and so what the
 * server answers. Once a reminder is told its bus comes, it posts a notification, switches itself
 * off and stops polling. Reminders come from the station bar, the insert list or the FinalDb
 * store. notices and line1 are shared with the get-off tests.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.belmedor.areabusassistant.activity.AlarmGetonActivity;
import com.belmedor.areabusassistant.activity.AlarmInsertActivity;
import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.activity.MainActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.AlarmGetonInfo;
import com.belmedor.areabusassistant.info.LineStationInfo;
import com.belmedor.areabusassistant.service.AlarmGeton;
import com.belmedor.areabusassistant.service.AlarmGetonManager;

import net.tsz.afinal.FinalDb;

/** Get-on reminders: added from the station bar and the insert list, polled with bus!getBusCome. */
@RunWith(RobolectricTestRunner.class)
public class GetonReminderTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppTestSupport.startServer();
	}

	@After
	public void tearDown() {
		// The server clock is static, so it is set back to the system clock after each test.
		server.BusServer.clock = Clock.systemDefaultZone();
	}

	/** The server's clock at h:m today: at 12:00 buses of 1路 stand at stations 1, 3 and 6, at 12:02 at 2 and 4. */
	static void serverAt(int h, int m) {
		ZoneId zone = ZoneId.systemDefault();
		// Today's date at h:m in the system zone; unlike BusWaitJobTest.clockAt, this leaves the
		// default zone as it is.
		server.BusServer.clock = Clock.fixed(LocalDate.now().atTime(h, m).atZone(zone).toInstant(), zone);
	}

	/** The notifications posted so far, each "title:text", sorted (their ids are random). */
	static List<String> notices() {
		List<String> out = new ArrayList<String>();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ":" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		Collections.sort(out);
		return out;
	}

	/** The up stations of 1路 (西关 .. 火车站), as a line's station list is handed to AlarmInsertActivity. */
	static ArrayList<LineStationInfo> line1() {
		String[] names = { "西关", "文化宫", "人民广场", "百货大楼", "东城", "火车站" };
		ArrayList<LineStationInfo> out = new ArrayList<LineStationInfo>();
		for (int i = 0; i < names.length; i++) {
			LineStationInfo s = new LineStationInfo();
			s.setStationName(names[i]);
			// Ids run S01 to S06 in line order.
			s.setStationId("S0" + (i + 1));
			// Stations stand 0.006 degrees, about 560 m, apart on one latitude, from 西关 at 112.052
			// to 火车站 at 112.082.
			s.setLng(112.052 + 0.006 * i);
			s.setLat(32.685);
			out.add(s);
		}
		return out;
	}

	private static AlarmGetonInfo reminder(String station, int num, int isUpDown, String start, String end, boolean on) {
		AlarmGetonInfo r = new AlarmGetonInfo();
		r.setLineName("1路");
		r.setLineNo("1");
		r.setStationName(station);
		r.setStationNum(num);
		r.setIsUpDown(isUpDown);
		r.setStationCount(1);
		r.setStartTime(start);
		r.setEndTime(end);
		r.setAlarmSwitch(on);
		return r;
	}

	/** Lets replies that are under way come back. */
	private static void settle() throws InterruptedException {
		// Ten rounds of a 50 ms real sleep, each followed by running the main looper, give replies
		// from other threads time to arrive and their posted work time to run; that is about half
		// a second in all.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void stationBarToggleRemindsWhenTheServerSaysTheBusComes() throws Exception {
		serverAt(12, 2);
		Intent intent = new Intent(app, BusWaitActivity.class).putExtra("name", "1路").putExtra("stationName", "百货大楼");
		ListView stations = WaitAttentionTest.stationsOf(Robolectric.buildActivity(BusWaitActivity.class, intent).setup().get());
		// Row 3 is 百货大楼; tapping its tv_geton on the station bar adds a get-on reminder for it.
		stations.getAdapter().getView(3, null, stations).findViewById(R.id.tv_geton).performClick();

		final AlarmGetonManager manager = AlarmGeton.getAlarmManager(app);
		assertEquals(1, manager.getAlarmGetonInfoListCount());
		final AlarmGetonInfo info = manager.getAlarmGetonInfo(0);
		// stationNum counts from 1, so 百货大楼 in row 3 is number 4.
		assertEquals(4, info.getStationNum().intValue());
		final Handler poll = info.getHandler();
		// 12:02: no bus one station before 百货大楼, so the answer "0" brings the next question in 15 s
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return poll.hasMessages(0);
			}
		});
		assertTrue(notices().isEmpty());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_main_geton).performClick();
		AlarmGetonActivity list = Robolectric.buildActivity(AlarmGetonActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView rows = (ListView) list.findViewById(R.id.listView_result);
		// Lets the list fill its rows before they are read.
		ShadowLooper.idleMainLooper();
		assertEquals(1, rows.getChildCount());
		assertEquals("1路  开往火车站", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_line)).getText().toString());
		assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.cb_switch)).isChecked());

		// At 12:00 a bus stands at station 3, one before 百货大楼, so the next answer should bring the
		// notice.
		serverAt(12, 0);
		// At 14 900 ms the 15 s question is still pending; 100 ms more makes it due.
		ShadowLooper.idleMainLooper(14900, TimeUnit.MILLISECONDS);
		assertTrue(poll.hasMessages(0));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !notices().isEmpty();
			}
		});
		assertEquals("[上车提醒:百货大楼车辆即将到站]", notices().toString());
		// Once told, the reminder is switched off and no further question is queued.
		assertFalse(info.getAlarmSwitch());
		assertFalse(poll.hasMessages(0));
		ShadowLooper.idleMainLooper();
		// Running the looper lets the list redraw the check box as unchecked.
		assertFalse(((CheckBox) rows.getChildAt(0).findViewById(R.id.cb_switch)).isChecked());
	}

	@Test
	public void insertListTakesFiveRemindersAndRefusesARepeat() throws Exception {
		// 05:00 is before the first bus, so the server will have no bus to report.
		serverAt(5, 0);
		// alarmflag 0 asks for a get-on reminder, where the get-off path passes 1; isupdown 1 and
		// the line's stations travel with it.
		Intent intent = new Intent(app, AlarmInsertActivity.class).putExtra("alarmflag", 0).putExtra("linename", "1路")
				.putExtra("isupdown", 1).putExtra("stations", line1());
		AlarmInsertActivity insert = Robolectric.buildActivity(AlarmInsertActivity.class, intent).setup().get();
		ListView rows = (ListView) insert.findViewById(R.id.listView_result);
		rows.getAdapter().getView(0, null, rows).performClick();
		assertEquals("添加上车提醒成功,可在上车提醒中查看", ShadowToast.getTextOfLatestToast());
		// A successful add finishes the screen; 100 ms of looper time is given for that.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(insert.isFinishing());
		// The rows are still clicked after the screen finishes, so the same station is tried again
		// and refused as a duplicate.
		rows.getAdapter().getView(0, null, rows).performClick();
		assertEquals("此站点已添加", ShadowToast.getTextOfLatestToast());
		// Rows 1 to 4 bring the count to five, ending at 东城; row 5, 火车站, would be the sixth and is
		// refused.
		for (int i = 1; i < 6; i++) {
			rows.getAdapter().getView(i, null, rows).performClick();
		}
		assertEquals("上车提醒不能超过五个", ShadowToast.getTextOfLatestToast());
		List<AlarmGetonInfo> saved = FinalDb.create(app).findAll(AlarmGetonInfo.class);
		assertEquals(5, saved.size());
		assertEquals("东城", saved.get(4).getStationName());
		// The up/down flag from the intent is stored on each reminder.
		assertEquals(1, saved.get(0).getIsUpDown().intValue());
		final AlarmGetonManager manager = AlarmGeton.getAlarmManager(app);
		assertEquals(5, manager.getAlarmGetonInfoListCount());
		AppTestSupport.waitFor(new Callable<Boolean>() { // each asks at once; "0" before the first bus
			public Boolean call() {
				for (AlarmGetonInfo r : manager.getAlarmGetonInfos()) {
					if (!r.getHandler().hasMessages(0)) {
						return false;
					}
				}
				return true;
			}
		});
	}

	@Test
	public void startResumesStoredRemindersAndAsksOnlyInsideTheirWindow() throws Exception {
		serverAt(12, 0); // buses of 1路 one station before 文化宫 and 百货大楼, both ways
		// Start and end both equal the time six hours from now, a one-minute window that the
		// current time falls outside.
		String away = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 6 * 3600 * 1000L));
		FinalDb db = FinalDb.create(app);
		// Three reminders: on with an all-day window, on but outside its window, and switched off.
		db.save(reminder("文化宫", 2, 0, "00:00", "23:59", true));
		db.save(reminder("百货大楼", 4, 0, away, away, true));
		db.save(reminder("人民广场", 4, 1, "00:00", "23:59", false));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Starting the main screen asks for the AlarmGeton service; Robolectric only records the
		// intent, so the service is built and started by hand.
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(AlarmGeton.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(AlarmGeton.class, started).create().startCommand(0, 1);
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !notices().isEmpty();
			}
		});
		// Thirty seconds of looper time plus settle let two more 15 s rounds finish, to show
		// nothing else is told.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		settle();
		assertEquals("[上车提醒:文化宫车辆即将到站]", notices().toString());
		List<AlarmGetonInfo> stored = db.findAll(AlarmGetonInfo.class);
		// Indexes follow save order: 0 is 文化宫, told and switched off; 1 is 百货大楼, still on.
		assertFalse(stored.get(0).getAlarmSwitch());
		assertTrue(stored.get(1).getAlarmSwitch());
		AlarmGetonManager manager = AlarmGeton.getAlarmManager(app);
		assertTrue(manager.getAlarmGetonInfo(1).getHandler().hasMessages(0)); // looks again in 15 s
		// The switched-off 人民广场 reminder has no question queued.
		assertFalse(manager.getAlarmGetonInfo(2).getHandler().hasMessages(0));
	}

	@Test
	public void listSwitchesAndDeletesReminders() throws Exception {
		serverAt(5, 0); // no buses yet: every answer is "0"
		FinalDb db = FinalDb.create(app);
		db.save(reminder("文化宫", 2, 0, "00:00", "23:59", true));
		db.save(reminder("东城", 5, 0, "00:00", "23:59", true));
		AlarmGetonActivity list = Robolectric.buildActivity(AlarmGetonActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listView_result);
		ShadowLooper.idleMainLooper();
		assertEquals(2, rows.getChildCount());
		// The first reminder's handler is kept to watch its polling while the row is switched.
		final Handler poll = AlarmGeton.getAlarmManager(app).getAlarmGetonInfo(0).getHandler();
		CheckBox first = (CheckBox) rows.getChildAt(0).findViewById(R.id.cb_switch);
		first.performClick();
		// Each tap on the check box writes the switch to the store at once.
		assertFalse(db.findAll(AlarmGetonInfo.class).get(0).getAlarmSwitch());
		first.performClick();
		assertTrue(db.findAll(AlarmGetonInfo.class).get(0).getAlarmSwitch());
		// Switching back on queues a question again, and switching off then removes it.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return poll.hasMessages(0);
			}
		});
		first.performClick();
		assertFalse(poll.hasMessages(0));

		// Deleting the second row removes 东城 from the list, the store and the manager, leaving 文化宫
		// at index 0.
		rows.getChildAt(1).findViewById(R.id.btn_delete).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, rows.getChildCount());
		assertEquals(1, db.findAll(AlarmGetonInfo.class).size());
		assertEquals("文化宫", AlarmGeton.getAlarmManager(app).getAlarmGetonInfo(0).getStationName());
	}
}
