/*
 * Runs the whole app against a local HTTP server on a free port and prints what its first real
 * screen shows. The loading screen is built, then the main looper is polled until the line list
 * fills. The clock is then moved past the splash delay, and the activity the loading screen
 * started is built from its own intent. Finally the visible text of that activity's view tree is
 * dumped to standard output.
 */
package com.belmedor.areabusassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.belmedor.areabusassistant.activity.LoadingActivity;
import com.belmedor.areabusassistant.info.AllLineInfo;

/**
 * The README's start command: starts the server replacement, launches the app the way its host
 * does (LoadingActivity under AppContext), lets the 1.5 s splash pass and prints the screen then on
 * top. Not part of the test suite (surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, so the app has to be pointed at the port
		// actually bound, read back from the server's address.
		HttpServer replacement = server.BusServer.start(0);
		server.BusServer.pointAppAt(replacement.getAddress().getPort());
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Polls at most 100 times with 50 ms sleeps, so roughly 5 s at most; it stops as soon as
		// any line has been loaded.
		for (int i = 0; i < 100 && AllLineInfo.alllines.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(loading).getNextStartedActivity();
		// The started intent only names the class, so it is resolved by name and narrowed to an
		// Activity before being built with that same intent.
		Class<? extends Activity> topClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity top = Robolectric.buildActivity((Class<Activity>) topClass, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + top.getClass().getSimpleName() + " (" + AllLineInfo.alllines.size()
				+ " lines loaded from " + System.getProperty("areabus.ip_main") + ")");
		print(top.getWindow().getDecorView(), "");
		replacement.stop(0);
	}

	/**
	 * Walks the tree depth first, skipping whole subtrees whose root is not visible; each level of
	 * nesting adds one space of indent.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + " ");
			}
		}
	}
}
