/*
 * Shows one place from the "poiinfo" extra and lets the user search for nearby places by category.
 * Picking a category hides the CategoryView and runs DataUtil.excute_geoSQL on a background
 * thread. The results are then marked on a separate overlay on the UI thread. Both overlays share
 * one click listener, which shows the tapped marker's title and the address kept for it in the
 * addresses map.
 */
package com.belmedor.areabusassistant.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrerio.android.data.GetFeaturesResult;
import com.torrerio.android.maps.DefaultItemizedOverlay;
import com.torrerio.android.maps.ItemizedOverlay;
import com.torrerio.android.maps.LayerView;
import com.torrerio.android.maps.MapView;
import com.torrerio.android.maps.OverlayItem;
import com.torrerio.android.maps.Point2D;
import com.torrerio.services.components.commontypes.Feature;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.PoiInfo;
import com.belmedor.areabusassistant.util.DataUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.view.CategoryView;

import java.util.HashMap;
import java.util.Map;

/**
 * 地点地图：显示所选地点，按分类查找并标注周边地点
 */
public class PoiMapSearchActivity extends BaseActivity implements View.OnClickListener {

	private MapView mapView;
	private TextView tvName, tvAddress;
	private CategoryView categoryView;
	private View progressBar;
	private DefaultItemizedOverlay resultOverlay;
	/** 标注对应的地址 */
	private Map<OverlayItem, String> addresses = new HashMap<OverlayItem, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poi_map_search);

		mapView = (MapView) findViewById(R.id.mapview);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		categoryView = (CategoryView) findViewById(R.id.categoryView);
		progressBar = findViewById(R.id.progressBar);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_category).setOnClickListener(this);

		LayerView baseLayerView = new LayerView(this);
		baseLayerView.setURL(ServerURL.url_map);
		mapView.addLayer(baseLayerView);
		mapView.getController().setZoom(15);

		ItemizedOverlay.OnClickListener showItem = new ItemizedOverlay.OnClickListener() {
			@Override
			public void onClicked(ItemizedOverlay overlay, OverlayItem item) {
				tvName.setText(item.getTitle());
				tvAddress.setText(addresses.get(item));
			}
		};

		// point2d is used directly as the map centre, so it must already be in map coordinates, as
		// MainActivity builds it with lonLat2Mercator.
		PoiInfo poiInfo = (PoiInfo) getIntent().getSerializableExtra("poiinfo");
		((TextView) findViewById(R.id.tv_title)).setText(poiInfo.name);
		tvName.setText(poiInfo.name);
		tvAddress.setText(poiInfo.address);
		DefaultItemizedOverlay poiOverlay = new DefaultItemizedOverlay(getResources().getDrawable(R.drawable.travel_guide_marker));
		addItem(poiOverlay, poiInfo.point2d, poiInfo.name, poiInfo.address);
		poiOverlay.setOnClickListener(showItem);
		mapView.getOverlays().add(poiOverlay);
		mapView.getController().setCenter(poiInfo.point2d);

		// Search results get their own overlay, so clearing them leaves the place's marker in
		// place.
		resultOverlay = new DefaultItemizedOverlay(getResources().getDrawable(R.drawable.iconmarka));
		resultOverlay.setOnClickListener(showItem);
		mapView.getOverlays().add(resultOverlay);

		categoryView.setOnSelectListener(new CategoryView.OnSelectListener() {
			@Override
			public void getValue(String showArea, String showBlock) {
				categoryView.setVisibility(View.GONE);
				// Only showBlock is used, as the search keyword.
				search(showBlock);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.destroy();
	}

	/** 查询在后台线程执行，结果回到主线程标注 */
	private void search(final String keyword) {
		progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				final GetFeaturesResult result = DataUtil.excute_geoSQL(keyword);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The activity may have been closed while the query ran. In that case the
						// result is dropped and the views are not touched.
						if (!isFinishing()) {
							showResult(keyword, result);
						}
					}
				});
			}
		}.start();
	}

	private void showResult(String keyword, GetFeaturesResult result) {
		progressBar.setVisibility(View.GONE);
		// A null result means the query failed, which is kept apart from an empty result.
		if (result == null) {
			showShortToast("查询失败");
			return;
		}
		// The overlay is cleared only after the null check, so a failed query leaves the earlier
		// markers on the map.
		resultOverlay.clear();
		if (result.features == null || result.features.length == 0) {
			showShortToast("未查询到相关数据");
		} else {
			// 字段顺序: 0 名称, 1 地址, 2、3 墨卡托坐标
			for (Feature feature : result.features) {
				String[] values = feature.fieldValues;
				// Fields 2 and 3 are parsed as x and y. A value that is not numeric throws
				// NumberFormatException.
				Point2D point = new Point2D(Double.parseDouble(values[2]), Double.parseDouble(values[3]));
				addItem(resultOverlay, point, values[0], values[1]);
			}
			// For example, keyword K with 12 features shows "K:12个".
			showShortToast(keyword + ":" + result.features.length + "个");
		}
		mapView.invalidate();
	}

	private void addItem(DefaultItemizedOverlay overlay, Point2D point, String name, String address) {
		OverlayItem item = new OverlayItem(point, name, address);
		addresses.put(item, address);
		overlay.addItem(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_category:
			categoryView.setVisibility(categoryView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		default:
			break;
		}
	}
}
