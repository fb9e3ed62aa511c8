/*
 * Tests get-off reminders from three sides: choosing a station from a line, which stores the
 * reminder and starts the AlarmGetoff service; the service turning GPS fixes into notifications;
 * and the reminder list screen. Every fix and station lies on latitude 32.685, so distance depends
 * on longitude only, about 93 m per 0.001 degree. Notifications are read through
 * GetonReminderTest.notices, and reminders are stored with FinalDb, where the tests also read back
 * the switch.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.belmedor.areabusassistant.activity.AlarmGetoffActivity;
import com.belmedor.areabusassistant.activity.AlarmInsertActivity;
import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.activity.MainActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.AlarmGetoffInfo;
import com.belmedor.areabusassistant.service.AlarmGetoff;
import com.belmedor.areabusassistant.util.LocationUtil;

import net.tsz.afinal.FinalDb;

/** Get-off reminders: chosen from the line's stations, told by the AlarmGetoff service near the station. */
@RunWith(RobolectricTestRunner.class)
public class GetoffReminderTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		// Any earlier listener is dropped, then the GPS provider is enabled before startLoction,
		// so it is on when listening begins.
		LocationUtil.disposeLoction();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		LocationUtil.startLoction(app);
	}

	@After
	public void tearDown() {
		LocationUtil.disposeLoction(); // the next startLoction listens to its own test's location manager
	}

	/** A GPS fix at lng, lat (WGS-84); then the 10 s to the next, as the client asks, with the service's checks. */
	private void fixAt(double lng, double lat) {
		AppTestSupport.fix(lng, lat);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
	}

	@Test
	public void stationChosenFromTheLineIsToldWhenAFixComesNear() throws Exception {
		Intent intent = new Intent(app, BusWaitActivity.class).putExtra("name", "1路").putExtra("stationName", "百货大楼");
		BusWaitActivity wait = Robolectric.buildActivity(BusWaitActivity.class, intent).setup().get();
		ListView stations = WaitAttentionTest.stationsOf(wait);
		// Row 3 is 百货大楼, the station the screen was opened at; its tv_getoff opens the insert
		// screen.
		stations.getAdapter().getView(3, null, stations).findViewById(R.id.tv_getoff).performClick();
		AlarmInsertActivity insert = Robolectric.buildActivity(AlarmInsertActivity.class,
				shadowOf(wait).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) insert.findViewById(R.id.listView_result);
		// Row 4 of the insert list is 东城, the station after 百货大楼.
		rows.getAdapter().getView(4, null, rows).performClick();
		assertEquals("添加下车提醒成功,可在下车提醒中查看", ShadowToast.getTextOfLatestToast());

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AlarmGetoff.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the started service, so it is built from that intent and given
		// a start command.
		Robolectric.buildService(AlarmGetoff.class, started).create().startCommand(0, 1);
		fixAt(112.070, 32.685); // at 百货大楼, 560 m from 东城
		assertTrue(GetonReminderTest.notices().isEmpty());
		fixAt(112.073, 32.685); // 280 m
		assertEquals("[下车提醒:东城到了]", GetonReminderTest.notices().toString());
		// At 东城 itself nothing new is told, because the reminder fired once and was switched off,
		// as the list shows below.
		fixAt(112.076, 32.685);
		assertEquals(1, GetonReminderTest.notices().size());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_main_getoff).performClick();
		AlarmGetoffActivity list = Robolectric.buildActivity(AlarmGetoffActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView alarms = (ListView) list.findViewById(R.id.lv_alarm);
		// Lets the list's adapter fill its rows before they are counted.
		ShadowLooper.idleMainLooper();
		assertEquals(1, alarms.getChildCount());
		assertEquals("东城", ((TextView) alarms.getChildAt(0).findViewById(R.id.tv_station)).getText().toString());
		// The reminder made from the line shows a 500 m distance, which fits the 560 m and 280 m
		// outcomes above.
		assertEquals("提醒距离:500米", ((TextView) alarms.getChildAt(0).findViewById(R.id.tv_distance)).getText().toString());
		assertFalse(((Switch) alarms.getChildAt(0).findViewById(R.id.switch_alarm)).isChecked());
	}

	private static AlarmGetoffInfo getoff(String station, double lng, String distance, String on) {
		AlarmGetoffInfo r = new AlarmGetoffInfo();
		r.setStationName(station);
		r.setLng(lng);
		// All reminders share one latitude, so only longitude sets the distance to a fix.
		r.setLat(32.685);
		r.setDistance(distance);
		r.setAlarmSwitch(on);
		return r;
	}

	@Test
	public void serviceTellsSwitchedOnStationsWithinTheirOwnDistance() {
		FinalDb db = FinalDb.create(app);
		db.save(getoff("东城", 112.076, "500", "true"));
		db.save(getoff("火车站", 112.082, "200", "true"));
		db.save(getoff("百货大楼", 112.070, "1000", "false"));
		// Against the first fix: 东城 is in range and on, 火车站 lies outside its own 200 m, 百货大楼 is
		// within 1000 m but switched off, and 西关 is far away.
		db.save(getoff("西关", 112.052, "500", "true"));
		ServiceController<AlarmGetoff> service = Robolectric.buildService(AlarmGetoff.class).create().startCommand(0, 1);
		fixAt(112.079, 32.685); // 280 m from 东城 and 火车站, 840 m from 百货大楼
		assertEquals("[下车提醒:东城到了]", GetonReminderTest.notices().toString());
		fixAt(112.0805, 32.685); // 140 m from 火车站
		assertEquals("[下车提醒:东城到了, 下车提醒:火车站到了]", GetonReminderTest.notices().toString());
		// Index 1 is 火车站 in save order; once told, it is switched off.
		assertEquals("false", db.findAll(AlarmGetoffInfo.class).get(1).getAlarmSwitch());
		// stopped, the service tells no more
		service.destroy();
		// This fix lands on 西关, which is switched on and in range, yet no notice may follow.
		fixAt(112.052, 32.685);
		assertEquals(2, GetonReminderTest.notices().size());
	}

	@Test
	public void listRefreshesWhileRemindersExistAndSwitchesAndDeletesThem() {
		FinalDb db = FinalDb.create(app);
		db.save(getoff("东城", 112.076, "500", "true"));
		AlarmGetoffActivity list = Robolectric.buildActivity(AlarmGetoffActivity.class).setup().get();
		ListView alarms = (ListView) list.findViewById(R.id.lv_alarm);
		ShadowLooper.idleMainLooper();
		assertEquals(1, alarms.getChildCount());
		assertEquals(View.GONE, list.findViewById(R.id.image_empty).getVisibility());
		db.save(getoff("火车站", 112.082, "500", "true"));
		// One second of looper time is enough for the open list to pick up the reminder saved
		// after it.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(2, alarms.getChildCount());

		// Switching a row off writes "false" to the store and starts the AlarmGetoff service
		// again.
		alarms.getChildAt(0).findViewById(R.id.switch_alarm).performClick();
		assertEquals("false", db.findAll(AlarmGetoffInfo.class).get(0).getAlarmSwitch());
		assertEquals(AlarmGetoff.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// 火车站 is deleted first and then 东城, with the looper run between so the second tap finds
		// the remaining row.
		alarms.getChildAt(1).findViewById(R.id.btn_delete).performClick();
		ShadowLooper.idleMainLooper();
		alarms.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(db.findAll(AlarmGetoffInfo.class).isEmpty());
		assertEquals(View.VISIBLE, list.findViewById(R.id.image_empty).getVisibility());
		db.save(getoff("东城", 112.076, "500", "true"));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(0, alarms.getChildCount()); // an empty list is no longer refreshed
	}
}
