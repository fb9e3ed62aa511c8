/*
 * Shows the lines that pass a station, fetched from the server by the "stationid" extra. The
 * MultiStateView moves from loading to content, empty or error, and tapping the error or empty
 * view runs the query again. Tapping a line opens BusWaitActivity for that line at this station.
 */
package com.belmedor.areabusassistant.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belmedor.areabusassistant.adapter.LineAndStationResultAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.StationInfo;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.view.MultiStateView;
import com.belmedor.areabusassistant.view.MultiStateView.ViewState;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

/**
 * 站点详情：途经线路
 */
public class StationDetailActivity extends BaseActivity implements View.OnClickListener {

	private MultiStateView mMultiStateView;
	private ListView listView;
	/**
	 * passLines is replaced on each response. The click handler indexes it by position, so it must
	 * be the list the adapter's names were built from.
	 */
	private List<StationInfo> passLines = new ArrayList<StationInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_detail);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("stationname"));
		findViewById(R.id.btn_back).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView_result);
		mMultiStateView = (MultiStateView) findViewById(R.id.multiStateView);
		mMultiStateView.getView(ViewState.ERROR).setOnClickListener(this);
		mMultiStateView.getView(ViewState.EMPTY).setOnClickListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				StationInfo info = passLines.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("name", info.getLine());
				// The direction is fixed at 0 and the station number at -1, the value MainActivity
				// also sends when a saved entry has no station number.
				bundle.putInt("isUpDown", 0);
				bundle.putString("stationName", info.getStationName());
				bundle.putInt("stationNum", -1);
				openActivity(BusWaitActivity.class, bundle);
			}
		});
		queryPassLine();
	}

	/** 查询途经该站点的线路 */
	private void queryPassLine() {
		AjaxParams params = new AjaxParams();
		params.put("stationId", getIntent().getStringExtra("stationid"));
		HttpUtils.getSington(context).post(ServerURL.url_getpassLine, params, true, new HttpUtils.ResultCallBack() {
			@Override
			public void onStart() {
				mMultiStateView.setViewState(ViewState.LOADING);
			}

			@Override
			public void onSuccess(Object t) {
				try {
					// A response that cannot be parsed falls back to an empty list, so the check
					// below shows the empty state instead of failing.
					passLines = new Gson().fromJson(t.toString(), new TypeToken<List<StationInfo>>() {
					}.getType());
				} catch (Exception e) {
					e.printStackTrace();
					passLines = new ArrayList<StationInfo>();
				}
				// A null list and a list with no items both end in the empty state. passLines is
				// left non-null for later taps.
				if (passLines == null || passLines.size() < 1) {
					passLines = new ArrayList<StationInfo>();
					mMultiStateView.setViewState(ViewState.EMPTY);
					return;
				}
				// Only the line names go to the adapter, in the same order as passLines, so row
				// positions map back to entries.
				List<String> lines = new ArrayList<String>();
				for (StationInfo info : passLines) {
					lines.add(info.getLine());
				}
				listView.setAdapter(new LineAndStationResultAdapter(context, lines));
				mMultiStateView.setViewState(ViewState.CONTENT);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// The error view is clickable, and onClick retries the query from it.
				mMultiStateView.setViewState(ViewState.ERROR);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		} else {
			// 出错或无数据时点击重新查询
			queryPassLine();
		}
	}
}
