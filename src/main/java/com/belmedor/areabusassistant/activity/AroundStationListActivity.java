/*
 * Shows the stations passed in the "stations" extra. A tap opens StationDetailActivity with that
 * station's id and name. The same list feeds the adapter and the click handler, so a row's
 * position indexes the matching station.
 */
package com.belmedor.areabusassistant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.areabusassistant.adapter.NearStationAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.StationInfo;

import java.util.ArrayList;

/**
 * 周边站点列表
 */
public class AroundStationListActivity extends BaseActivity implements View.OnClickListener {

	private ArrayList<StationInfo> stations;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		((TextView) findViewById(R.id.tv_title)).setText("周边站点");
		findViewById(R.id.btn_back).setOnClickListener(this);

		// This is an unchecked cast. The extra must be an ArrayList of StationInfo, and if it is
		// missing, stations is null.
		stations = (ArrayList<StationInfo>) getIntent().getSerializableExtra("stations");
		ListView listView = (ListView) findViewById(R.id.listView_result);
		listView.setAdapter(new NearStationAdapter(context, stations));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, StationDetailActivity.class);
				// The keys "stationid" and "stationname" are the ones StationDetailActivity reads
				// for its query and its title.
				intent.putExtra("stationid", stations.get(position).getStationId());
				intent.putExtra("stationname", stations.get(position).getStationName());
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
