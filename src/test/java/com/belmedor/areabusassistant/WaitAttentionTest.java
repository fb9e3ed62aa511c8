/*
 * Covers wait attention entries end to end. One test adds an entry from AlarmInsertActivity,
 * checks the report to the server and its row on MainActivity, and opens BusWaitActivity at that
 * station. The other toggles the collect control on the arrivals screen, checks that a repeat is
 * refused, and tests the cap of five entries stored in FinalDb. The helpers work through taps:
 * add() picks a row and a tag, listIn() finds the dialog's list, report() searches the server's
 * recorded requests, and stationsOf() waits for the line to load.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.belmedor.areabusassistant.activity.AlarmInsertActivity;
import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.activity.MainActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.BusWaitInfo;

import net.tsz.afinal.FinalDb;

/** Wait attention: stations of a line kept with a tag, reported to the server, listed on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WaitAttentionTest {

	/**
	 * One application context serves the intents and the FinalDb that both tests read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppTestSupport.startServer();
	}

	private AlarmInsertActivity insertList() {
		Intent intent = new Intent(app, AlarmInsertActivity.class).putExtra("alarmflag", 2).putExtra("linename", "1路")
				.putExtra("line_no", "1").putExtra("isupdown", 0).putExtra("stations", GetonReminderTest.line1());
		return Robolectric.buildActivity(AlarmInsertActivity.class, intent).setup().get();
	}

	/** Taps the station's row, then the tag in the dialog that it opens. */
	private static void add(ListView rows, int station, int tag) {
		// A row built with no convertView still has its click handler, which opens the tag dialog
		// read on the next line.
		rows.getAdapter().getView(station, null, rows).performClick();
		ListView tags = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Position and id are both the tag index; add(rows, 3, 3) passes (view, 3, 3).
		tags.performItemClick(tags.getAdapter().getView(tag, null, tags), tag, tag);
	}

	/**
	 * Depth-first search in child order; it returns the first ListView found, or null when there
	 * is none.
	 */
	private static ListView listIn(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		// The instanceof test runs on each pass, so a plain View never enters the loop.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = listIn(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The station list of the arrivals screen, once the line has loaded (1路: six stations). */
	static ListView stationsOf(BusWaitActivity wait) throws Exception {
		final ListView stations = (ListView) wait.findViewById(R.id.listView_result);
		// Waiting for exactly six rows, not just an adapter, means the line's stations have
		// arrived.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stations.getAdapter() != null && stations.getAdapter().getCount() == 6;
			}
		});
		return stations;
	}

	private static Map<String, String> report(String station) {
		// Requests are recorded as the server receives them, so the list is read under its own
		// lock.
		synchronized (server.BusServer.received) {
			for (Map<String, String> r : server.BusServer.received) {
				// The first matching sendWaitAttention for the station is returned; later ones are
				// ignored.
				if ("sendWaitAttention".equals(r.get("action")) && station.equals(r.get("stationName"))) {
					return r;
				}
			}
		}
		return null;
	}

	@Test
	public void taggedAttentionIsReportedAndOpensTheStationFromTheMainScreen() throws Exception {
		// The fix is set before the insert so the report carries these coordinates.
		AppTestSupport.locateAt(112.070, 32.685);
		AlarmInsertActivity insert = insertList();
		// Row 3 is the fourth station, hence stationNo S04 and stationNum 4 in the report below.
		add((ListView) insert.findViewById(R.id.listView_result), 3, 3);
		assertEquals("添加关注成功,可在候车关注中查看", ShadowToast.getTextOfLatestToast());
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return report("百货大楼") != null;
			}
		});
		// A copy is taken so the asserts work on a stable map outside the lock.
		Map<String, String> sent = new HashMap<String, String>(report("百货大楼"));
		assertEquals("1路 1 S04 0 4 0", sent.get("lineName") + " " + sent.get("lineNo") + " " + sent.get("stationNo") + " "
				+ sent.get("isUpDown") + " " + sent.get("stationNum") + " " + sent.get("type"));
		AppTestSupport.assertReportedAt(sent, 112.070, 32.685);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView waits = (ListView) main.findViewById(R.id.lv_buswait);
		// Idling lets the main screen fill its wait list from the stored entries.
		ShadowLooper.idleMainLooper();
		assertEquals("上学  1路  百货大楼  开往火车站", ((TextView) waits.getChildAt(0)).getText().toString());
		waits.performItemClick(waits.getChildAt(0), 0, 0);
		// Tapping the row started BusWaitActivity; it is built from that recorded intent.
		BusWaitActivity wait = Robolectric.buildActivity(BusWaitActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView stations = stationsOf(wait);
		// Only the chosen station's row shows linearlayout2; row 0 keeps it hidden.
		assertEquals(View.VISIBLE, stations.getAdapter().getView(3, null, stations).findViewById(R.id.linearlayout2).getVisibility());
		assertEquals(View.GONE, stations.getAdapter().getView(0, null, stations).findViewById(R.id.linearlayout2).getVisibility());
	}

	@Test
	public void stationBarTogglesAndTheListTakesFiveWithoutRepeats() throws Exception {
		Intent intent = new Intent(app, BusWaitActivity.class).putExtra("name", "1路").putExtra("stationName", "百货大楼");
		ListView stations = stationsOf(Robolectric.buildActivity(BusWaitActivity.class, intent).setup().get());
		View collect = stations.getAdapter().getView(3, null, stations).findViewById(R.id.tv_collect);
		FinalDb db = FinalDb.create(app);
		// Two taps add and then remove the entry, so the store must be empty; the third tap adds
		// it back.
		collect.performClick();
		collect.performClick();
		assertTrue(db.findAll(BusWaitInfo.class).isEmpty());
		collect.performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// An entry added from this bar has no tag prefix, unlike the "上学" row in the other test.
		assertEquals("1路  百货大楼  开往火车站",
				((TextView) ((ListView) main.findViewById(R.id.lv_buswait)).getChildAt(0)).getText().toString());

		ListView rows = (ListView) insertList().findViewById(R.id.listView_result);
		rows.getAdapter().getView(3, null, rows).performClick();
		// Station 3 is already stored, so this tap is refused as a duplicate.
		assertEquals("已添加", ShadowToast.getTextOfLatestToast());
		// Four more stations bring the total to five.
		for (int station : new int[] { 0, 1, 2, 4 }) {
			add(rows, station, 0);
		}
		// A sixth add is refused, and the count below stays at five.
		rows.getAdapter().getView(5, null, rows).performClick();
		assertEquals("候车关注不能超过五个", ShadowToast.getTextOfLatestToast());
		assertEquals(5, db.findAll(BusWaitInfo.class).size());
	}
}
