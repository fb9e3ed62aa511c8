/*
 * Drives the search screen from the main screen against the local test server: typed and spoken
 * queries, the saved history of choices, and the messages for an empty box, no match and network
 * failure. Its static helpers also serve the other job tests. started and next follow a screen to
 * the one it started, building it from that intent; list, row, tapRow, text and texts read list
 * rows through the adapter. Typing runs a delayed search, so type idles the main looper past the
 * delay and waits for the result adapter. The voice tests clear the recognizer holder and drive
 * Robolectric's shadow speech recognizer.
 */
package com.belmedor.areabusassistant;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import com.belmedor.areabusassistant.activity.AroundStationMapActivity;
import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.activity.MainActivity;
import com.belmedor.areabusassistant.activity.PoiMapSearchActivity;
import com.belmedor.areabusassistant.activity.SearchActivity;
import com.belmedor.areabusassistant.adapter.SearchResultAdapter;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.PoiInfo;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.bdyuyin.RecordUtil;

/** Search and voice input from the main screen; holds helpers that the other job tests share. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

	static {
		AppTestSupport.startServer();
	}

	static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The intent of the screen that from started last, which must be a cls. */
	static Intent started(Activity from, Class<?> cls) {
		// getNextStartedActivity removes the intent it returns, so each started intent can be
		// checked only once; a different screen fails the class-name check.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** That screen, built as the system would build it. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
	}

	static ListView list(Activity a) {
		return a.findViewById(R.id.listView_result);
	}

	/** A row view of a list (header and footer views included) as its adapter makes it. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static void tapRow(ListView list, int position) {
		// Calls the list's item-click listener with the row, its position and that position as the
		// id.
		list.performItemClick(row(list, position), position, position);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The text of each row: that of its view id, or of the row itself. */
	static List<String> texts(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = row(list, i);
			// Rows without the given id fall back to their own text, which requires the row itself
			// to be a TextView.
			out.add(v.findViewById(id) != null ? text(v, id) : ((TextView) v).getText().toString());
		}
		return out;
	}

	static SearchActivity search(MainActivity main, String text) throws Exception {
		main.findViewById(R.id.btn_main_search).performClick();
		SearchActivity search = next(main, SearchActivity.class);
		if (text != null) {
			type(search, text);
		}
		return search;
	}

	static void type(SearchActivity search, String text) throws Exception {
		final ListView list = list(search);
		// Clearing the adapter first means the wait below can only end on the new search's
		// adapter, not a stale one.
		list.setAdapter(null);
		((EditText) search.findViewById(R.id.et_inputLine)).setText(text);
		// Advances the main looper 500 ms so a search started on a typing delay can run.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		AppTestSupport.waitFor(() -> list.getAdapter() instanceof SearchResultAdapter);
	}

	@Test
	public void searchOpensLinesStationsAndPlaces() throws Exception {
		MainActivity main = main();
		SearchActivity search = search(main, "地铁");
		// lines first, then what the map server finds
		assertEquals(asList("地铁1号线", "大学城地铁站(公交站点)", "人民广场地铁站(公交站点)", "汽车站地铁站(公交站点)"),
				texts(list(search), R.id.textView1));
		tapRow(list(search), 0);
		// Choosing a line closes the search screen and starts its arrivals.
		assertTrue(search.isFinishing());
		assertEquals("地铁1号线", started(search, BusWaitActivity.class).getStringExtra("name"));

		search = search(main, "公园");
		assertEquals(asList("南湖公园(公交站点)", "南湖公园东门"), texts(list(search), R.id.textView1));
		tapRow(list(search), 0);
		Intent station = started(search, AroundStationMapActivity.class);
		// A station result starts the station map with tag 1 and the chosen PoiInfo; a place
		// result starts the place map with type 2.
		assertEquals(1, station.getIntExtra("tag", 0));
		assertEquals("S10", ((PoiInfo) station.getSerializableExtra("poinfo")).stationId);

		search = search(main, "公园");
		tapRow(list(search), 1);
		assertEquals(2, started(search, PoiMapSearchActivity.class).getIntExtra("type", 0));

		// the choices are kept, newest first
		assertEquals(asList("南湖公园东门", "南湖公园(公交站点)", "地铁1号线", "清除历史记录"), texts(list(search(main, null)), R.id.textView1));
	}

	@Test
	public void historyKeepsEachChoiceOnceAndDeletesOneOrAll() throws Exception {
		MainActivity main = main();
		// 1 is chosen twice and then 南湖路; the history below holds 1路 only once, newest first.
		for (String text : new String[] { "1", "1", "南湖路" }) {
			SearchActivity search = search(main, text);
			tapRow(list(search), 0);
		}
		// typed, then cleared: Done does not open what the typed text found
		SearchActivity search = search(main, "2");
		EditText box = search.findViewById(R.id.et_inputLine);
		box.setText("");
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(search.isFinishing());

		ListView list = list(search);
		// The last choice comes first, then 1路 once, then the clear-all row.
		assertEquals(asList("南湖路口(公交站点)", "1路", "清除历史记录"), texts(list, R.id.textView1));
		row(list, 1).performClick();
		assertEquals("1路", started(search, BusWaitActivity.class).getStringExtra("name"));

		// The delete icon removes that one entry; a fresh search screen shows the same list, so
		// the removal is saved.
		row(list, 0).findViewById(R.id.imageView_delete).performClick();
		assertEquals(asList("1路", "清除历史记录"), texts(list, R.id.textView1));
		list = list(search(main, null));
		assertEquals(asList("1路", "清除历史记录"), texts(list, R.id.textView1));
		// Row 1 is now the clear-all row, which empties the list and the saved history.
		row(list, 1).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, list(search(main, null)).getAdapter().getCount());
	}

	@Test
	public void searchSaysWhenTheBoxIsEmptyNothingMatchesOrThereIsNoNetwork() throws Exception {
		SearchActivity search = search(main(), null);
		search.findViewById(R.id.btn_refresh).performClick();
		assertEquals("输入框不可为空", ShadowToast.getTextOfLatestToast());

		type(search, "无此站");
		assertEquals(0, list(search).getAdapter().getCount());
		assertEquals("未匹配出相关数据", ShadowToast.getTextOfLatestToast());

		// the server fails to answer: the search stops, and asks again on 搜索
		String lines = ServerURL.url_getAllLines;
		// An unknown path makes the lines request fail; finally restores the URL so the retry and
		// later tests reach the real one.
		ServerURL.url_getAllLines = lines + ".none";
		try {
			((EditText) search.findViewById(R.id.et_inputLine)).setText("2");
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			AppTestSupport.waitFor(() -> search.findViewById(R.id.btn_refresh).getVisibility() == View.VISIBLE);
		} finally {
			ServerURL.url_getAllLines = lines;
		}
		assertEquals(View.INVISIBLE, search.findViewById(R.id.progressBar).getVisibility());
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
		search.findViewById(R.id.btn_refresh).performClick();
		AppTestSupport.waitFor(() -> list(search).getAdapter().getCount() > 0);
		assertEquals("2路", texts(list(search), R.id.textView1).get(0));

		Object shown = list(search).getAdapter();
		// With no active network, typing toasts a network error at once, and after a second of
		// looper time the shown adapter is the same object, so no search ran.
		shadowOf(search.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		((EditText) search.findViewById(R.id.et_inputLine)).setText("1");
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertSame(shown, list(search).getAdapter());
	}

	/** The search screen opened by the main screen's voice entry, listening. */
	static SearchActivity voice() throws Exception {
		java.lang.reflect.Field engine = RecordUtil.class.getDeclaredField("instance");
		engine.setAccessible(true);
		engine.set(null, null); // the one of an earlier test's screens is gone
		MainActivity main = main();
		main.findViewById(R.id.btn_main_voice).performClick();
		SearchActivity search = next(main, SearchActivity.class);
		// Idles the main looper so the screen starts listening and shows its popup before the test
		// acts.
		ShadowLooper.idleMainLooper();
		return search;
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static String heard(SearchActivity search, String words) {
		Bundle results = new Bundle();
		// Hands the recognizer one result string, which the screen writes into the box with spoken
		// numbers as digits.
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(asList(words)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		return ((EditText) search.findViewById(R.id.et_inputLine)).getText().toString();
	}

	@Test
	public void voiceFillsTheSearchBox() throws Exception {
		SearchActivity search = voice();
		assertTrue(popup().isShowing());
		// While listening, the popup shows and the voice button is disabled; a result hides the
		// popup and enables the button again.
		assertFalse(search.findViewById(R.id.btn_voice).isEnabled());
		assertEquals("25路", heard(search, "二十五路"));
		assertFalse(popup().isShowing());
		assertTrue(search.findViewById(R.id.btn_voice).isEnabled());
	}

	@Test
	public void voiceOffersARetryWhenItFailsAndWritesNumbersAsDigits() throws Exception {
		SearchActivity search = voice();
		// ERROR_NO_MATCH shows 解析失败 with the warning image, and tapping that image restarts
		// listening.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		View popup = popup().getContentView();
		ImageView retry = popup.findViewById(R.id.img_dialog);
		assertEquals("解析失败", text(popup, R.id.txt_dialog));
		assertEquals(R.drawable.warning, shadowOf(retry.getDrawable()).getCreatedFromResId());
		retry.performClick();
		assertEquals("请说话", text(popup, R.id.txt_dialog));
		assertEquals("10路", heard(search, "十路"));

		// Each pair is the spoken words and the expected box text: tens, tens with units and
		// single digits become digits, and words without numbers pass unchanged.
		String[][] spoken = { { "二十路", "20路" }, { "十五路", "15路" }, { "三路", "3路" }, { "人民广场", "人民广场" } };
		for (String[] s : spoken) {
			search.findViewById(R.id.btn_voice).performClick();
			assertEquals(s[1], heard(search, s[0]));
		}
	}
}
