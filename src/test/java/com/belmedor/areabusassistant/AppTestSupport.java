package com.belmedor.areabusassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import com.belmedor.areabusassistant.util.LocationUtil;

/**
 * Test helper: starts the server replacement once, in-process on a free port, and points the app's
 * settings at it before ServerURL is first read; waits on the main looper for background work.
 */
public final class AppTestSupport {

	static {
		if (System.getProperty("areabus.test_server") == null) {
			try {
				int port = server.BusServer.start(0).getAddress().getPort();
				server.BusServer.pointAppAt(port);
				System.setProperty("areabus.test_server", String.valueOf(port));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private AppTestSupport() {
	}

	/** Makes sure the server runs; call it first in a test class (static initializer or @Before). */
	public static void startServer() {
	}

	/** A GPS fix of the host at lng, lat in WGS-84, as a device gives it. */
	public static void fix(double lng, double lat) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lng);
		l.setLatitude(lat);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's location client started afresh on this test's host, as the loading screen does, with a fix at lng, lat (WGS-84). */
	public static void locateAt(double lng, double lat) {
		LocationUtil.disposeLoction();
		fix(lng, lat);
		LocationUtil.startLoction(RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A report's lng and lat are those of the host's fix at lng, lat, within a few metres. */
	public static void assertReportedAt(Map<String, String> report, double lng, double lat) {
		assertEquals(report.toString(), lng, Double.parseDouble(report.get("lng")), 5e-5);
		assertEquals(report.toString(), lat, Double.parseDouble(report.get("lat")), 5e-5);
	}

	/** Has the server replacement answer from its city with more entries first in its list named key; BusServer.start(0, null) brings the city back. */
	public static void cityWith(String key, String entries) throws IOException {
		String city = new String(AppTestSupport.class.getResourceAsStream("/server/city.json").readAllBytes(), StandardCharsets.UTF_8);
		File file = File.createTempFile("city", ".json");
		Files.write(file.toPath(), city.replace("\"" + key + "\": [", "\"" + key + "\": [" + entries).getBytes(StandardCharsets.UTF_8));
		server.BusServer.start(0, file.getPath()).stop(0);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
