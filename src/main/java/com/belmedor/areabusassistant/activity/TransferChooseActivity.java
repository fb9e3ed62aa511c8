/*
 * Lets the user choose the start or end point of a transfer, as given by the "startorend" extra,
 * from a place search, the saved history, the current location or a map screen. Each edit to the
 * text box runs DataUtil.excute_geoSQL on a background thread, and the answer is posted back to
 * the UI thread, sorted and shown. An empty box shows the history list instead. A chosen place
 * goes out in a Constants.updateBroadcast intent that carries "busChangeFragment", startOrEnd and
 * the TrafficInfo, and the screen finishes 100 ms later. A search result is first saved to history
 * if no row has its name.
 */
package com.belmedor.areabusassistant.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torrerio.android.data.GetFeaturesResult;
import com.torrerio.android.maps.Point2D;
import com.torrerio.android.maps.Util;
import com.torrerio.services.components.commontypes.Feature;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.DataUtil;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.bdyuyin.RecordUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class TransferChooseActivity extends BaseActivity implements
		OnClickListener {
	private Context context;

	private Button btnBack;
	private Button btnRefresh;
	private ImageButton btnVoice;
	private EditText editText_place;
	private ListView lvChangeResult;
	private ProgressBar progressBar;

	/**
	 * Holds only the thread started by the refresh button; it is interrupted before a new refresh
	 * query and in onDestroy.
	 */
	private QueryRunnable searchThread;
	/**
	 * Read from the "startorend" extra, or 0 when absent; it is echoed in every broadcast and
	 * passed to the map screen.
	 */
	int startOrEnd;

	/** 查询结果 */
	List<TrafficInfo> likeStations = new ArrayList<TrafficInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer_choose);
		context = this;
		getViews();
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/** 获取控件 */
	private void getViews() {
		editText_place = (EditText) findViewById(R.id.editText_place);
		lvChangeResult = (ListView) findViewById(R.id.listView);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnRefresh = (Button) findViewById(R.id.btn_refresh);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		btnVoice = (ImageButton) findViewById(R.id.btn_voice);
	}

	/** 初始化 */
	private void init() {
		// 语音检索
		btnVoice.setVisibility(View.VISIBLE);
		btnVoice.setOnClickListener(this);
		findViewById(R.id.btn_locaiton).setOnClickListener(this);
		findViewById(R.id.btn_map).setOnClickListener(this);
		editText_place.addTextChangedListener(new TextChange());
		startOrEnd = getIntent().getIntExtra("startorend", 0);

		btnBack.setOnClickListener(this);
		btnRefresh.setVisibility(View.GONE);
		btnRefresh.setOnClickListener(this);
		// The list starts on the history adapter; afterTextChanged swaps between it and
		// TrafficAdapter as the box empties or fills.
		lvChangeResult.setAdapter(new HisLocationInfoAdapter(context,
				startOrEnd));
		lvChangeResult.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes likeStations, matching the rows TrafficAdapter draws; nothing
				// happens while no search results exist.
				if (likeStations != null && likeStations.size() > 0) {
					Log.i("MSG", "setOnItemClickListener  通过搜索获取起始点");
					// A result is saved only when no history row has the same name, so choosing
					// one place twice keeps a single entry.
					if (historyIssaved(likeStations.get(position).getName())) {

					} else {
						finalDb.save(likeStations.get(position));
					}
					exit(likeStations.get(position));
				}
			}
		});
	}

	/**
	 * Builds the condition name = '...' for finalDb and returns true when at least one row
	 * matches. For example, O'Hare becomes O''Hare. A null name concatenates as the text null.
	 */
	private boolean historyIssaved(String name) {
		// 转义单引号，避免拼接的查询条件被破坏
		String escaped = name == null ? null : name.replace("'", "''");
		List<TrafficInfo> list = finalDb.findAllByWhere(TrafficInfo.class,
				"name = '" + escaped + "'");
		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the refresh thread can be reached here, because threads started from
		// afterTextChanged are not kept.
		if (searchThread != null)
			searchThread.interrupt();

		// Stops any voice input that btnVoice may have started through RecordUtil.
		RecordUtil.getInstance(this).cancel();
	}

	/**
	 * Shared by search results and the location button. It does not touch history, so "我的位置" is
	 * never saved there.
	 */
	private void exit(TrafficInfo trafficInfo) {
		// 发送广播
		Intent intent = new Intent(Constants.updateBroadcast);
        intent.putExtra("fragmenttag", "busChangeFragment");
        intent.putExtra("startorend", startOrEnd);
        intent.putExtra("name", trafficInfo);
		context.sendBroadcast(intent);

		// The Handler is created on the calling UI thread, so finish runs on that thread 100 ms
		// after the broadcast is sent.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 100);
	}

	/**
	 * Runs one query per keyword off the UI thread and hands the answer to showQueryResult on the
	 * UI thread.
	 */
	class QueryRunnable extends Thread {
		String keyword;

		public QueryRunnable(String keyword) {
			this.keyword = keyword;
		}

		@Override
		public void run() {
			final GetFeaturesResult queryResult = DataUtil.excute_geoSQL(keyword);
			// interrupted() is the static Thread method, so it checks and clears the flag of
			// whichever thread is running this code.
			if (!interrupted()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The spinner is hidden before the stale check, so it also goes away when
						// an outdated answer is dropped.
						progressBar.setVisibility(View.INVISIBLE);
						// Drops answers for text the box no longer holds. For example, a query for
						// "汽" that returns after the box reads "汽车" is ignored.
						if (!keyword.equals(editText_place.getText().toString())) {
							return;
						}
						if (queryResult != null) {
							// 回调
							showQueryResult(queryResult);
						} else {
							showShortToast("查询失败");
						}
					}
				});
			}
		}
	}

	/**
	 * With no network, shows the error toast and leaves likeStations and the adapter as they were.
	 * Otherwise it rebuilds the list from the features.
	 */
	public void showQueryResult(GetFeaturesResult result) {
		if (!AppUtil.isNetworkAvailable(context)) {
			showShortToast(getString(R.string.net_error));
		} else {
			likeStations.clear();
			if (result != null && result.features != null) {
				for (int i = 0; i < result.features.length; i++) {
					Feature feature = result.features[i];
					String[] fieldValues = feature.fieldValues;
					TrafficInfo trafficInfo = new TrafficInfo();
					// Field 0 is the name, 2 the longitude and 3 the latitude; field 1 is not
					// read.
					trafficInfo.setName(fieldValues[0]);
					trafficInfo.setLng(fieldValues[2]);
					trafficInfo.setLat(fieldValues[3]);
					likeStations.add(trafficInfo);
				}
				// Orders the results by where the keyword first appears in each name. The search
				// text is read once, when the sort starts. At the first index from 0 to 49 where
				// either name contains the keyword, the name that has it there comes first. If
				// both have it at the same index, the shorter name wins. If they are also the same
				// length, "公交站点" names come first, then "地铁站点" names, then the rest, each in
				// plain string order.
				// For example, with the keyword "站", "站前路" (index 0) comes before "汽车站" (index 2).
				// Names with no match before index 50 compare as equal.
				Collections.sort(likeStations, new Comparator<TrafficInfo>() {
					private String searchText = editText_place.getText().toString();

					@Override
					public int compare(TrafficInfo lhs, TrafficInfo rhs) {
						String preSi = lhs.getName();
						String sufSi = rhs.getName();
						for (int i = 0; i < 50; i++) {
							if (i == preSi.indexOf(searchText) && i == sufSi.indexOf(searchText)) {
								if (preSi.length() - sufSi.length() >= 0) {
									if (preSi.length() - sufSi.length() > 0)
										return 1;
									else {
										// 优先展示“公交站点”“地铁站点”
										int rank = rank(preSi) - rank(sufSi);
										return rank != 0 ? rank : preSi.compareTo(sufSi);
									}
								} else
									return -1;
							} else if (i == preSi.indexOf(searchText) && i != sufSi.indexOf(searchText)) {
								return -1;
							} else if (i != preSi.indexOf(searchText) && i == sufSi.indexOf(searchText)) {
								return 1;
							}
						}
						return 0;
					}

					private int rank(String name) {
						return name.contains("公交站点") ? 0 : name.contains("地铁站点") ? 1 : 2;
					}
				});
				// A new adapter is set each time; it reads likeStations directly instead of
				// keeping a copy.
				lvChangeResult.setAdapter(new TrafficAdapter(context));
			} else {
				// likeStations was already cleared, so this adapter shows an empty list.
				Toast.makeText(this, "未匹配出相关数据", Toast.LENGTH_LONG).show();
				lvChangeResult.setAdapter(new TrafficAdapter(context));
			}
		}
	}

	class TrafficAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public TrafficAdapter(Context context) {
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Returns just the number of results, with no extra row, unlike the history adapter.
			return likeStations.size() > 0 ? likeStations.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return likeStations.get(position);
		}

		class ViewHolder {
			TextView tvTitle;
			TextView tvMessage;
			public ImageView icon;
			public ImageView imagDelete;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			if (view == null) {
				// 根据自定义的Item布局加载布局
				view = inflater.inflate(R.layout.adapter_traffic, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) view.findViewById(R.id.textView1);
				holder.tvMessage = (TextView) view.findViewById(R.id.textView2);
				holder.icon = (ImageView) view.findViewById(R.id.image_icon);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.icon.setImageResource(R.drawable.icon_search);
			holder.tvTitle.setText(likeStations.get(position).getName());
			holder.tvMessage.setVisibility(View.GONE);

			return view;
		}
	}

	/** 历史搜索 */
	public class HisLocationInfoAdapter extends BaseAdapter {
		/**
		 * Filled by update with at most ten rows, taken from the end of what findAll returns.
		 */
		private List<TrafficInfo> list;
		private Context context;
		LayoutInflater inflater;
		private int startOrEnd;
		private FinalDb finalDb;

		public HisLocationInfoAdapter(Context context, int startOrEnd) {
			this.context = context;
			this.startOrEnd = startOrEnd;
			this.finalDb = AppDBUtil.getAppDBUtil(context).getFinalDb();
			// Loads the history during construction, so the first getCount call already sees the
			// list.
			update();

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Adds one row for the "clear" view when history is not empty. For example, 3 entries
			// give 4 rows, and an empty history gives 0 rows with no clear row.
			return list.size() > 0 ? list.size() + 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		class ViewHolder {
			TextView tvTitle;
			TextView tvMessage;
			public ImageView icon;
			public ImageView imagDelete;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			// The extra last row is the clear view. Clicking it deletes each shown entry from the
			// database and then reloads.
			if (position == list.size()) {
				view = inflater.inflate(R.layout.clear_view, null);
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						for (TrafficInfo info : list) {
							finalDb.delete(info);
						}
						update();
					}
				});
			} else {
				ViewHolder holder = null;
				if (view == null) {
					// 根据自定义的Item布局加载布局
					view = inflater.inflate(R.layout.adapter_historyinfo, null);
					holder = new ViewHolder();
					holder.tvTitle = (TextView) view
							.findViewById(R.id.textView1);
					holder.tvMessage = (TextView) view
							.findViewById(R.id.textView2);
					holder.imagDelete = (ImageView) view
							.findViewById(R.id.imageView_delete);
					holder.icon = (ImageView) view
							.findViewById(R.id.image_icon);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}
				holder.icon.setImageResource(R.drawable.icon_search);
				holder.tvTitle.setText(list.get(position).getName());
				holder.tvMessage.setVisibility(View.GONE);
				// position is captured when the row is drawn; the entry goes from both database
				// and list before the rows are redrawn.
				holder.imagDelete.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finalDb.delete(list.get(position));
						list.remove(position);
						notifyDataSetChanged();
					}
				});

				// Sends the same broadcast as exit but does not save again, since the entry
				// already comes from history.
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i("MSG", "HisLocationInfoAdapter  通过搜索获取起始点");
						// 发送广播
						Intent intent = new Intent(Constants.updateBroadcast);
			            intent.putExtra("fragmenttag", "busChangeFragment");
			            intent.putExtra("startorend", startOrEnd);
			            intent.putExtra("name", list.get(position));
						context.sendBroadcast(intent);

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 100);
					}
				});
			}
			return view;
		}

		public void update() {
			// The rows are reversed, so the last ones findAll returns are shown first. For
			// example, with 12 rows the two that findAll returned first end up at the tail and are
			// deleted.
			list = finalDb.findAll(TrafficInfo.class);
			Collections.reverse(list);
			// Entries past ten are removed, from both the database and the list.
			while (list.size() > 10) {
				finalDb.delete(list.get(list.size() - 1));
				list.remove(list.size() - 1);
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			// An empty box only shows a toast and starts no query.
			if (TextUtils.isEmpty(editText_place.getText().toString())) {
				showShortToast("输入框不可为空");
				return;
			}
			progressBar.setVisibility(View.VISIBLE);
			// 查询前，先中断线程
			if (searchThread != null)
				searchThread.interrupt();
			searchThread = new QueryRunnable(editText_place.getText()
					.toString());
			searchThread.start();
			break;
		case R.id.btn_voice:
			// Passes the edit box and the voice button to RecordUtil, which handles recording from
			// here on.
			RecordUtil.getInstance(context).bindEditText(editText_place,
					btnVoice);
			break;
		case R.id.btn_map:
			// flag 4 together with startorend opens the map for choosing this point;
			// onActivityResult handles the reply.
			intent = new Intent(context, MapDisplayActivity.class);
			intent.putExtra("flag", 4);
			intent.putExtra("startorend", startOrEnd);
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_locaiton:
			// With no GCJ02 fix yet, only a toast is shown and the screen stays open.
			if (LocationUtil.geoPointGCJ02 == null) {
				showShortToast("定位失败");
				return;
			}
			TrafficInfo trafficInfo = new TrafficInfo();
			trafficInfo.setName("我的位置");
			// Converts the GCJ02 longitude and latitude to Mercator x and y, which are stored as
			// strings in the lng and lat fields.
			Point2D mapPoint = Util.lonLat2Mercator(
					LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y);
			trafficInfo.setLng(mapPoint.x + "");
			trafficInfo.setLat(mapPoint.y + "");
			exit(trafficInfo);
			break;
		default:
			break;
		}
	}

	class TextChange implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable edit) {
			// An empty box rebuilds the history adapter, so entries saved or deleted since the
			// last time are shown. Any other text starts a new query on every change.
			if (TextUtils.isEmpty(edit.toString())) {
				btnRefresh.setVisibility(View.GONE);
				btnVoice.setVisibility(View.VISIBLE);
				lvChangeResult.setAdapter(new HisLocationInfoAdapter(context,
						startOrEnd));
			} else {
				btnRefresh.setVisibility(View.VISIBLE);
				btnVoice.setVisibility(View.GONE);
				// 查询任务
				progressBar.setVisibility(View.VISIBLE);
				// This thread is not stored in searchThread, so neither onDestroy nor the refresh
				// button interrupts it. Each edit starts a separate query; an answer to text that
				// the box no longer holds is dropped when it arrives.
				new Thread(new QueryRunnable(edit.toString())).start();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code closes this screen on RESULT_OK. Any other result leaves it open.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

}
