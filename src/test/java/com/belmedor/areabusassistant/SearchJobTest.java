package com.belmedor.areabusassistant;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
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
import com.belmedor.areabusassistant.adapter.HistorySearchInfoAdapter;
import com.belmedor.areabusassistant.adapter.SearchResultAdapter;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.PoiInfo;
import com.belmedor.areabusassistant.util.bdyuyin.RecordUtil;

/** Search (job 1) and voice input (job 7), from the main screen; also holds the helpers of issue 4's tests. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

	static {
		AppTestSupport.startServer();
	}

	/** The screen that from started last, built as the system would build it. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The row views of a list (header and footer views included), laid out by its adapter. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static void tapRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	/** The titles that a list shows, one a row. */
	static List<String> texts(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = row(list, i);
			TextView t = v.findViewById(id);
			out.add((t != null ? t : (TextView) v).getText().toString());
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
		final ListView list = search.findViewById(R.id.listView_result);
		list.setAdapter(null);
		((EditText) search.findViewById(R.id.et_inputLine)).setText(text);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		AppTestSupport.waitFor(() -> list.getAdapter() instanceof SearchResultAdapter);
	}

	@Test
	public void searchOpensLinesStationsAndPlaces() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SearchActivity search = search(main, "地铁");
		ListView list = search.findViewById(R.id.listView_result);
		// lines first, then the stations that the map server finds
		assertEquals(Arrays.asList("地铁1号线", "大学城地铁站(公交站点)", "人民广场地铁站(公交站点)", "汽车站地铁站(公交站点)"),
				texts(list, R.id.textView1));
		tapRow(list, 0);
		assertTrue(search.isFinishing());
		Intent line = shadowOf(search).getNextStartedActivity();
		assertEquals(BusWaitActivity.class.getName(), line.getComponent().getClassName());
		assertEquals("地铁1号线", line.getStringExtra("name"));

		search = search(main, "公园");
		list = search.findViewById(R.id.listView_result);
		assertEquals(Arrays.asList("南湖公园(公交站点)", "南湖公园东门"), texts(list, R.id.textView1));
		assertEquals("南湖路1号", ((TextView) row(list, 1).findViewById(R.id.textView2)).getText().toString());
		tapRow(list, 0);
		Intent station = shadowOf(search).getNextStartedActivity();
		assertEquals(AroundStationMapActivity.class.getName(), station.getComponent().getClassName());
		assertEquals(1, station.getIntExtra("tag", 0));
		assertEquals("S10", ((PoiInfo) station.getSerializableExtra("poinfo")).stationId);

		search = search(main, "公园");
		tapRow((ListView) search.findViewById(R.id.listView_result), 1);
		PoiMapSearchActivity place = next(search, PoiMapSearchActivity.class);
		assertEquals(2, place.getIntent().getIntExtra("type", 0));
		assertEquals("南湖公园东门", ((TextView) place.findViewById(R.id.tv_name)).getText().toString());

		// the choices are kept, newest first, above the row that clears them
		search = search(main, null);
		assertEquals(Arrays.asList("南湖公园东门", "南湖公园(公交站点)", "地铁1号线", "清除历史记录"),
				texts((ListView) search.findViewById(R.id.listView_result), R.id.textView1));
	}

	@Test
	public void historyKeepsEachChoiceOnceAndDeletesOneOrAll() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (String text : new String[] { "1", "1", "南湖路" }) {
			SearchActivity search = search(main, text);
			tapRow((ListView) search.findViewById(R.id.listView_result), 0);
		}
		SearchActivity search = search(main, null);
		ListView list = search.findViewById(R.id.listView_result);
		assertEquals(Arrays.asList("南湖路口(公交站点)", "1路", "清除历史记录"), texts(list, R.id.textView1));
		// a history row opens what it holds
		row(list, 1).performClick();
		assertEquals("1路", shadowOf(search).getNextStartedActivity().getStringExtra("name"));

		row(list, 0).findViewById(R.id.imageView_delete).performClick();
		assertEquals(Arrays.asList("1路", "清除历史记录"), texts(list, R.id.textView1));
		list = search(main, null).findViewById(R.id.listView_result);
		assertEquals(Arrays.asList("1路", "清除历史记录"), texts(list, R.id.textView1));
		row(list, 1).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, new HistorySearchInfoAdapter(main).getCount());
	}

	@Test
	public void searchSaysWhenTheBoxIsEmptyNothingMatchesOrThereIsNoNetwork() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SearchActivity search = search(main, null);
		search.findViewById(R.id.btn_refresh).performClick();
		assertEquals("输入框不可为空", ShadowToast.getTextOfLatestToast());

		type(search, "无此站");
		assertEquals(0, ((ListView) search.findViewById(R.id.listView_result)).getAdapter().getCount());
		assertEquals("未匹配出相关数据", ShadowToast.getTextOfLatestToast());

		// with no network the text is not searched
		ListView list = search.findViewById(R.id.listView_result);
		Object shown = list.getAdapter();
		shadowOf(search.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		((EditText) search.findViewById(R.id.et_inputLine)).setText("1");
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertSame(shown, list.getAdapter());
	}

	/** The search box's voice popup, after the user taps the voice entry. */
	static PopupWindow speak(SearchActivity search) {
		ShadowLooper.idleMainLooper();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void recognize(String words) {
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(words)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
	}

	@Test
	public void voiceFillsTheSearchBoxAndOffersARetryWhenItFails() throws Exception {
		java.lang.reflect.Field instance = RecordUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null); // the engine of an earlier test's screen is gone
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_main_voice).performClick();
		SearchActivity search = next(main, SearchActivity.class);
		PopupWindow popup = speak(search);
		assertTrue(popup.isShowing());
		View voice = search.findViewById(R.id.btn_voice);
		assertFalse(voice.isEnabled());

		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		TextView say = popup.getContentView().findViewById(R.id.txt_dialog);
		ImageView retry = popup.getContentView().findViewById(R.id.img_dialog);
		assertEquals("解析失败", say.getText().toString());
		assertEquals(R.drawable.warning, shadowOf(retry.getDrawable()).getCreatedFromResId());
		assertTrue(retry.isEnabled());
		retry.performClick();
		assertEquals("请说话", say.getText().toString());

		recognize("二十五路");
		assertFalse(popup.isShowing());
		assertTrue(voice.isEnabled());
		EditText box = search.findViewById(R.id.et_inputLine);
		assertEquals("25路", box.getText().toString());

		// spoken numbers become the digits of line names
		String[][] spoken = { { "十路", "10路" }, { "二十路", "20路" }, { "十五路", "15路" }, { "三路", "3路" }, { "人民广场", "人民广场" } };
		for (String[] s : spoken) {
			voice.performClick();
			recognize(s[0]);
			assertEquals(s[1], box.getText().toString());
		}
	}
}
