/*
 * Checks CrashHandler, which init installs as the default uncaught-exception handler. When a
 * thread dies with an exception, the test expects one crash-*.log in the app's files directory. It
 * also expects the same exception passed exactly once to the handler that was in place before
 * init. setUp must install its recording handler before any init, so that init sees it as the
 * previous handler.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The handler runs on the dying thread; a CopyOnWriteArrayList lets it add entries while the
	 * test thread reads them.
	 */
	private final List<Throwable> handedOn = new CopyOnWriteArrayList<Throwable>();

	@Before
	public void setUp() {
		// the handler that was there before the app's: it records what it is handed
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
	}

	@After
	public void tearDown() {
		// The recording handler is cleared before init runs again, so later tests get a
		// CrashHandler that does not pass exceptions on to this test's list.
		Thread.setDefaultUncaughtExceptionHandler(null);
		CrashHandler.getInstance().init(app);
	}

	private static void crashIn(String threadName, String message) throws InterruptedException {
		Thread t = new Thread(() -> {
			throw new IllegalStateException(message);
		}, threadName);
		t.start();
		// join returns only after the thread, including its uncaught-exception handling, has
		// ended, so the log and the list are ready to check.
		t.join();
	}

	private File[] logs() {
		return app.getFilesDir().listFiles((dir, name) -> name.startsWith("crash-") && name.endsWith(".log"));
	}

	@Test
	public void anUncaughtExceptionIsWrittenToTheCrashLogAndHandedOn() throws Exception {
		CrashHandler.getInstance().init(app);
		crashIn("worker", "线路数据为空");
		assertEquals(1, logs().length);
		String text = new String(Files.readAllBytes(logs()[0].toPath()), "UTF-8");
		assertTrue(text, text.startsWith("thread: worker\njava.lang.IllegalStateException: 线路数据为空\n\tat com.belmedor.areabusassistant.CrashLogTest"));
		assertEquals(1, handedOn.size());
		assertEquals("线路数据为空", handedOn.get(0).getMessage());
	}

	@Test
	public void aSecondInitAndAnUnwritableLogStillHandOnOnce() throws Exception {
		// A plain file stands where the log directory should be, so no log can be written.
		final File notADir = new File(app.getFilesDir(), "plain-file");
		Files.write(notADir.toPath(), new byte[0]);
		CrashHandler.getInstance().init(app);
		// Initialising twice must still pass the exception on only once.
		CrashHandler.getInstance().init(new ContextWrapper(app) {
			@Override
			public File getFilesDir() {
				return notADir;
			}
		});
		crashIn("worker", "写不进");
		assertEquals(0, logs().length);
		assertEquals(1, handedOn.size());
	}
}
