/*
 * Checks the app's handling of push broadcasts sent in the form the push service uses, delivered
 * to the receiver declared in the manifest. Received notifications are stored and appear, newest
 * first, in an open message list. An opened notification starts the message screen in a new task
 * without being stored, and the other three actions store nothing and start nothing.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belmedor.areabusassistant.activity.MainActivity;
import com.belmedor.areabusassistant.activity.custombus.MessageActivity;
import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.Message;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppTestSupport.startServer();
	}

	/** Sends a push broadcast as the push service does (to the receiver of the manifest). */
	private void push(String action, String alert) {
		// The action is the push prefix plus the event name, and the category is the app's
		// package; idling the main looper afterwards delivers the broadcast before push returns.
		Intent intent = new Intent("cn.jpush.android.intent." + action).addCategory(app.getPackageName());
		intent.putExtra("cn.jpush.android.ALERT", alert);
		intent.putExtra("cn.jpush.android.NOTIFICATION_ID", 7);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String row(ListView list, int i) {
		return list.getAdapter().getItem(i).toString();
	}

	@Test
	public void aReceivedNotificationIsStoredAndShownInTheOpenMessageList() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_main_message).performClick();
		MessageActivity screen = Robolectric.buildActivity(MessageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView_result);
		assertEquals(0, list.getAdapter().getCount());

		push("NOTIFICATION_RECEIVED", "3路今日起恢复原线路");
		push("NOTIFICATION_RECEIVED", "5路末班车延至22:00");
		assertEquals(2, list.getAdapter().getCount());
		// The newer notification is first; each row is the alert, a newline, then a time in the
		// form yyyy-MM-dd HH:mm:ss.
		assertTrue(row(list, 0), row(list, 0).matches("5路末班车延至22:00\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(row(list, 1).startsWith("3路今日起恢复原线路\n"));
	}

	@Test
	public void openingANotificationOpensTheMessagesAndOtherActionsAreOnlyLogged() {
		for (String action : new String[] {"REGISTRATION", "MESSAGE_RECEIVED", "CONNECTION"}) {
			push(action, "不存");
		}
		// None of these three actions stored a message or started a screen.
		assertEquals(0, AppDBUtil.getAppDBUtil(app).getFinalDb().findAll(Message.class).size());
		assertNull(shadowOf(app).getNextStartedActivity());

		push("NOTIFICATION_OPENED", "3路今日起恢复原线路");
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("3路今日起恢复原线路", opened.getStringExtra("cn.jpush.android.ALERT"));
		// A start made from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Opening a notification does not store it.
		assertEquals(0, AppDBUtil.getAppDBUtil(app).getFinalDb().findAll(Message.class).size());
	}
}
