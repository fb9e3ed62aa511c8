/*
 * Checks that the app reports the first GPS fix of a run to the local test server's sendLocation
 * action once, and retries a failed report once at most. A run is simulated by resetting
 * LocationUtil's private static isFirstLocate flag, disposing the location client, enabling the
 * GPS provider and building LoadingActivity before feeding a fix. Reports are counted from the
 * server's shared received list, and attempts and failures from log lines under the tag MSG. Both
 * counts span earlier tests, so each test compares with values it takes first. setUp saves the
 * shared report URL and tearDown puts it back.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import com.belmedor.areabusassistant.activity.LoadingActivity;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;

import server.BusServer;

/** The first location fix of a run of the app is reported to ana/sendLocation, with one retry at most. */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {

	/**
	 * The report URL from before the test; tests repoint ServerURL.url_sendLocation to force
	 * failed reports.
	 */
	private String url;

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		url = ServerURL.url_sendLocation;
	}

	@After
	public void tearDown() {
		ServerURL.url_sendLocation = url;
	}

	/** Starts the app as a new process would (its first fix still to come) and gives it a GPS fix. */
	private static void startAppAndFix(double lng, double lat) throws Exception {
		// Setting the private static flag back to true makes the next fix count as the first one
		// of a new run, as in a fresh process.
		Field first = LocationUtil.class.getDeclaredField("isFirstLocate");
		first.setAccessible(true);
		first.setBoolean(null, true);
		LocationUtil.disposeLoction();
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Robolectric.buildActivity(LoadingActivity.class).setup();
		AppTestSupport.fix(lng, lat);
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Counts every sendLocation request the server has recorded, including those of earlier tests.
	 */
	private static int reports() {
		int n = 0;
		for (Map<String, String> r : BusServer.received) {
			n += "sendLocation".equals(r.get("action")) ? 1 : 0;
		}
		return n;
	}

	/** How many report attempts the app logged (sent), and how many it logged as failed. */
	private static int logged(String start) {
		// Counts log lines under tag MSG whose message starts with the given text.
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MSG")) {
			n += item.msg.startsWith(start) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void theFirstFixIsReportedOnce() throws Exception {
		final int before = reports();
		startAppAndFix(112.0700, 32.6880);
		// The report arrives asynchronously, so the test polls until the server has exactly one
		// more.
		AppTestSupport.waitFor(() -> reports() == before + 1);
		Map<String, String> r = BusServer.received.get(BusServer.received.size() - 1);
		assertEquals("0", r.get("type"));
		assertEquals("1.0", r.get("versionCode"));
		AppTestSupport.assertReportedAt(r, 112.0700, 32.6880);

		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS); // the next fix, as the 10 s interval gives
		AppTestSupport.fix(112.0710, 32.6890);
		// The second fix is applied, since the GCJ-02 point converts back to the new longitude
		// within 5e-5 degrees, yet only one attempt is logged and one report received.
		assertEquals(112.0710, WGSTOGCJ02.huoXing2GPS(LocationUtil.geoPointGCJ02).x, 5e-5);
		assertEquals(1, logged("params.getParamString()"));
		assertEquals(before + 1, reports());
	}

	@Test
	public void aFailedReportIsSentAgainOnceAndNoMore() throws Exception {
		final int before = reports();
		// The server does not know this action and answers 404, so the first attempt fails.
		String nowhere = ServerURL.IP_MAIN + "/WifiBusInterface/ana/sendNowhere.action";
		ServerURL.url_sendLocation = nowhere;
		startAppAndFix(112.0640, 32.6850);
		// Restored right after the fix, so the single retry reaches the real action and becomes
		// the one report counted.
		ServerURL.url_sendLocation = url;
		AppTestSupport.waitFor(() -> reports() == before + 1);
		assertEquals(1, logged("result java.io.IOException: HTTP 404"));
		assertEquals("0", BusServer.received.get(BusServer.received.size() - 1).get("type"));

		ServerURL.url_sendLocation = nowhere;
		// A new run with the URL left failing: its first attempt and its one retry both fail,
		// making three 404 lines with the earlier one.
		startAppAndFix(112.0640, 32.6850);
		AppTestSupport.waitFor(() -> logged("result java.io.IOException: HTTP 404") == 3);
		ServerURL.url_sendLocation = url;
		// Waits and runs pending main-looper work so any further retry would have had time to
		// happen; the count staying at 3 and no new report show there is none.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, logged("result java.io.IOException: HTTP 404"));
		assertEquals(before + 1, reports());
	}
}
