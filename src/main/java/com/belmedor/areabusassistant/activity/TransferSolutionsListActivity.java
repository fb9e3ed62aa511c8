/*
 * Lists the group names of the SolutionsResult passed as the "result" extra. A tap opens
 * MapDisplayTransferSolutionDetailActivity with the whole result and the tapped position.
 * Positions line up because the rows are groupNames in order.
 */
package com.belmedor.areabusassistant.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.areabusassistant.adapter.LineAndStationResultAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.util.TrafficTransferUtil;

/**
 * 换乘方案列表
 */
public class TransferSolutionsListActivity extends BaseActivity implements View.OnClickListener {

	private TrafficTransferUtil.SolutionsResult solutionsResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		((TextView) findViewById(R.id.tv_title)).setText("换乘方案");
		findViewById(R.id.btn_back).setOnClickListener(this);

		// The extra must be present: if it is missing, solutionsResult is null and reading
		// groupNames below throws.
		solutionsResult = (TrafficTransferUtil.SolutionsResult) getIntent().getSerializableExtra("result");
		ListView listView = (ListView) findViewById(R.id.listView_result);
		listView.setAdapter(new LineAndStationResultAdapter(context, solutionsResult.groupNames));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				// The whole result is passed on with the position, and the detail page picks the
				// solution from it.
				bundle.putSerializable("solutionsResult", solutionsResult);
				openActivity(MapDisplayTransferSolutionDetailActivity.class, bundle);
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
