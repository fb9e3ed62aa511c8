/*
 * Drives transfer planning through the real screens against the local bus server. Each test starts
 * from a main screen reached through the loading screen, with no location fix. It then taps
 * labels, opens the chooser and address screens the app starts, and feeds their results back.
 * Helpers build places in map coordinates, run a search and tap a result, and wait for
 * asynchronously started activities. Assertions check the labels, the toasts, the intents started
 * and the sendTransfer requests the server recorded.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.belmedor.areabusassistant.activity.LoadingActivity;
import com.belmedor.areabusassistant.activity.MainActivity;
import com.belmedor.areabusassistant.activity.MapDisplayActivity;
import com.belmedor.areabusassistant.activity.MapDisplayFromTransferSolutionDetailActivity;
import com.belmedor.areabusassistant.activity.SetCommenAddressActivity;
import com.belmedor.areabusassistant.activity.TransferChooseActivity;
import com.belmedor.areabusassistant.activity.TransferSolutionsListActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.dialog.SimpleListDialog;
import com.belmedor.areabusassistant.fragment.TransferFragment;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.TrafficTransferUtil;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;
import com.torrerio.android.maps.Point2D;

import server.BusServer;

/** Transfer planning from the main screen: choosing ends, home and company, the query. */
@RunWith(RobolectricTestRunner.class)
public class TransferPlanningTest {

	/**
	 * Kept as a controller, not just the activity, so a test can drive the main screen through
	 * pause, stop and destroy.
	 */
	private ActivityController<MainActivity> home;
	private MainActivity main;

	/**
	 * Each test begins with the server started and the location state reset. It then waits until
	 * the line list is loaded and lets 1.5 s of splash time pass. The main screen is built from
	 * the very intent the loading screen started.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.startServer();
		// as a newly started process: no location client and no fix yet
		LocationUtil.disposeLoction();
		LocationUtil.isLocation = false;
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		AppTestSupport.waitFor(() -> !AllLineInfo.alllines.isEmpty());
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		home = Robolectric.buildActivity(MainActivity.class, shadowOf(loading).getNextStartedActivity()).setup();
		main = home.get();
	}

	/** A place as the search gives it: map coordinates of the WGS-84 point. */
	static TrafficInfo place(String name, double lng, double lat) {
		// The converted point is stored as longitude and latitude strings by string concatenation,
		// the form TrafficInfo takes.
		Point2D m = WGSTOGCJ02.transformaspoint2(lng, lat);
		TrafficInfo info = new TrafficInfo();
		info.setName(name);
		info.setLng(m.x + "");
		info.setLat(m.y + "");
		return info;
	}

	private String label(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private TransferFragment fragment() {
		// The transfer fragment is looked up by its container id in the main screen's support
		// fragment manager.
		return (TransferFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout_transfer);
	}

	/** Taps a label of the fragment and opens the chooser it starts. */
	private TransferChooseActivity choose(int labelId, int startOrEnd) {
		// The label reacts to a touch-down event dispatched at its origin, not to a click. The
		// chooser's intent carries startorend, 0 for the start label and 1 for the end label as
		// used below.
		main.findViewById(labelId).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(startOrEnd, intent.getIntExtra("startorend", -1));
		return Robolectric.buildActivity(TransferChooseActivity.class, intent).setup().get();
	}

	/** Types text into a search screen, waits for the results and taps the one at index (-1: none). */
	static ListView search(Activity screen, String text, int index) throws Exception {
		((EditText) screen.findViewById(R.id.editText_place)).setText(text);
		// The wait rejects the history adapter, which the list holds before results arrive, so a
		// non-empty history is not mistaken for search results.
		final ListView list = (ListView) screen.findViewById(R.id.listView);
		AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& !(list.getAdapter() instanceof TransferChooseActivity.HisLocationInfoAdapter));
		// An index of -1 only waits for the results, for tests that check their order. Otherwise
		// the tap must finish the screen within 100 ms of main-looper time.
		if (index >= 0) {
			shadowOf(list).performItemClick(index);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			assertTrue(screen.isFinishing());
		}
		return list;
	}

