package com.belmedor.areabusassistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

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
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private AppTestSupport() {
	}

	/** Makes sure the server runs; call it first in a test class (static initializer or @Before). */
	public static void startServer() {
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
