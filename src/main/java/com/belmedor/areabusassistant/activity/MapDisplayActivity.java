/*
 * Map screen with two modes, chosen by the "flag" extra. In mode 4 it overlays a fixed centre
 * icon, starts at the current position, and on OK broadcasts the map centre as a TrafficInfo,
 * which MainActivity's receiver passes to the transfer fragment as the start or end point. In any
 * other mode it draws the line route and its stations, marks and centres on the current station,
 * plots the buses, and redraws them whenever a busstateupdateBroadcast arrives. The receiver is
 * registered only outside mode 4, and onDestroy follows the same rule when unregistering.
 */
package com.belmedor.areabusassistant.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrerio.android.maps.DefaultItemizedOverlay;
import com.torrerio.android.maps.ItemizedOverlay;
import com.torrerio.android.maps.LayerView;
import com.torrerio.android.maps.LineOverlay;
import com.torrerio.android.maps.MapView;
import com.torrerio.android.maps.OverlayItem;
import com.torrerio.android.maps.Point2D;
import com.torrerio.android.maps.Util;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.info.LonLatInfo;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;
import com.belmedor.areabusassistant.view.MyIcon;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图显示
 * flag 0: 线路、站点、当前站点和车辆
 * flag 4: 地图选点(换乘起点或终点)
 */
public class MapDisplayActivity extends BaseActivity implements View.OnClickListener {

	private MapView mapView;
	private int flag;
	/**
	 * This overlay is created only outside mode 4 and stays null in mode 4, where showBuses is
	 * never called.
	 */
	private DefaultItemizedOverlay busOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_display);

		mapView = (MapView) findViewById(R.id.mapview);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		btnOk.setOnClickListener(this);

		LayerView baseLayerView = new LayerView(this);
		baseLayerView.setURL(ServerURL.url_map);
		mapView.addLayer(baseLayerView);
		mapView.getController().setZoom(15);

		flag = getIntent().getIntExtra("flag", 0);
		if (flag == 4) {
			tvTitle.setText("地图选点");
			btnOk.setVisibility(View.VISIBLE);
			// 中心点图标，确定时取地图中心
			((FrameLayout) findViewById(R.id.layout_map)).addView(new MyIcon(this), 1, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The map starts centred on the current GCJ-02 position converted to Mercator, so the
			// centre read on OK is in that same system.
			mapView.getController().setCenter(
					Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
		} else {
			tvTitle.setText(getIntent().getStringExtra("line"));
			btnOk.setVisibility(View.GONE);
			showLine();
			busOverlay = new DefaultItemizedOverlay(getResources().getDrawable(R.drawable.bus));
			busOverlay.setOnClickListener(titleToast);
			mapView.getOverlays().add(busOverlay);
			// The first bus list comes from the intent, and later lists come from the receiver.
			// Both go through showBuses.
			showBuses(getIntent().getStringExtra("busstatelist"));
			registerReceiver(receiver, new IntentFilter(Constants.busstateupdateBroadcast));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.destroy();
		// This mirrors the registration rule in onCreate. Unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		if (flag != 4) {
			unregisterReceiver(receiver);
		}
	}

	/** 线路、站点和当前站点 */
	private void showLine() {
		ArrayList<LonLatInfo> latlon = getIntent().getParcelableArrayListExtra("latlon");
		ArrayList<LonLatInfo> latlonStation = getIntent().getParcelableArrayListExtra("latlon_station");
		ArrayList<String> stations = getIntent().getStringArrayListExtra("station");
		// currentstationnum is 1-based, so for example 3 selects index 2. The default of 1 selects
		// the first station, and a value of 0 or below gives an index that matches no station.
		int current = getIntent().getIntExtra("currentstationnum", 1) - 1;

		List<Point2D> points = new ArrayList<Point2D>();
		for (LonLatInfo info : latlon) {
			// Each route point goes through WGSTOGCJ02.transformaspoint2 before plotting, the same
			// conversion used for station and bus points.
			points.add(WGSTOGCJ02.transformaspoint2(info.lng, info.lat));
		}
		LineOverlay lineOverlay = new LineOverlay();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8);
		paint.setColor(getResources().getColor(R.color.line_color));
		lineOverlay.setLinePaint(paint);
		lineOverlay.setShowPoints(false);
		lineOverlay.setData(points);
		mapView.getOverlays().add(lineOverlay);

		DefaultItemizedOverlay stationOverlay = new DefaultItemizedOverlay(getResources().getDrawable(R.drawable.station_poi));
		stationOverlay.setOnClickListener(titleToast);
		// latlonStation and stations are parallel lists: station i is titled stations.get(i), so
		// stations must be at least as long as latlonStation.
		for (int i = 0; i < latlonStation.size(); i++) {
			Point2D point = WGSTOGCJ02.transformaspoint2(latlonStation.get(i).lng, latlonStation.get(i).lat);
			OverlayItem item = new OverlayItem(point, stations.get(i), "");
			// Only the current station gets the distinct marker and the centring. If no index
			// matches, the map keeps its default centre.
			if (i == current) {
				item.setMarker(getResources().getDrawable(R.drawable.travel_guide_marker));
				mapView.getController().setCenter(point);
			}
			stationOverlay.addItem(item);
		}
		mapView.getOverlays().add(stationOverlay);
	}

	/** 车辆位置，json 为 BusState 列表 */
	private void showBuses(String json) {
		// A null list from Gson is handled by the check below as no buses.
		List<BusState> busStates = new Gson().fromJson(json, new TypeToken<List<BusState>>() {
		}.getType());
		// The overlay is cleared first so each update replaces the bus markers instead of adding
		// to them.
		busOverlay.clear();
		if (busStates != null) {
			for (BusState busState : busStates) {
				// lng and lat are strings. A value that is not numeric throws
				// NumberFormatException here.
				Point2D point = WGSTOGCJ02.transformaspoint2(Double.parseDouble(busState.lng),
						Double.parseDouble(busState.lat));
				busOverlay.addItem(new OverlayItem(point, "车辆" + busState.busNo, ""));
			}
		}
		// The map is redrawn so the changed overlay shows at once.
		mapView.invalidate();
	}

	private ItemizedOverlay.OnClickListener titleToast = new ItemizedOverlay.OnClickListener() {
		@Override
		public void onClicked(ItemizedOverlay overlay, OverlayItem item) {
			showShortToast(item.getTitle());
		}
	};

	/** 等车页面刷新车辆后发来的车辆列表 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showBuses(intent.getStringExtra("busstatelist"));
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_zoomin:
			mapView.zoomIn();
			break;
		case R.id.btn_zoomout:
			mapView.zoomOut();
			break;
		case R.id.btn_ok: {
			// The centre is in the map's Mercator coordinates, so the lng and lat fields set below
			// hold Mercator x and y, not degrees.
			Point2D center = mapView.getCenter();
			TrafficInfo trafficInfo = new TrafficInfo();
			trafficInfo.setName("地图选点");
			trafficInfo.setLng(center.x + "");
			trafficInfo.setLat(center.y + "");
			Intent intent = new Intent(Constants.updateBroadcast);
			intent.putExtra("fragmenttag", "busChangeFragment");
			// startorend is passed back unchanged from the caller's intent. MainActivity's
			// receiver treats 0 as the start point and any other value as the end point.
			intent.putExtra("startorend", getIntent().getIntExtra("startorend", 0));
			intent.putExtra("name", trafficInfo);
			sendBroadcast(intent);
			setResult(RESULT_OK);
			finish();
			break;
		}
		default:
			break;
		}
	}
}
