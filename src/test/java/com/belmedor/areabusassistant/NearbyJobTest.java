/*
 * Drives the nearby features from the main screen against the local test server: nearby lines and
 * their arrivals, the nearby-station map and list, a searched station's card, and the place map
 * with its category filter. It borrows SearchJobTest's helpers to build each screen from the
 * intent the previous one started and to read list rows. It adds its own helpers for the station
 * card, map drags and the chosen marker. Network replies arrive asynchronously, so steps wait on
 * adapters and visibilities through AppTestSupport.waitFor.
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
import static com.belmedor.areabusassistant.SearchJobTest.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.belmedor.areabusassistant.activity.AroundStationListActivity;
import com.belmedor.areabusassistant.activity.AroundStationMapActivity;
import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.activity.MainActivity;
import com.belmedor.areabusassistant.activity.NearLineActivity;
import com.belmedor.areabusassistant.activity.PoiMapSearchActivity;
import com.belmedor.areabusassistant.activity.SearchActivity;
import com.belmedor.areabusassistant.activity.StationDetailActivity;
import com.belmedor.areabusassistant.activity.TransferSolutionsListActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.view.MultiStateView.ViewState;
import com.belmedor.areabusassistant.view.MultiStateView;
import com.torrerio.android.maps.DefaultItemizedOverlay;
import com.torrerio.android.maps.MapView;
import com.torrerio.android.maps.OverlayItem;

/** Nearby lines, nearby stations and station query, and the place map, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobTest {

	static {
		// A static initializer runs once when the class loads, before any test of the class.
		AppTestSupport.startServer();
	}

	/** The user by 人民广场 (S03). */
	@Before
	public void setUp() {
		AppTestSupport.locateAt(112.064, 32.685);
	}

	/**
	 * Polls until the list has an adapter, which the screen sets once its query has answered.
	 */
	static void waitForAdapter(final AdapterView<?> list) throws Exception {
		AppTestSupport.waitFor(() -> list.getAdapter() != null);
	}

	/**
	 * Taps the main screen's nearby-lines button and builds the screen it started.
	 */
	static NearLineActivity nearLines() {
		MainActivity main = main();
		main.findViewById(R.id.btn_main_nearline).performClick();
		return next(main, NearLineActivity.class);
	}

	@Test
	public void nearLinesOpenTheirArrivals() throws Exception {
		NearLineActivity near = nearLines();
		waitForAdapter(list(near));
		// Each line has two rows; tapping the second 1路 row starts arrivals with isUpDown 1.
		assertEquals(asList("1路", "1路", "2路", "2路", "地铁1号线", "地铁1号线"), texts(list(near), R.id.tv_line));
		assertTrue(texts(list(near), R.id.tv_lineinfo).get(0).startsWith("最近站点:人民广场|"));
		tapRow(list(near), 1);
		Intent wait = started(near, BusWaitActivity.class);
		assertEquals("1路", wait.getStringExtra("name"));
		assertEquals(1, wait.getIntExtra("isUpDown", 0));
	}

	@Test
	public void nearLinesQueryAgainFromErrorOrEmptyAndShowTenBeforeMore() throws Exception {
		ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo on = network.getActiveNetworkInfo();
		// With no active network the screen shows its error view; the saved network info is put
		// back before the retry.
		shadowOf(network).setActiveNetworkInfo(null);
		NearLineActivity near = nearLines();
		final MultiStateView states = near.findViewById(R.id.multiStateView);
		assertEquals(View.VISIBLE, states.getView(ViewState.ERROR).getVisibility());
		shadowOf(network).setActiveNetworkInfo(on);
		// At this point no station is near, so retrying from the error view ends in the empty
		// view.
		AppTestSupport.locateAt(112.2, 32.8);
		states.getView(ViewState.ERROR).performClick();
		AppTestSupport.waitFor(() -> states.getView(ViewState.EMPTY).getVisibility() == View.VISIBLE);

		// a city with three more lines by 人民广场
		String more = "";
		// Builds three extra line entries, 6路 to 8路, each through stations S02 and S03 and each
		// followed by a comma, passed to cityWith under the key lines.
		for (int i = 6; i < 9; i++) {
			more += "{\"name\":\"" + i + "路\",\"no\":\"" + i + "\",\"begin\":\"06:00\",\"end\":\"21:00\",\"interval\":5,\"stations\":[\"S02\",\"S03\"]},";
		}
		AppTestSupport.cityWith("lines", more);
		try {
			AppTestSupport.locateAt(112.064, 32.685);
			states.getView(ViewState.EMPTY).performClick();
			AppTestSupport.waitFor(() -> states.getView(ViewState.CONTENT).getVisibility() == View.VISIBLE);
			// The added lines bring the rows to 12; ten are shown plus a more row at position 10,
			// 11 in all, and tapping that row shows all 12.
			assertEquals(11, list(near).getAdapter().getCount());
			row(list(near), 10).performClick();
			assertEquals(12, list(near).getAdapter().getCount());
		} finally {
			server.BusServer.start(0, null).stop(0);
		}
	}

	/**
	 * Waits until the card pager has an adapter and is visible, then builds its first page and
	 * reads the text of the given view id.
	 */
	static String card(AroundStationMapActivity map, int id) throws Exception {
		final AdapterView<?> card = map.findViewById(R.id.vPager);
		AppTestSupport.waitFor(() -> card.getAdapter() != null && card.getVisibility() == View.VISIBLE);
		return text(card.getAdapter().getView(0, null, card), id);
	}

	/**
	 * Sends down, move and up at y=200 with all event times 0, so the map sees one horizontal drag
	 * of dx pixels.
	 */
	static void drag(View map, int dx) {
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 + dx, 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + dx, 200, 0));
	}

	/** The title of the marker that the map shows as the chosen station. */
	@SuppressWarnings("unchecked")
	static String chosen(AroundStationMapActivity map) throws Exception {
		// Reads two private fields by reflection, the activity's selectOverlay and that overlay's
		// items list, and takes the first item's title.
		Field overlay = AroundStationMapActivity.class.getDeclaredField("selectOverlay");
		Field items = DefaultItemizedOverlay.class.getDeclaredField("items");
		overlay.setAccessible(true);
		items.setAccessible(true);
		return ((List<OverlayItem>) items.get(overlay.get(map))).get(0).getTitle();
	}

	@Test
	public void nearStationsFollowTheMapAndOpenArrivalsAtTheStation() throws Exception {
		MainActivity main = main();
		main.findViewById(R.id.btn_main_nearstation).performClick();
		final AroundStationMapActivity map = next(main, AroundStationMapActivity.class);
		assertEquals("人民广场", card(map, R.id.tv_name));
		assertTrue(card(map, R.id.tv_address).startsWith("经过线路:1路,2路,地铁1号线,"));
		// Lets a second of main-looper time pass before tapping the map.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		MapView mapView = map.findViewById(R.id.mapview);
		// A tap at this point picks the marker of the station 百货大楼.
		BusWaitJobTest.tap(mapView, 112.070, 32.685);
		assertEquals("百货大楼", chosen(map));
		// moved 360 m west: the stations stay; 720 m: they are those of the new centre
		drag(mapView, 90);
		ShadowLooper.idleMainLooper();
		assertEquals("人民广场", card(map, R.id.tv_name));
		drag(mapView, 90);
		// After the second drag the stations are queried again for the new centre, so the test
		// polls until the card shows 文化宫.
		AppTestSupport.waitFor(() -> "文化宫".equals(card(map, R.id.tv_name)));

		map.findViewById(R.id.btn_list).performClick();
		AroundStationListActivity stations = next(map, AroundStationListActivity.class);
		// The 西关 row is found by its text rather than by a fixed position.
		int west = texts(list(stations), R.id.tv_station).indexOf("西关");
		assertEquals("经过线路:1路", texts(list(stations), R.id.tv_stationinfo).get(west));
		tapRow(list(stations), west);
		StationDetailActivity detail = next(stations, StationDetailActivity.class);
		waitForAdapter(list(detail));
		assertEquals(asList("1路"), texts(list(detail), R.id.tv_result));
		tapRow(list(detail), 0);
		BusWaitActivity wait = BusWaitJobTest.await(next(detail, BusWaitActivity.class));
		assertEquals(View.VISIBLE, row(list(wait), 0).findViewById(R.id.linearlayout2).getVisibility());
	}

	@Test
	public void aSearchedStationShowsItsLinesAndPlansATransferThere() throws Exception {
		SearchActivity search = search(main(), "公园");
		tapRow(list(search), 0);
		final AroundStationMapActivity map = next(search, AroundStationMapActivity.class);
		// A station chosen from search shows a card with its own lines, the search title, and no
		// list button.
		assertEquals("经过线路:2路,5路", card(map, R.id.tv_address));
		assertEquals("南湖公园(公交站点)", text(map, R.id.tv_title));
		assertEquals(View.GONE, map.findViewById(R.id.btn_list).getVisibility());
		AdapterView<?> card = map.findViewById(R.id.vPager);
		View page = card.getAdapter().getView(0, null, card);
		page.findViewById(R.id.btn_xiangqing).performClick();
		// The details button starts station detail with the station id S10; the change button
		// starts the transfer-plan screen asynchronously, hence the wait before building it.
		assertEquals("S10", started(map, StationDetailActivity.class).getStringExtra("stationid"));
		page.findViewById(R.id.btn_change).performClick();
		AppTestSupport.waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
		TransferSolutionsListActivity plans = next(map, TransferSolutionsListActivity.class);
		assertEquals("2路", texts(list(plans), R.id.tv_result).get(0));
	}

	@Test
	public void aPlaceShowsOnItsMapWithThePlacesOfACategory() throws Exception {
		SearchActivity search = search(main(), "公园");
		tapRow(list(search), 1);
		PoiMapSearchActivity place = next(search, PoiMapSearchActivity.class);
		assertEquals("南湖路1号", text(place, R.id.tv_address));
		// In the category panel the second category row lists 公园 first among its kinds; choosing
		// it queries places and toasts their count.
		place.findViewById(R.id.btn_category).performClick();
		ListView categories = place.findViewById(R.id.listView), kinds = place.findViewById(R.id.listView2);
		row(categories, 1).performClick();
		assertEquals("公园", texts(kinds, 0).get(0));
		row(kinds, 0).performClick();
		AppTestSupport.waitFor(() -> "公园:2个".equals(ShadowToast.getTextOfLatestToast()));
		ShadowLooper.idleMainLooper();
		// Tapping the marker at this point fills the card with the 南湖公园 station and the lines
		// through it.
		BusWaitJobTest.tap((MapView) place.findViewById(R.id.mapview), 112.064, 32.675);
		assertEquals("南湖公园(公交站点)", text(place, R.id.tv_name));
		assertEquals("2路,5路", text(place, R.id.tv_address));
	}
}