	private Intent started() throws Exception {
		// The query that starts the next screen answers asynchronously, so this polls until an
		// intent is queued and then takes it.
		AppTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void choosingEnds() throws Exception {
		// The start defaults to my location; choosing an end triggers a query, which with no fix
		// yet only shows the locating toast.
		search(choose(R.id.et_inputEnd, 1), "市政府", 0);
		assertEquals("市政府", label(R.id.et_inputEnd));
		assertEquals("定位中,请稍后操作", ShadowToast.getTextOfLatestToast());

		// Row 0 of the chooser's history is the place searched just before; clicking that row's
		// own view sets it as the start.
		ListView history = (ListView) choose(R.id.et_inputStart, 0).findViewById(R.id.listView);
		history.getAdapter().getView(0, null, history).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("市政府", label(R.id.et_inputStart));

		TransferChooseActivity chooser = choose(R.id.et_inputStart, 0);
		// The map button opens a map screen with flag 4. Its OK result is handed back to the
		// chooser by hand, which then finishes and sets the picked point as the start.
		chooser.findViewById(R.id.btn_map).performClick();
		Intent pick = shadowOf(chooser).getNextStartedActivity();
		assertEquals(4, pick.getIntExtra("flag", 0));
		MapDisplayActivity map = Robolectric.buildActivity(MapDisplayActivity.class, pick).setup().get();
		map.findViewById(R.id.btn_ok).performClick();
		shadowOf(chooser).receiveResult(pick, shadowOf(map).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(chooser.isFinishing());
		assertEquals("地图选点", label(R.id.et_inputStart));

		// The swap button exchanges the two labels, city hall and the map point.
		main.findViewById(R.id.button_change).performClick();
		assertEquals("市政府", label(R.id.et_inputStart));
		assertEquals("地图选点", label(R.id.et_inputEnd));

		// The location button sets the start back to my location.
		choose(R.id.et_inputStart, 0).findViewById(R.id.btn_locaiton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("我的位置", label(R.id.et_inputStart));
	}

	@Test
	public void homeAndCompany() throws Exception {
		// With no home set, tapping home opens the address screen; choosing a result fills the
		// home label and shows its edit icon.
		main.findViewById(R.id.layout_home).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		search(Robolectric.buildActivity(SetCommenAddressActivity.class, intent).setup().get(), "万达广场", 0);
		assertEquals("万达广场", label(R.id.tv_home));
		assertEquals(View.VISIBLE, main.findViewById(R.id.image_homeset).getVisibility());

		// Once a fix exists, tapping a set home plans from my location to home and opens the
		// solutions list.
		AppTestSupport.fix(112.0615, 32.6838);
		main.findViewById(R.id.layout_home).performClick();
		assertEquals("我的位置", label(R.id.et_inputStart));
		assertEquals("万达广场", label(R.id.et_inputEnd));
		assertEquals(TransferSolutionsListActivity.class.getName(), started().getComponent().getClassName());

		// The edit icon opens a list dialog; item 1 reopens the address screen with commonaddress
		// 0, and the new choice replaces the home.
		main.findViewById(R.id.image_homeset).performClick();
		((SimpleListDialog) ShadowDialog.getLatestDialog()).onItemClick(null, null, 1, 0);
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(0, intent.getIntExtra("commonaddress", -1));
		search(Robolectric.buildActivity(SetCommenAddressActivity.class, intent).setup().get(), "新华书店", 0);
		assertEquals("新华书店", label(R.id.tv_home));

		main.findViewById(R.id.layout_company).performClick();
		intent = shadowOf(main).getNextStartedActivity();
		search(Robolectric.buildActivity(SetCommenAddressActivity.class, intent).setup().get(), "第一中学", 0);
		assertEquals("第一中学", label(R.id.tv_company));
		// Item 0 of the company dialog clears the company and hides its edit icon, while the home
		// is left as it was.
		main.findViewById(R.id.image_companyset).performClick();
		((SimpleListDialog) ShadowDialog.getLatestDialog()).onItemClick(null, null, 0, 0);
		assertEquals("", label(R.id.tv_company));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.image_companyset).getVisibility());
		assertEquals("新华书店", label(R.id.tv_home));
	}

	@Test
	public void queryOpensSolutionsKeepsAndReportsThePair() throws Exception {
		// Only server records after this index count, so requests from setUp or earlier steps are
		// ignored.
		int before = BusServer.received.size();
		AppTestSupport.fix(112.0615, 32.6838);
		search(choose(R.id.et_inputEnd, 1), "火车站", 0);
		Intent intent = started();
		TrafficTransferUtil.SolutionsResult result = (TrafficTransferUtil.SolutionsResult) intent.getSerializableExtra("result");
		assertEquals(TransferSolutionsListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("[1路, 2路→3路]", result.groupNames.toString());
		assertEquals("火车站(公交站点)", result.endInfo.getName());

		// Row 1, not row 0, of the main screen's history list holds the start and end pair just
		// queried.
		ListView history = (ListView) main.findViewById(R.id.listView_result);
		TextView row = (TextView) history.getAdapter().getView(1, null, history).findViewById(R.id.textView1);
		assertEquals("我的位置＞火车站(公交站点)", row.getText().toString());
		// The report reaches the server asynchronously, so the test waits for it before reading
		// the start and end names and the reported position.
		AppTestSupport.waitFor(() -> reports(before).size() == 1);
		Map<String, String> report = reports(before).get(0);
		assertEquals("火车站(公交站点)", report.get("endName"));
		assertEquals("我的位置", report.get("startName"));
		AppTestSupport.assertReportedAt(report, 112.0615, 32.6838);

		// After swapping, clicking the history row restores the stored pair, so the start is my
		// location again. It runs a second query and sends a second report.
		main.findViewById(R.id.button_change).performClick();
		shadowOf(history).performItemClick(1);
		assertEquals("我的位置", label(R.id.et_inputStart));
		assertEquals(TransferSolutionsListActivity.class.getName(), started().getComponent().getClassName());
		AppTestSupport.waitFor(() -> reports(before).size() == 2);
		assertEquals(3, history.getAdapter().getCount());
	}

	private static List<Map<String, String>> reports(int from) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		// Works on a copy of the records from index from on, and keeps only those whose action is
		// sendTransfer.
		for (Map<String, String> r : new ArrayList<Map<String, String>>(BusServer.received.subList(from, BusServer.received.size()))) {
			if ("sendTransfer".equals(r.get("action"))) {
				out.add(r);
			}
		}
		return out;
	}

	@Test
	public void fragmentRefusesEmptyEqualAndUnlocatedEnds() throws Exception {
		// Swapping the default ends leaves an empty start and my location as the end, so a query
		// is refused as empty.
		main.findViewById(R.id.button_change).performClick();
		assertEquals("", label(R.id.et_inputStart));
		assertEquals("我的位置", label(R.id.et_inputEnd));
		main.findViewById(R.id.btn_query).performClick();
		assertEquals("输入的站点不能为空", ShadowToast.getTextOfLatestToast());

		// With a real start but my location still unfixed at the end, the query gets only the
		// locating toast.
		fragment().setStart(place("市政府", 112.0615, 32.6838));
		main.findViewById(R.id.btn_query).performClick();
		assertEquals("定位中,请稍后操作", ShadowToast.getTextOfLatestToast());

		// An end at the same coordinates whose name differs by just a space is refused as equal to
		// the start.
		fragment().setEnd(place("市 政府", 112.0615, 32.6838));
		assertEquals("起始站点不能相同", ShadowToast.getTextOfLatestToast());

		// two points picked on the map share their name and are still queried: far from every stop
		TrafficInfo a = place("地图选点", 112.2, 32.8), b = place("地图选点", 112.21, 32.8);
		fragment().setStart(a);
		fragment().setEnd(b);
		// The no-solution toast comes from an asynchronous answer, and no screen is started for
		// it.
		AppTestSupport.waitFor(() -> "没有合适的换乘方案".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void closeEndsWalkAndOfflineQueriesTellTheNetwork() throws Exception {
		// The ends lie close together, so the answer is a single walking path of 200 to 299 m.
		// Guidance opens directly instead of the solutions list.
		fragment().setStart(place("人民广场(公交站点)", 112.064, 32.685));
		fragment().setEnd(place("市政府", 112.0615, 32.6838));
		Intent intent = started();
		assertEquals(MapDisplayFromTransferSolutionDetailActivity.class.getName(), intent.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		List<TrafficTransferUtil.SinglePath> paths = (List<TrafficTransferUtil.SinglePath>) intent.getSerializableExtra("paths");
		assertEquals(1, paths.size());
		assertTrue(paths.get(0).isWalk);
		assertTrue(paths.get(0).path, paths.get(0).path.matches("步行2\\d\\d米"));

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next query shows the network error toast and starts nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		fragment().setEnd(place("火车站(公交站点)", 112.082, 32.685));
		AppTestSupport.waitFor(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void anAnswerAfterTheMainScreenIsGoneOpensNothing() throws Exception {
		fragment().setStart(place("市政府", 112.0615, 32.6838));
		fragment().setEnd(place("火车站(公交站点)", 112.082, 32.685));
		// The query is already running when the screen is destroyed.
		home.pause().stop().destroy();
		// the query's answer comes to the main thread once the screen is gone
		long end = System.currentTimeMillis() + 10000;
		// Sleeps while the main looper has nothing queued, up to 10 s, so the idle below runs the
		// late answer rather than nothing.
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private static List<String> names(ListView list, int count) {
		// Reads the first count items as TrafficInfo names; count must not exceed the adapter's
		// size.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			names.add(((TrafficInfo) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void chooserOrdersResultsByWhereTheKeywordStands() throws Exception {
		ListView list = search(choose(R.id.et_inputStart, 0), "站", -1);
		// Three names have the keyword at index 2 and come first, the longer 汽车站地铁站 after the two
		// shorter ones. 东城(公交站点) has it only at index 5 in its suffix, so it comes last.
		assertEquals("[汽车站(公交站点), 火车站(公交站点), 汽车站地铁站(公交站点), 东城(公交站点)]", names(list, 4).toString());

		// names as long, with the keyword at the same place: bus stops, then metro stops, then the rest
		AppTestSupport.cityWith("places", "[\"北坊商业步行街区\", \"\", 112.06, 32.69], [\"南坊(公交站点)\", \"\", 112.06, 32.69], "
				+ "[\"东坊(地铁站点)\", \"\", 112.06, 32.69], ");
		try {
			list = search(choose(R.id.et_inputStart, 0), "坊", -1);
			assertEquals("[南坊(公交站点), 东坊(地铁站点), 北坊商业步行街区]", names(list, 3).toString());
		} finally {
			// In a finally, so it runs whether the assertion passes or not.
			BusServer.start(0, null).stop(0);
		}
	}

	@Test
	public void aClearedChooserKeepsItsHistory() throws Exception {
		// Searching first puts 市政府 into the history the next chooser shows.
		search(choose(R.id.et_inputEnd, 1), "市政府", 0);
		TransferChooseActivity chooser = choose(R.id.et_inputStart, 0);
		EditText box = chooser.findViewById(R.id.editText_place);
		// The text is cleared right after the search for it starts.
		box.setText("站");
		box.setText("");
		// the answer to "站" comes after the box was cleared
		final View progress = chooser.findViewById(R.id.progressBar);
		// The hidden progress bar marks that the search's answer has been handled.
		AppTestSupport.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
		ListView list = chooser.findViewById(R.id.listView);
		assertTrue(list.getAdapter() instanceof TransferChooseActivity.HisLocationInfoAdapter);
		assertEquals("[市政府]", names(list, 1).toString());
	}
}
