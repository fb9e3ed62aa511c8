/*
 * Fills in and submits the feedback screen reached from the main screen's button, and reads the
 * toast each outcome leaves. Requests reaching BusServer are counted by their sendMsg action, so a
 * test can tell whether anything was sent. One test points the feedback URL at a closed port to
 * get a network failure, then restores it.
 */
package com.belmedor.areabusassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.belmedor.areabusassistant.activity.FeedBackActivity;
import com.belmedor.areabusassistant.activity.MainActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.util.ServerURL;

import server.BusServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
	}

	private static FeedBackActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_main_feedback).performClick();
		// The intent the main screen started is used to build the feedback screen, because
		// Robolectric does not launch it.
		return Robolectric.buildActivity(FeedBackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Types the three fields, submits, and gives the toast that follows once the answer is in (or at once). */
	private static String submit(final FeedBackActivity screen, String content, String name, String phone) throws Exception {
		((EditText) screen.findViewById(R.id.et_content)).setText(content);
		((EditText) screen.findViewById(R.id.et_name)).setText(name);
		((EditText) screen.findViewById(R.id.et_phone)).setText(phone);
		// Clearing the toasts makes the wait below end only on a toast from this submit.
		ShadowToast.reset();
		screen.findViewById(R.id.tv_submit).performClick();
		AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static int sent() {
		int n = 0;
		for (Map<String, String> r : BusServer.received) {
			// Only sendMsg requests count; any other request sent to the server is left out.
			n += "sendMsg".equals(r.get("action")) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void feedbackFromTheMainScreenIsSentAndAnswered() throws Exception {
		FeedBackActivity screen = open();
		int before = sent();
		assertEquals("提交成功", submit(screen, "3路晚上请加开班次", "张三", "13812345678"));
		assertTrue(screen.isFinishing());
		// The newest request the server has received is taken to be this feedback.
		Map<String, String> r = BusServer.received.get(BusServer.received.size() - 1);
		assertEquals(before + 1, sent());
		assertEquals("张三", r.get("gname"));
		assertEquals("13812345678", r.get("gphone"));
		// The message carries the app and Android versions after a dash, following the typed text.
		assertTrue(r.get("msg"), r.get("msg").startsWith("3路晚上请加开班次——APP version:1.0 Android version: "));
	}

	@Test
	public void eachEmptyFieldAndABadPhoneHaveTheirMessageAndSendNothing() throws Exception {
		FeedBackActivity screen = open();
		int before = sent();
		assertEquals("反馈内容不能为空", submit(screen, "", "张三", "13812345678"));
		assertEquals("反馈人不能为空", submit(screen, "建议", "", "13812345678"));
		assertEquals("联系方式不能为空", submit(screen, "建议", "张三", ""));
		// A 128 prefix and a twelve-digit number both get the format message.
		assertEquals("手机号格式不正确", submit(screen, "建议", "张三", "12812345678"));
		assertEquals("手机号格式不正确", submit(screen, "建议", "张三", "138123456789"));
		assertFalse(screen.isFinishing());
		assertEquals(before, sent());
	}

	@Test
	public void aRefusalAndNoServerHaveTheirMessagesAndLeaveTheScreenUsable() throws Exception {
		FeedBackActivity screen = open();
		// a blank name passes the app's check; the server refuses it
		assertEquals("提交失败", submit(screen, "建议", "  ", "15912345678"));
		assertFalse(screen.isFinishing());
		// The wait dialog must be closed again after a refusal.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		String url = ServerURL.url_feedBack;
		// Binding port 0 picks a free port, and closing it at once leaves nothing listening there,
		// so the request cannot connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		ServerURL.url_feedBack = "http://localhost:" + closed.getLocalPort() + "/WifiBusInterface/transfer/guest!sendMsg.action";
		try {
			assertEquals("网络错误", submit(screen, "建议", "张三", "17712345678"));
		} finally {
			// ServerURL.url_feedBack is static, so it is put back even when the assertion fails.
			ServerURL.url_feedBack = url;
		}
		assertFalse(screen.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
