/*
 * Drives the arrivals screen end to end under Robolectric: each test opens BusWaitActivity, mostly
 * by typing a line into the search from the main screen and tapping the first result, waits for
 * its list to load, then checks what the rows show, what taps open, and what is spoken or reported
 * to the bus server. The server's clock and the JVM default zone are static state shared by all
 * tests. clockAt sets both, setUp fixes them and the user's location before each test, and
 * tearDown puts both back. The SearchJobTest helpers find, tap and read rows and catch the next
 * activity started.
 */
package com.belmedor.areabusassistant;

import static com.belmedor.areabusassistant.SearchJobTest.list;
import static com.belmedor.areabusassistant.SearchJobTest.main;
import static com.belmedor.areabusassistant.SearchJobTest.next;
import static com.belmedor.areabusassistant.SearchJobTest.row;
import static com.belmedor.areabusassistant.SearchJobTest.search;
import static com.belmedor.areabusassistant.SearchJobTest.started;
import static com.belmedor.areabusassistant.SearchJobTest.tapRow;
import static com.belmedor.areabusassistant.SearchJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import com.belmedor.areabusassistant.activity.AlarmInsertActivity;
import com.belmedor.areabusassistant.activity.BusDetailActivity;
import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.activity.MainActivity;
import com.belmedor.areabusassistant.activity.MapDisplayActivity;
import com.belmedor.areabusassistant.activity.SearchActivity;
import com.belmedor.areabusassistant.activity.StationDetailActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;
import com.belmedor.areabusassistant.view.MultiStateView;
import com.torrerio.android.maps.MapView;
import com.torrerio.android.maps.Point2D;

/** Live arrivals and bus detail, from the main screen through the search. */
@RunWith(RobolectricTestRunner.class)
public class BusWaitJobTest {

	static {
		// Runs once, when the class is loaded, so the server is up before the first test method
		// runs.
		AppTestSupport.startServer();
	}

	/**
	 * Taken at class load, before any clockAt call, so tearDown can give back the zone the JVM
	 * started with.
	 */
	static final TimeZone ZONE = TimeZone.getDefault();

	/** Buses run as at h:m:s today; the device is in a zone where it is that time now. */
	static void clockAt(int h, int m, int s) {
		Instant now = Instant.now();
		// This is the offset from UTC, in minutes, at which the local time now reads h:m, kept in
		// -720..719 so it makes a valid ZoneOffset. The middle term is the current UTC minute of
		// the day, and adding 2160 (1440 + 720) keeps the sum positive before the modulo. Example:
		// UTC 09:30 is minute 570 and 17:00 is 1020, so (1020 - 570 + 2160) % 1440 - 720 = 450, an
		// offset of +07:30.
		int min = (h * 60 + m - (int) (now.getEpochSecond() / 60 % 1440) + 2160) % 1440 - 720;
		ZoneOffset zone = ZoneOffset.ofTotalSeconds(min * 60);
		// The zone already shows about h:m, so replacing the time of day moves the instant by
		// under a minute. The fixed server clock and the real system clock, read in this zone,
		// therefore agree on the time of day.
		server.BusServer.clock = Clock.fixed(now.atZone(zone).with(LocalTime.of(h, m, s)).toInstant(), zone);
		// Makes the device's local time of day match the server's fixed clock, which uses the same
		// zone.
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
	}

	/** Rush hour, with the user by 人民广场 (S03). */
	@Before
	public void setUp() {
		clockAt(17, 0, 40);
		AppTestSupport.locateAt(112.064, 32.685);
	}

	@After
	public void tearDown() {
		// Both resets are needed because the clock and the zone are static and would otherwise
		// carry into the next test class.
		server.BusServer.clock = Clock.systemDefaultZone();
		TimeZone.setDefault(ZONE);
	}

	/** Opens the line that typing the text finds first, and waits for its buses. */
	static BusWaitActivity open(MainActivity main, String typed) throws Exception {
		SearchActivity search = search(main, typed);
		tapRow(list(search), 0);
		// next catches the BusWaitActivity that the tap started, and await holds until its
		// stations are in.
		return await(next(search, BusWaitActivity.class));
	}

