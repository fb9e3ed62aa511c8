/*
 * Checks a transfer scheme's detail screen, guided navigation along a scheme, and how the server's
 * transfer answer maps to SinglePath lists. The server's clock is fixed at noon so bus positions
 * are repeatable, and a fix is placed at the city hall. The helpers run the transfer analysis
 * directly, and read rows, map overlays, spoken text and dialogs. They also open guidance and walk
 * navigation and end a walk the way a user would. Navigation tests chain these: guide, walk,
 * endWalk, and position fixes that move the guidance on.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import com.belmedor.areabusassistant.activity.MapDisplayFromTransferSolutionDetailActivity;
import com.belmedor.areabusassistant.activity.MapDisplayTransferSolutionDetailActivity;
import com.belmedor.areabusassistant.activity.TransferSolutionsListActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.gaode.GaoDeBasicWalkNaviActivity;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.TrafficTransferUtil;
import com.belmedor.areabusassistant.util.TrafficTransferUtil.SinglePath;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;
import com.torrerio.android.maps.LineOverlay;
import com.torrerio.android.maps.MapView;
import com.torrerio.android.maps.Overlay;
import com.torrerio.android.maps.Point2D;
import com.torrerio.android.trafficTransferAnalyst.TransferTactic;

import server.BusServer;

/** A transfer scheme's detail, and guided navigation along it; the mapping of the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class TransferSchemeTest {

	/**
	 * Both ends are built once through the planning test's helper, so they carry map coordinates.
	 */
	private static final TrafficInfo CITY_HALL = TransferPlanningTest.place("市政府", 112.0615, 32.6838);
	private static final TrafficInfo MALL = TransferPlanningTest.place("万达广场", 112.0785, 32.6862);

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startServer();
		// Noon today in the system zone, so bus positions on the server are the same on every run.
		BusServer.clock = Clock.fixed(LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
		// as the loading screen does, with a fix at the city hall
		AppTestSupport.locateAt(112.0615, 32.6838);
		// Loads the lines directly and waits until any have arrived.
		AllLineInfo.getAllLines(RuntimeEnvironment.getApplication());
		AppTestSupport.waitFor(() -> !AllLineInfo.alllines.isEmpty());
	}

	@After
	public void tearDown() {
		// Restores the real clock, since the clock field lives beyond any one test.
		BusServer.clock = Clock.systemDefaultZone();
	}

	private static TrafficTransferUtil.SolutionsResult solutions(TrafficInfo start, TrafficInfo end, boolean subway) {
		// Always plans with the LESS_TIME tactic against the app's transfer URL; subway decides
		// whether metro lines are offered.
		return TrafficTransferUtil.excuteTransferAnalyst(RuntimeEnvironment.getApplication(), ServerURL.url_mapTraffic,
				TransferTactic.LESS_TIME, start, end, subway);
	}

	private static List<SinglePath> scheme(TrafficTransferUtil.SolutionsResult result, int i) {
		// The scheme's group name at index i is the key into pathsResults.
		return result.pathsResults.get(result.groupNames.get(i)).paths;
	}

	private static String texts(ViewGroup group, int id) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			// With id 0 each child itself is checked, otherwise the view with that id inside each
			// child. Every text found is followed by '|'.
			View v = id == 0 ? group.getChildAt(i) : group.getChildAt(i).findViewById(id);
			if (v instanceof TextView) {
				sb.append(((TextView) v).getText()).append('|');
			}
		}
		return sb.toString();
	}

	private static int lines(MapView map) {
		int n = 0;
		for (Overlay o : map.getOverlays()) {
			n += o instanceof LineOverlay ? 1 : 0;
		}
		return n;
	}

	private static List<String> spoken() {
		// Reads the spoken text of the most recently created TextToSpeech instance.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a button of the latest dialog. */
	private static void press(int which) {
		dialog().getButton(which).performClick();
		// The main looper is idled so whatever the button posts has run before the test goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String message(AlertDialog dialog) {
		// String.valueOf turns a missing message into "null" instead of failing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void schemeDetailShowsItineraryBusesAndGuidesEachScheme() throws Exception {
		TrafficTransferUtil.SolutionsResult result = solutions(CITY_HALL, MALL, false);
		assertEquals("[1路, 2路→3路]", result.groupNames.toString());
		TransferSolutionsListActivity list = Robolectric.buildActivity(TransferSolutionsListActivity.class,
				new Intent().putExtra("subway", false).putExtra("result", result)).setup().get();
		// Row 1 is the second scheme, 2路→3路, so the detail opens on it and its rows begin with
		// those lines.
		shadowOf((ListView) list.findViewById(R.id.listView_result)).performItemClick(1);
		MapDisplayTransferSolutionDetailActivity detail = Robolectric.buildActivity(MapDisplayTransferSolutionDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		final LinearLayout rows = (LinearLayout) detail.findViewById(R.id.lv_changeResult);
		assertTrue(texts(rows, R.id.tv_linename), texts(rows, R.id.tv_linename).startsWith("2路|3路|"));
		MapView map = (MapView) detail.findViewById(R.id.mapview);
		// After 1.5 s of looper time the map holds one line overlay per path of the scheme shown.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals(scheme(result, 1).size(), lines(map));

		// the first scheme's page: its rows, stops between, live buses and map
		ViewPager pager = find(detail.findViewById(R.id.view_layout), ViewPager.class, null);
		pager.setCurrentItem(0);
		assertTrue(texts(rows, R.id.textView1).startsWith("市政府|步行270米|"));
		// Child 2 is the first ride row, after the start row and the 270 m walk row.
		final View ride = rows.getChildAt(2);
		// Live buses and passed stops are filled in asynchronously, so the test waits for both.
		AppTestSupport.waitFor(() -> ((ViewGroup) ride.findViewById(R.id.layout_bus)).getChildCount() > 0
				&& ((TextView) ride.findViewById(R.id.tv_pass)).length() > 0);
		assertEquals("1路", ((TextView) ride.findViewById(R.id.tv_linename)).getText().toString());
		assertEquals("百货大楼\n", ((TextView) ride.findViewById(R.id.tv_pass)).getText().toString());
		assertEquals("开往 火车站", ((TextView) ride.findViewById(R.id.tv_lineinfo)).getText().toString());
		assertEquals("2站", ((TextView) ride.findViewById(R.id.cb_num)).getText().toString());
		// at noon 1路 has buses at its 1st (standing), 3rd (just left the boarding stop) and 6th stop
		assertEquals("2站|", texts((ViewGroup) ride.findViewById(R.id.layout_bus), 0));
		assertEquals(scheme(result, 0).size(), lines(map));
		// After six zoom-ins, a tap at the centre is sent as a down event at time 0 and an up
		// event at time 50 ms. The walk segment it hits is reported as a toast.
		for (int i = 0; i < 6; i++) {
			detail.findViewById(R.id.btn_zoomin).performClick();
		}
		map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, 1, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		assertEquals("步行270米", ShadowToast.getTextOfLatestToast());

		// each page's navigator guides its own scheme
		for (int i = 0; i < 2; i++) {
			pager.setCurrentItem(i);
			navigator(pager, i).performClick();
			Intent guide = shadowOf(detail).getNextStartedActivity();
			assertEquals(MapDisplayFromTransferSolutionDetailActivity.class.getName(), guide.getComponent().getClassName());
			// Each navigator starts guidance in automatic mode with its own page's scheme, checked
			// through the line name of the second segment.
			assertTrue(guide.getBooleanExtra("isAutoTransfer", false));
			@SuppressWarnings("unchecked")
			List<SinglePath> paths = (List<SinglePath>) guide.getSerializableExtra("paths");
			assertEquals(scheme(result, i).get(1).lineName, paths.get(1).lineName);
		}
		LocationManager lm = (LocationManager) detail.getSystemService(Context.LOCATION_SERVICE);
		// With both GPS and network providers off, the navigator opens the location settings
		// instead of guidance.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		navigator(pager, 1).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(detail).getNextStartedActivity().getAction());
	}

	/** The first view of that class (and text, unless null) under root. */
	static <T extends View> T find(View root, Class<T> c, String text) {
		// Searches depth first and returns the first match. When text is given, c must be a
		// TextView type, since the root is cast to compare its text.
		if (c.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return c.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), c, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View navigator(ViewPager pager, int page) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			// Pages are found by their title 乘车方案 with page + 1 appended, not by child position in
			// the pager.
			if (("乘车方案" + (page + 1)).equals(((TextView) v.findViewById(R.id.textView1)).getText().toString())) {
				return v.findViewById(R.id.iv_navigator);
			}
		}
		throw new AssertionError("no page " + page);
	}

	/** Opens guided navigation of a scheme as its navigator does (speech toggled off if silent), lets its 3 s pass. */
	private static ActivityController<MapDisplayFromTransferSolutionDetailActivity> guide(List<SinglePath> paths, boolean silent) {
		// The paths are copied into an ArrayList so the intent extra is serializable.
		ActivityController<MapDisplayFromTransferSolutionDetailActivity> nav = Robolectric.buildActivity(MapDisplayFromTransferSolutionDetailActivity.class,
				new Intent().putExtra("paths", new ArrayList<SinglePath>(paths)).putExtra("isAutoTransfer", true)).setup();
		if (silent) {
			nav.get().findViewById(R.id.ll_remind_get_off).performClick();
		}
		// The guidance's 3 s delay is passed on the main looper before the caller goes on.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		return nav;
	}

	/** Follows the walk navigation that nav started. */
	private static ActivityController<GaoDeBasicWalkNaviActivity> walk(MapDisplayFromTransferSolutionDetailActivity nav) {
		// Walk navigation is started for a result, so its intent is taken from the queue of
		// activities started for a result.
		Intent intent = shadowOf(nav).getNextStartedActivityForResult().intent;
		ActivityController<GaoDeBasicWalkNaviActivity> walk = Robolectric.buildActivity(GaoDeBasicWalkNaviActivity.class, intent).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return walk;
	}

	/** Ends the walk navigation with its own back button, as the walker does at its end. */
	private static void endWalk(MapDisplayFromTransferSolutionDetailActivity nav, ActivityController<GaoDeBasicWalkNaviActivity> walk) {
		// The walk screen's back button asks for confirmation first; only the positive button
		// finishes it.
		find(walk.get().getWindow().getDecorView(), TextView.class, "返回").performClick();
		assertEquals("确定退出导航?", message(dialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(walk.get().isFinishing());
		// The walk's result is handed back to guidance by hand, then 2 s of looper time lets
		// guidance take its next step.
		shadowOf(nav).receiveResult(walk.getIntent(), shadowOf(walk.get()).getResultCode(), null);
		walk.pause().stop().destroy();
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
	}

	@Test
	public void guidedNavigationWalksWaitsAndArrives() throws Exception {
		// Scheme 0 from the city hall to the mall is a 270 m walk, then 1路 from 人民广场 to 东城, then a
		// final walk.
		List<SinglePath> paths = scheme(solutions(CITY_HALL, MALL, false), 0);
		MapDisplayFromTransferSolutionDetailActivity nav = guide(paths, false).get();
		endWalk(nav, walk(nav));
		assertTrue(spoken().contains("步行前往目的地，全程约270米"));
		AlertDialog wait = dialog();
		// The dialog first shows a placeholder until the live bus answer arrives; at noon the
		// nearest bus is two stops away.
		AppTestSupport.waitFor(() -> !"请乘坐公交".equals(message(wait)));
		assertEquals("最近车辆距离当前站点还有2站,请做好乘车准备", message(wait));
		assertTrue(wait.isShowing());
		AppTestSupport.fix(112.076, 32.685); // at 东城
		assertEquals("1路即将到达东城请做好下车准备", message(dialog()));
		// Reaching 东城 replaces the waiting dialog with the get-off tip and dismisses it.
		assertFalse(wait.isShowing());
		// when the tip has been spoken, the last walk follows, and its end is the trip's
		endWalk(nav, walk(nav));
		// The trip's last three spoken texts are the get-off tip, the final walk and the arrival
		// message.
		assertEquals("[1路即将到达东城请做好下车准备, 步行前往目的地，全程约270米, 到达终点目的地，自动导航结束！]",
				spoken().subList(spoken().size() - 3, spoken().size()).toString());
	}

	@Test
	public void silentGuidanceMovesOnAfterArrivalAndEndsAndBackAsksFirst() throws Exception {
		List<SinglePath> paths = fromPeoplesSquare();
		// From 人民广场 the scheme starts with the ride itself, so guidance goes straight to waiting
		// for 1路.
		assertEquals("[1路, 步行270米]", "[" + paths.get(0).path + ", " + paths.get(1).path + "]");
		int said = spoken().size();
		MapDisplayFromTransferSolutionDetailActivity nav = guide(paths, true).get();
		assertEquals("语音播报已关闭", ((TextView) nav.findViewById(R.id.tv_remind_get_off)).getText().toString());
		AlertDialog wait = dialog();
		AppTestSupport.waitFor(() -> !"请乘坐公交".equals(message(wait)));
		AppTestSupport.fix(112.076, 32.685);
		assertEquals("1路即将到达东城请做好下车准备", message(dialog()));
		// With speech off, the get-off tip is shown but nothing more is spoken.
		assertEquals(said, spoken().size());
		// 10 s of looper time after arriving lets guidance start the final walk on its own.
		ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);

		ActivityController<GaoDeBasicWalkNaviActivity> walk = walk(nav);
		// Back in the walk screen asks to leave automatic guidance; the negative button keeps the
		// walk running.
		walk.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定退出自动导航?", message(dialog()));
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(walk.get().isFinishing());
		endWalk(nav, walk);
		assertEquals("到达终点目的地，自动导航结束！", ShadowToast.getTextOfLatestToast());

		// Back in guidance asks the same, and the screen finishes only after the positive button.
		nav.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定退出自动导航?", message(dialog()));
		assertFalse(nav.isFinishing());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(nav.isFinishing());
	}

	private static List<SinglePath> fromPeoplesSquare() {
		return scheme(solutions(TransferPlanningTest.place("人民广场(公交站点)", 112.064, 32.685), MALL, false), 0);
	}

	@Test
	public void guidanceGoesOnWithTheScreenOff() throws Exception {
		ActivityController<MapDisplayFromTransferSolutionDetailActivity> nav = guide(fromPeoplesSquare(), true);
		AlertDialog wait = dialog();
		AppTestSupport.waitFor(() -> !"请乘坐公交".equals(message(wait)));
		// The screen is paused and stopped but not destroyed, as when the display goes off.
		nav.pause().stop();
		AppTestSupport.fix(112.076, 32.685); // at 东城, riding with the screen off
		assertEquals("1路即将到达东城请做好下车准备", message(dialog()));
		ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
		// The final walk is still started while the screen is stopped.
		assertEquals(GaoDeBasicWalkNaviActivity.class.getName(),
				shadowOf(nav.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Brings the guidance screen back to resumed.
		nav.start().resume();
	}

	@Test
	public void waitingGoesOnWhileNoBusIsComing() throws Exception {
		// 12:04:40: the last bus has just left 人民广场, the next leaves 西关 at 12:05
		BusServer.clock = Clock.offset(BusServer.clock, Duration.ofSeconds(280));
		guide(fromPeoplesSquare(), false);
		AlertDialog wait = dialog();
		AppTestSupport.waitFor(() -> !"请乘坐公交".equals(message(wait)));
		assertEquals("暂无车辆信息", message(wait));
		assertEquals("暂无车辆信息", spoken().get(spoken().size() - 1));
		// Another 30 s makes it 12:05:10, after the next bus has left 西关. The 8 s of looper time
		// lets guidance ask again, and the dialog then shows the bus two stops away.
		BusServer.clock = Clock.offset(BusServer.clock, Duration.ofSeconds(30));
		ShadowLooper.idleMainLooper(8000, TimeUnit.MILLISECONDS);
		AppTestSupport.waitFor(() -> "最近车辆距离当前站点还有2站,请做好乘车准备".equals(message(wait)));
	}

	@Test
	public void transferAnswerMapsToSinglePaths() throws Exception {
		List<SinglePath> paths = scheme(solutions(CITY_HALL, MALL, false), 0);
		SinglePath first = paths.get(0), ride = paths.get(1);
		assertTrue(first.isWalk);
		assertEquals("步行270米", first.path);
		// The first walk starts at the city hall's map longitude and ends where the ride starts,
		// within 0.01.
		assertEquals(Double.parseDouble(CITY_HALL.getLng()), first.startPoint.x, 0.01);
		assertEquals(ride.startPoint, ride.points.get(0));
		assertEquals(first.endPoint.x, ride.startPoint.x, 0.01);
		assertEquals("1路|1路|0|0|2|4|3|3|人民广场|东城|火车站|3", ride.path + "|" + ride.lineName + "|" + ride.lineType + "|"
				+ ride.isUpDown + "|" + ride.startIndex + "|" + ride.endIndex + "|" + ride.waitingIndex + "|" + ride.passStopCount
				+ "|" + ride.startStopName + "|" + ride.endStopName + "|" + ride.endStation + "|" + ride.points.size());
		assertEquals(ride.points.get(2), ride.endPoint);

		// metro lines only when asked for; "我的位置" is the current fix
		TrafficInfo me = new TrafficInfo();
		me.setName("我的位置");
		TrafficTransferUtil.SolutionsResult withMetro = solutions(me, TransferPlanningTest.place("大学城", 112.052, 32.695), true);
		assertTrue(withMetro.groupNames.toString(), withMetro.groupNames.contains("地铁1号线"));
		SinglePath metro = withMetro.pathsResults.get("地铁1号线").paths.get(1);
		assertEquals(1, metro.lineType);
		Point2D here = WGSTOGCJ02.transformaspoint2(112.0615, 32.6838);
		// The start of my location matches the fixed point's map latitude within 1.
		assertEquals(here.y, withMetro.pathsResults.get("地铁1号线").paths.get(0).startPoint.y, 1);
		assertFalse(solutions(me, TransferPlanningTest.place("大学城", 112.052, 32.695), false).groupNames.contains("地铁1号线"));

		// With no context and a URL the server does not serve, the analysis returns null.
		assertNull(TrafficTransferUtil.excuteTransferAnalyst(null, ServerURL.url_mapTraffic + "/none", TransferTactic.LESS_TIME, me, MALL, false));
	}
}
