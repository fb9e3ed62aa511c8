/*
 * Checks the start of the app under Robolectric against the in-process test server. The loading
 * screen fills AllLineInfo.alllines, then starts MainActivity and finishes itself. The main screen
 * comes up with its transfer fragment and main buttons.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.belmedor.areabusassistant.activity.LoadingActivity;
import com.belmedor.areabusassistant.activity.MainActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.fragment.TransferFragment;
import com.belmedor.areabusassistant.info.AllLineInfo;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
	}

	@Test
	public void loadingHandsOverToTheMainScreenWithLinesLoaded() throws Exception {
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Loading runs off the test thread, so the main looper is run until lines arrive, for up
		// to ten seconds.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !AllLineInfo.alllines.isEmpty();
			}
		});
		assertEquals("1", AllLineInfo.alllines.get("1路"));
		// Advances the main looper by 1.5 seconds so posted work due within that time runs,
		// including the start of the next screen.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(loading.isFinishing());

		// Built from the very Intent the loading screen sent, so any extras it carries reach
		// MainActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_transfer) instanceof TransferFragment);
		assertNotNull(main.findViewById(R.id.btn_query));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_main_search).getVisibility());
		assertEquals("周边线路", ((Button) main.findViewById(R.id.btn_main_nearline)).getText().toString());
	}
}