	static BusWaitActivity await(final BusWaitActivity wait) throws Exception {
		// Loading counts as done only when the list has an adapter and the progress bar is no
		// longer visible.
		AppTestSupport.waitFor(() -> list(wait).getAdapter() != null && wait.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		return wait;
	}

	static int resId(Drawable d) {
		// Robolectric's shadow keeps the resource id a drawable was created from, which lets tests
		// compare icons with R.drawable ids.
		return shadowOf(d).getCreatedFromResId();
	}

	/** The picture above a bus icon or a bar button. */
	static int icon(View v) {
		// Compound drawables come as left, top, right, bottom, so index 1 is the top one; the view
		// must be a TextView or the cast fails.
		return resId(((TextView) v).getCompoundDrawables()[1]);
	}

	static View bus(BusWaitActivity wait, int row, int container) {
		// The bus icon is the first child of the given container inside that list row.
		return ((ViewGroup) row(list(wait), row).findViewById(container)).getChildAt(0);
	}

	@Test
	public void arrivalsAtTheNearestStationAndTheirMap() throws Exception {
		// The request count is taken before the screen opens, so the check below only looks at
		// requests made in this test.
		int reports = server.BusServer.received.size();
		final BusWaitActivity wait = open(main(), "1");
		assertEquals("西关→火车站", text(wait, R.id.tv_start));
		// Row 2 is the third station, 人民广场, the one the user stands by; its linearlayout2 must be
		// shown.
		assertEquals(View.VISIBLE, row(list(wait), 2).findViewById(R.id.linearlayout2).getVisibility());
		assertEquals("2 站", text(wait, R.id.tv_busnum1));
		assertEquals("1.06km", text(wait, R.id.tv_busdis1));
		// This is waited for rather than read directly, and matched by pattern, since the number
		// of seconds depends on when the check runs.
		AppTestSupport.waitFor(() -> text(wait, R.id.tv_count).matches("最近车辆定位于\\d+ 秒前"));
		// At least one sendLineStation request naming 人民广场 must have reached the server since the
		// screen opened.
		assertTrue(server.BusServer.received.subList(reports, server.BusServer.received.size()).stream()
				.anyMatch(r -> "sendLineStation".equals(r.get("action")) && "人民广场".equals(r.get("stationName"))));
		wait.findViewById(R.id.btn_map).performClick();
		assertEquals("1路", text(next(wait, MapDisplayActivity.class), R.id.tv_title));
	}

	@Test
	public void aBusShowsTheMinutesToEachStationAhead() throws Exception {
		BusWaitActivity wait = open(main(), "1");
		// Tapping the first bus in row 0 opens that bus's detail screen.
		bus(wait, 0, R.id.linnerlayout).performClick();
		BusDetailActivity detail = next(wait, BusDetailActivity.class);
		final ExpandableListAdapter times = ((ExpandableListView) detail.findViewById(R.id.list)).getExpandableListAdapter();
		// The five groups are the stations still ahead of that bus, 文化宫 through 火车站; group 0 is
		// the next stop and group 4 the end of the line.
		AppTestSupport.waitFor(() -> times.getGroupCount() == 5);
		assertEquals("下一站.文化宫", text(times.getGroupView(0, true, null, null), R.id.tv_content));
		assertEquals("2分钟", text(times.getChildView(0, 0, true, null, null), R.id.textView1));
		assertEquals("终点站.火车站", text(times.getGroupView(4, false, null, null), R.id.tv_content));

		// at the end of its run, the bus has no station ahead: the times shown stay while it is asked again
		clockAt(17, 10, 10);
		detail.findViewById(R.id.btn_refresh).performClick();
		final View list = detail.findViewById(R.id.list);
		final View empty = ((MultiStateView) detail.findViewById(R.id.multiStateView)).getView(MultiStateView.ViewState.EMPTY);
		// Each poll asks for a layout and lets the main looper run 100 ms, so delayed posts get to
		// run before the empty view is checked again.
		AppTestSupport.waitFor(() -> {
			list.requestLayout();
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return empty.getVisibility() == View.VISIBLE;
		});
		assertEquals("2分钟", text(times.getChildView(0, 0, true, null, null), R.id.textView1));
	}

	@Test
	public void directionsSwitchButOneWayLinesHaveOne() throws Exception {
		MainActivity main = main();
		final BusWaitActivity wait = open(main, "1");
		// Switching direction reloads the list; "1 站" appearing marks that the other direction's
		// answer is in.
		wait.findViewById(R.id.btn_change).performClick();
		AppTestSupport.waitFor(() -> "1 站".equals(text(wait, R.id.tv_busnum1)));
		assertEquals("火车站→西关", text(wait, R.id.tv_start));
		// 人民广场 is the fourth station this way
		assertEquals(View.VISIBLE, row(list(wait), 3).findViewById(R.id.linearlayout2).getVisibility());
		assertEquals("3 站", text(wait, R.id.tv_busnum2));

		assertEquals(View.INVISIBLE, open(main, "5").findViewById(R.id.btn_change).getVisibility());
	}

	@Test
	public void roadColoursDetoursAndFullness() throws Exception {
		// 17:03:40 puts the buses where the detour icon check below expects one.
		clockAt(17, 3, 40);
		MainActivity main = main();
		final BusWaitActivity wait = open(main, "1");
		// Road colours repeat every three rows: row i takes colours[i % 3], so row 4 is red and
		// row 5 orange.
		int[] colours = { R.color.theme_color, R.color.red, R.color.orange };
		for (int i = 0; i < 6; i++) {
			assertEquals(wait.getResources().getColor(colours[i % 3]),
					((ColorDrawable) row(list(wait), i).findViewById(R.id.shixian).getBackground()).getColor());
		}
		// Waited for, since the detour mark may arrive after the list has loaded.
		AppTestSupport.waitFor(() -> text(row(list(wait), 3), R.id.station_name).endsWith("(部分绕行)"));
		assertEquals("点击绕行站点查看绕行原因", ShadowToast.getTextOfLatestToast());
		// Tapping the marked station opens a dialog giving the detour's reason.
		row(list(wait), 3).findViewById(R.id.station_name).performClick();
		assertEquals("百货大楼至东城路段施工，上行部分班次绕行建设路", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// the bus passing there is drawn detouring
		assertEquals(R.drawable.bus_raoxing, icon(bus(wait, 4, R.id.linnerlayout)));

		// 3路 reports how full its buses are
		BusWaitActivity comfort = open(main, "3");
		assertEquals(View.VISIBLE, comfort.findViewById(R.id.line_point).getVisibility());
		View bus = bus(comfort, 1, R.id.linnerlayout);
		assertEquals("4", ((TextView) bus).getText().toString());
		assertEquals(R.drawable.bus_zhengchang, icon(bus));
		assertEquals(R.drawable.btn_yellow, resId(comfort.findViewById(R.id.tv_bg1).getBackground()));
	}

	@Test
	public void withNoBusComingTheNextDepartureIsShownAndSpoken() throws Exception {
		// A throwaway Activity only supplies the SensorManager. The accelerometer is added before
		// the wait screen opens, so it already exists when that screen starts.
		SensorManager sensors = Robolectric.setupActivity(Activity.class).getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		final BusWaitActivity wait = open(main(), "1");
		// Tapping laba on the user's row speaks how many stations away the first bus is.
		row(list(wait), 2).findViewById(R.id.laba).performClick();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("第1班车距离当前站点还有2站;", tts.getLastSpokenText());

		// Tapping the first station, 西关, with no bus coming puts the next departure time where the
		// station count was.
		row(list(wait), 0).findViewById(R.id.station_name).performClick();
		assertEquals("17:05", text(wait, R.id.tv_busnum1));
		assertEquals(View.VISIBLE, wait.findViewById(R.id.tv_time).getVisibility());
		// A jolt of 20 on the y axis with gravity on z; the assertions expect it to repeat the
		// departure aloud and vibrate for 500 ms.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 20, 9.8f }).build());
		assertEquals("下班车发车时间17:05", tts.getLastSpokenText());
		assertEquals(500, shadowOf(wait.getSystemService(Vibrator.class)).getMilliseconds());

		// Just past the 17:05 departure, a refresh must make the first count read 进站.
		clockAt(17, 5, 10);
		wait.findViewById(R.id.btn_refresh).performClick();
		AppTestSupport.waitFor(() -> "进站".equals(text(wait, R.id.tv_busnum1)));
	}

	@Test
	public void theWaitNoticeShowsOutsideServiceHoursOnly() throws Exception {
		// 9路 leaves 西关 once, at 06:00, and is in service until 12:00
		AppTestSupport.cityWith("lines", "{\"name\":\"9路\",\"no\":\"9\",\"begin\":\"06:00\",\"end\":\"12:00\",\"interval\":1440,\"stations\":[\"S01\",\"S02\"]},");
		// 13:00 is after the line's 12:00 end, so the notice must show.
		clockAt(13, 0, 0);
		try {
			// Opened straight from an intent with the line's name, not through the search.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusWaitActivity.class).putExtra("name", "9路");
			BusWaitActivity wait = await(Robolectric.buildActivity(BusWaitActivity.class, intent).setup().get());
			final View notice = wait.findViewById(R.id.tv_waitmsg);
			AppTestSupport.waitFor(() -> notice.getVisibility() == View.VISIBLE);
			// 11:00 is inside 06:00 to 12:00, so after a refresh the notice must go.
			clockAt(11, 0, 0);
			wait.findViewById(R.id.btn_refresh).performClick();
			AppTestSupport.waitFor(() -> notice.getVisibility() == View.GONE);
		} finally {
			// This is in finally, so it also runs when an assertion fails: it starts a BusServer
			// and stops it at once.
			server.BusServer.start(0, null).stop(0);
		}
	}

	@Test
	public void theSelectedStationsBar() throws Exception {
		// The controller is kept so the main screen can be paused and resumed later.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		BusWaitActivity wait = open(home.get(), "1");
		row(list(wait), 2).findViewById(R.id.tv_geton).performClick();
		View getOn = row(list(wait), 2).findViewById(R.id.tv_geton);
		assertEquals(R.drawable.bsw_b_geton_checked, icon(getOn));
		// The get-on mark toggles: checked after one tap, unchecked after the next.
		getOn.performClick();
		assertEquals(R.drawable.bsw_b_geton_uncheck, icon(getOn));

		row(list(wait), 2).findViewById(R.id.tv_collect).performClick();
		// Pausing and resuming the main screen makes its waiting list show the station collected
		// just above.
		home.pause().resume();
		ListView waits = home.get().findViewById(R.id.lv_buswait);
		assertTrue(((TextView) row(waits, 0)).getText().toString().endsWith("1路  人民广场  开往火车站"));

		row(list(wait), 2).findViewById(R.id.tv_getoff).performClick();
		// getIntExtra falls back to 0, so the 1 proves the get-off flag was passed.
		assertEquals(1, started(wait, AlarmInsertActivity.class).getIntExtra("alarmflag", 0));
		row(list(wait), 2).findViewById(R.id.tv_line).performClick();
		// The row's tv_line opens that station's detail by its id, S03.
		assertEquals("S03", started(wait, StationDetailActivity.class).getStringExtra("stationid"));
	}

	/** Taps the map where the point (WGS-84) is drawn at zoom 15. */
	static void tap(MapView map, double lng, double lat) {
		// The point is converted with transformaspoint2 before it is compared with the map centre.
		Point2D p = WGSTOGCJ02.transformaspoint2(lng, lat), c = map.getCenter();
		// Ground resolution in metres per pixel. 156543.03392 is the Web Mercator value at zoom 0,
		// and it halves with each zoom level, giving about 4.78 at zoom 15.
		double res = 156543.03392 / (1 << 15);
		// The pixel offset from the view centre is the map offset divided by the resolution. y is
		// subtracted because screen y grows downward.
		float x = (float) (map.getWidth() / 2.0 + (p.x - c.x) / res), y = (float) (map.getHeight() / 2.0 - (p.y - c.y) / res);
		// A down and then an up at the same spot make the tap.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void theMapFollowsTheBusesOfTheArrivalsScreen() throws Exception {
		BusWaitActivity wait = open(main(), "1");
		wait.findViewById(R.id.btn_map).performClick();
		final MapView map = next(wait, MapDisplayActivity.class).findViewById(R.id.mapview);
		// Lets the map finish its pending work so the taps below hit what has been drawn.
		ShadowLooper.idleMainLooper();
		tap(map, 112.064, 32.685);
		assertEquals("人民广场", ShadowToast.getTextOfLatestToast());
		// 112.052667 is just east of 西关, where bus 1132 is expected at 17:00:40.
		tap(map, 112.052667, 32.685);
		assertEquals("车辆1132", ShadowToast.getTextOfLatestToast());

		clockAt(17, 1, 10);
		// Ten seconds of looper time let the map's delayed updates run against the new clock.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// Tapped over and over until the bus has moved off 西关 and the station answers instead.
		AppTestSupport.waitFor(() -> {
			tap(map, 112.052, 32.685);
			return "西关".equals(ShadowToast.getTextOfLatestToast());
		});
		// At 17:01:10 the bus is expected 0.002 degrees further east.
		tap(map, 112.054667, 32.685);
		assertEquals("车辆1132", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBusWithNothingAheadIsAskedThreeTimesThenShownEmpty() throws Exception {
		clockAt(17, 0, 10);
		BusWaitActivity wait = open(main(), "1");
		// Row 5 is the last station, 火车站; the bus there sits in linner_onstation and has no
		// station ahead.
		bus(wait, 5, R.id.linner_onstation).performClick();
		BusDetailActivity detail = next(wait, BusDetailActivity.class);
		MultiStateView states = detail.findViewById(R.id.multiStateView);
		final View empty = states.getView(MultiStateView.ViewState.EMPTY);
		final ExpandableListView list = detail.findViewById(R.id.list);
		assertTrue(list.expandGroup(0)); // the station tapped while it has no time
		for (int round = 0; round < 2; round++) {
			// Under Robolectric, uptimeMillis follows the main looper's clock, and each 100 ms
			// idle moves it on, so the difference counts looper time, not real time.
			long start = SystemClock.uptimeMillis();
			AppTestSupport.waitFor(() -> {
				list.requestLayout();
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				return empty.getVisibility() == View.VISIBLE;
			});
			// At least 4000 ms of looper time must pass before the empty view appears, which the
			// test's name puts down to three requests.
			assertTrue(SystemClock.uptimeMillis() - start >= 4000);
			assertEquals("暂未获取该车辆信息,请稍后刷新重试", text(empty, R.id.textViewMessage));
			// Tapping the empty view starts a new round, shown by the loading view appearing.
			empty.performClick();
			assertEquals(View.VISIBLE, states.getView(MultiStateView.ViewState.LOADING).getVisibility());
		}
	}
}
