/*
 * A bus-stop map screen that draws the device location on a tiled map and loads stations in one of
 * two modes chosen by the "tag" extra. In query mode it posts a station id and marks the stations
 * that come back. In around mode it posts the map centre and posts it again whenever a pan ends
 * far from the last query centre. Both queries refill the shared stationInfoList, which feeds the
 * map markers, a one-card gallery offering transfer routing and station details, and the list
 * button. getView must run before initEvent, because initEvent uses the views and overlays that
 * getView creates; location broadcasts move the location marker for as long as the receiver
 * registered in onCreate is active.
 */
package com.belmedor.areabusassistant.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.torrerio.android.maps.DefaultItemizedOverlay;
import com.torrerio.android.maps.ItemizedOverlay;
import com.torrerio.android.maps.LayerView;
import com.torrerio.android.maps.MapView;
import com.torrerio.android.maps.OverlayItem;
import com.torrerio.android.maps.Point2D;
import com.torrerio.android.maps.PointOverlay;
import com.torrerio.android.maps.Util;
import com.torrerio.android.trafficTransferAnalyst.TransferTactic;
import com.belmedor.areabusassistant.base.ActivityStackControlUtil;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.PoiInfo;
import com.belmedor.areabusassistant.info.StationInfo;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.TrafficTransferUtil;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;
import com.belmedor.areabusassistant.view.DetialGallery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

/**
 * Expects the extras "poinfo" (a serializable PoiInfo) and "tag" (an int that should match
 * STATIONQUERY or STATIONAROUND).
 */
public class AroundStationMapActivity extends BaseActivity implements
		View.OnClickListener {

	public static final int STATIONQUERY = 1;// 站点查询

	public static final int STATIONAROUND = 2;// 周边站点

	/**
	 * img_progress is the spinning loading icon used by the nearby query; both images are hidden
	 * in query mode.
	 */
	private ImageView img_progress, img_center;

	/**
	 * The station this screen was opened for; selectPoi, the gallery buttons and the card's
	 * fallback name all read it.
	 */
	private PoiInfo poinfo;

	/**
	 * defaultItemizedOverlay holds one marker per loaded station; selectOverlay holds at most one
	 * item, because selectPoi clears it before adding.
	 */
	private DefaultItemizedOverlay defaultItemizedOverlay, selectOverlay;

	private PointOverlay locationOverlay = new PointOverlay();

	private ProgressDialog dialog;

	private MapView mapView;

	/**
	 * Set from the intent in initEvent and read again in selectPoi to decide whether the selection
	 * is centred.
	 */
	private int tag;

	private DetialGallery stationGallery;

	private Button btnList, btnback;

	/**
	 * Holds a longitude/latitude pair (x is longitude, y is latitude), not Mercator; it is
	 * converted whenever the map is centred on it.
	 */
	private Point2D tempCenterPoint;// 地图中心点

	Intent intent;

	private TextView tv_title;// 标题

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aroundstation_map);
		intent = getIntent();
		poinfo = (PoiInfo) intent.getSerializableExtra("poinfo");
		getView();
		initEvent();
		LocationUtil.startLoction(getApplicationContext());

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.locationBroadcast);
		registerReceiver(receiver, filter);
	}

	/**
	 * Wires listeners, builds the base layer, places the location marker, then starts the query
	 * for the current mode.
	 */
	private void initEvent() {
		stationGallery.setVisibility(View.GONE);
		btnList.setOnClickListener(this);
		findViewById(R.id.location).setOnClickListener(this);
		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		// 标记线路点
		defaultItemizedOverlay
				.setOnClickListener(new ItemizedOverlay.OnClickListener() {

					@Override
					public void onClicked(ItemizedOverlay overlay, OverlayItem item) {
						// The PoiInfo built here carries only a name and a point, with no station
						// id.
						stationGallery.setVisibility(View.VISIBLE);
						// 选中点击的站点
						PoiInfo clicked = new PoiInfo();
						clicked.name = item.getTitle();
						clicked.point2d = item.getPoint();
						selectPoi(clicked);
					}
				});

		mapView.setClickable(true);
		// 添加矢量图层
		LayerView baseLayerView = new LayerView(this);
		baseLayerView.setURL(ServerURL.url_map);
		baseLayerView.setScales(new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0 });
		mapView.addLayer(baseLayerView);
		mapView.setBuiltInZoomControls(false);
		mapView.setCacheSize(150);// 设置地图缓存
		mapView.getController().setZoom(15);
		// The map works in Mercator, so the stored longitude/latitude fix is converted before it
		// is placed.
		locationOverlay.setData(Util.lonLat2Mercator(
				LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
		locationOverlay.setBitmap(BitmapFactory.decodeResource(
				this.context.getResources(), R.drawable.icon_geo));
		// The contains check keeps the same overlay from being added twice.
		if (!mapView.getOverlays().contains(locationOverlay)) {
			mapView.getOverlays().add(locationOverlay);
		}

		tempCenterPoint = new Point2D(LocationUtil.geoPointGCJ02.x,
				LocationUtil.geoPointGCJ02.y);
		// Centring waits 1000 ms and is skipped if this activity is no longer on top of the stack
		// or the map is gone.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ActivityStackControlUtil.getActivityStackControlUtil()
						.currentActivity() == AroundStationMapActivity.this) {
					if (mapView != null) {
						mapView.getController().setCenter(
								Util.lonLat2Mercator(tempCenterPoint.x,
										tempCenterPoint.y));
					}
				}
			}
		}, 1000);

		// The default of 0 matches neither case, so the map opens with no query.
		tag = intent.getIntExtra("tag", 0);
		switch (tag) {
		// Query mode hides the list button and spinner and looks the station up by
		// poinfo.stationId.
		case STATIONQUERY:
			btnList.setVisibility(View.GONE);
			img_progress.setVisibility(View.GONE);
			img_center.setVisibility(View.GONE);
			tv_title.setText("站点查询");
			queryStationById(poinfo.stationId);
			break;
		case STATIONAROUND:
			tv_title.setText("周边站点");
			// The nearby query is sent in WGS84, so the centre is converted first; gcj2wgs returns
			// a map keyed "lon" and "lat".
			Map<String, Double> map = WGSTOGCJ02.gcj2wgs(tempCenterPoint.x,
					tempCenterPoint.y);
			Point2D geoPointWGS84 = new Point2D(map.get("lon"),
					map.get("lat"));
			queryNearStation(geoPointWGS84);// 查询周边站点
			// Only around mode listens for map moves, so only this mode queries again after a pan.
			mapView.addMapViewEventListener(new MapViewEventAdapter());
			break;
		default:
			break;
		}
	}

	/**
	 * Finds the views and creates both overlays and the progress dialog; initEvent depends on all
	 * of them.
	 */
	private void getView() {
		img_progress = (ImageView) findViewById(R.id.img_progress);
		img_center = (ImageView) findViewById(R.id.img_center);
		dialog = new ProgressDialog(context);
		dialog.setMessage("查询中,请稍后...");
		dialog.setCancelable(true);
		stationGallery = (DetialGallery) findViewById(R.id.vPager);
		tv_title = (TextView) findViewById(R.id.tv_title);
		btnList = (Button) findViewById(R.id.btn_list);
		btnback = (Button) findViewById(R.id.btn_back);
		btnback.setOnClickListener(this);
		defaultItemizedOverlay = new DefaultItemizedOverlay(getResources()
				.getDrawable(R.drawable.iconmarka));
		// 图标marker
		selectOverlay = new DefaultItemizedOverlay(getResources().getDrawable(
				R.drawable.travel_guide_marker));
		mapView = (MapView) findViewById(R.id.mapview);
	}

	/**
	 * Releases the map and drops the location receiver.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.destroy();
		}
		unregisterReceiver(receiver);
	}

	/**
	 * Replaces the single highlighted marker with the given point and name, and returns the
	 * gallery to its first page.
	 */
	protected void selectPoi(PoiInfo item) {
		final OverlayItem overlayItem = new OverlayItem(item.point2d, item.name, "");
		overlayItem.setMarker(getResources().getDrawable(
				R.drawable.travel_guide_marker));// 设置图标
		selectOverlay.clear();
		selectOverlay.addItem(overlayItem);
		if (!mapView.getOverlays().contains(selectOverlay)) {
			mapView.getOverlays().add(selectOverlay);
		}
		// 站点查询时将选中站点居中
		if (tag == STATIONQUERY) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (ActivityStackControlUtil
							.getActivityStackControlUtil().currentActivity() == AroundStationMapActivity.this) {
						if (mapView != null) {
							mapView.getController().setCenter(overlayItem.getPoint());
						}
					}
				}
			}, 1000);
		}
		mapView.invalidate();
		// Position 0 is the only page, because MyAdapter reports a count of 1.
		stationGallery.setSelection(0);
	}

	/**
	 * Shows the gallery and redraws one marker per station; each marker's snippet is its list
	 * index as a string, for example "0" for the first station.
	 */
	protected void addMarks(List<StationInfo> items) {
		stationGallery.setVisibility(View.VISIBLE);
		stationGallery.setAdapter(new MyAdapter(items));
		stationGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Whichever page is selected, the activity's own poinfo is the one highlighted.
				selectPoi(poinfo);// 选中当前站点
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Old markers are cleared so that a new query replaces the set instead of adding to it.
		defaultItemizedOverlay.clear();
		for (int i = 0; i < items.size(); i++) {
			StationInfo stationInfo = items.get(i);
			// Each station's longitude and latitude are passed through
			// WGSTOGCJ02.transformaspoint2 to get the marker position.
			Point2D point2d = WGSTOGCJ02.transformaspoint2(
					stationInfo.getLng(), stationInfo.getLat());
			final OverlayItem item = new OverlayItem(point2d,
					stationInfo.getStationName(), i + "");
			item.setMarker(getResources().getDrawable(R.drawable.iconmarka));
			defaultItemizedOverlay.addItem(item);
		}
		if (!mapView.getOverlays().contains(defaultItemizedOverlay)) {
			mapView.getOverlays().add(defaultItemizedOverlay);
		}
		mapView.invalidate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_list:
			// The list button does nothing until a query has loaded at least one station.
			if (stationInfoList == null || stationInfoList.size() < 1) {
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("stations", stationInfoList);
			openActivity(AroundStationListActivity.class, bundle);
			break;
		case R.id.btn_zoomin:// 放大
			mapView.zoomIn();
			break;
		case R.id.btn_zoomout:// 缩小
			mapView.zoomOut();
			break;
		case R.id.location:// 定位
			// Centring on the device location is skipped while there is no fix yet.
			if (LocationUtil.geoPointGCJ02 != null) {
				mapView.getController().setCenter(
						Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x,
								LocationUtil.geoPointGCJ02.y));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the transfer analysis with the LESS_TIME tactic on a worker thread, then handles the
	 * result on the UI thread.
	 */
	private void startQuery(final TrafficInfo startInfo,
			final TrafficInfo endInfo) {
		dialog.show();
		new Thread() {
			// Written by the worker thread and read by the UI runnable, which is posted only after
			// the write.
			TrafficTransferUtil.SolutionsResult solutionsResult;

			public void run() {
				TransferTactic tactic = TransferTactic.LESS_TIME;
				solutionsResult = TrafficTransferUtil.excuteTransferAnalyst(
						context, ServerURL.url_mapTraffic, tactic, startInfo,
						endInfo, true);
				runOnUiThread(new Runnable() {
					public void run() {
						dialog.dismiss();
						// Network availability is checked after the query returns, so an offline
						// query still runs first and only the network-error toast is shown.
						if (!AppUtil.isNetworkAvailable(context)) {
							Toast.makeText(
									context,
									AroundStationMapActivity.this
											.getString(R.string.net_error),
									Toast.LENGTH_SHORT).show();
							return;
						}
						// A walking suggestion takes priority; the walking map opens even if route
						// groups are present.
						if (solutionsResult != null
								&& solutionsResult.suggestWalking) { // 建议步行
							TrafficTransferUtil.openWalkingMapActivity(context,
									startInfo, endInfo);
							return;
						} else if (solutionsResult == null) {
							Toast.makeText(
									context,
									context.getString(R.string.no_transfer),
									Toast.LENGTH_SHORT).show();
							return;
						} else if (solutionsResult == null // 未查询到相关数据
								|| solutionsResult.groupNames.size() < 1
								|| solutionsResult.groupNames.size() != solutionsResult.pathsResults
										.size()) {
							Toast.makeText(context, "未查询到相关数据",
									Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent(context,
								TransferSolutionsListActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("result", solutionsResult);
						intent.putExtras(bundle);
						startActivity(intent);
					};
				});
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * A single-card adapter: every station's line is joined into one string, and one card
	 * describes the selected station.
	 */
	public class MyAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<StationInfo> stationInfoList;
		private StringBuilder lineString = new StringBuilder();

		public MyAdapter(List<StationInfo> stationInfoList) {
			this.stationInfoList = stationInfoList;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each line is followed by a comma, so lines "1" and "2" give "1,2,"; every caller
			// passes a non-empty list.
			for (StationInfo s : stationInfoList) {
				lineString.append(s.getLine() + ",");
			}
		}

		@Override
		public int getCount() {
			// Always one page, however many stations were loaded; only position 0 is ever bound.
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view reuses the holder stored in its tag, which avoids repeated
			// findViewById calls.
			View view = convertView;
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.adapter_station, null);
				holder = new ViewHolder();
				holder.btn_xiangqing = (Button) view
						.findViewById(R.id.btn_xiangqing);
				holder.tvName = (TextView) view.findViewById(R.id.tv_name);
				holder.tvAddress = (TextView) view.findViewById(R.id.tv_address);
				holder.tvLeft = (TextView) view.findViewById(R.id.tvLeft);
				holder.tvRight = (TextView) view.findViewById(R.id.tvRight);
				holder.btn_change = (Button) view.findViewById(R.id.btn_change);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Listeners are set again on every bind, so they always use the current poinfo.
			holder.btn_change.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (LocationUtil.geoPointGCJ02 == null) {
						showShortToast("定位失败");
					} else {
						// The start point carries only a name; the end point takes poinfo's point,
						// with x as lng and y as lat, as strings.
						TrafficInfo startInfo = new TrafficInfo();
						startInfo.setName("我的位置");
						TrafficInfo endInfo = new TrafficInfo();
						endInfo.setName(poinfo.name);
						Point2D point2d = poinfo.point2d;// 当前站点坐标
						endInfo.setLng(point2d.x + "");
						endInfo.setLat(point2d.y + "");
						startQuery(startInfo, endInfo);
					}
				}
			});
			holder.btn_xiangqing.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							StationDetailActivity.class);
					intent.putExtra("stationid", poinfo.stationId);
					intent.putExtra("stationname", poinfo.name);
					startActivity(intent);
				}
			});
			// When the station has no name, the card falls back to the screen's own station name.
			String name = stationInfoList.get(position).getStationName();
			if (TextUtils.isEmpty(name)) {
				name = poinfo.name;
			}
			holder.tvName.setText(name + "");
			// The last character is cut off, so "1,2," from the constructor is shown as "1,2".
			holder.tvAddress.setText("经过线路:"
					+ lineString.toString().trim()
							.substring(0, lineString.length() - 1));
			return view;
		}

		class ViewHolder {
			private TextView tvName, tvAddress, tvLeft, tvRight;

			private Button btn_change, btn_xiangqing;
		}
	}

	/** 监控定位广播 **/
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// The marker moves at once on each location broadcast; adding the overlay and redrawing
		// waits 1500 ms and runs only while this activity is still on top.
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Constants.locationBroadcast)) {
				if (mapView == null) {
					return;
				}
				locationOverlay.setData(Util.lonLat2Mercator(
						LocationUtil.geoPointGCJ02.x,
						LocationUtil.geoPointGCJ02.y));
				locationOverlay.setBitmap(BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon_geo));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (ActivityStackControlUtil
								.getActivityStackControlUtil()
								.currentActivity() == AroundStationMapActivity.this) {
							if (mapView != null) {
								if (!mapView.getOverlays().contains(
										locationOverlay)) {
									mapView.getOverlays()
											.add(locationOverlay);
								}
								mapView.invalidate();
							}
						}
					}
				}, 1500);
			}
		}
	};

	/**
	 * A full turn around the image centre every 1200 ms at constant speed; a repeat count of -1
	 * repeats it without end until stopAnimation.
	 */
	private void startLoadingAnimation() {
		// 图片旋转动画
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1200);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(-1);
		img_progress.setVisibility(View.VISIBLE);
		img_progress.startAnimation(rotate);
	}
	private void stopAnimation(){
		img_progress.clearAnimation();
		// INVISIBLE keeps the icon's layout space, unlike GONE.
		img_progress.setVisibility(View.INVISIBLE);
	}
	// 站点查询
	private void queryStationById(String stationid) {
		AjaxParams params = new AjaxParams();
		params.put("stationId", stationid);
		HttpUtils.getSington(context).post(ServerURL.url_getpassLine, params,
				true, new HttpUtils.ResultCallBack() {
					@Override
					public void onSuccess(Object t) {
						// The dialog shown in onStart is dismissed on both success and failure.
						dialog.dismiss();
						System.out.println(t.toString());
						try {
							Gson gson = new Gson();
							// Any exception falls to the catch and shows the no-data toast,
							// including the one thrown when Gson returns null for a JSON null
							// reply.
							ArrayList<StationInfo> list = gson.fromJson(
									t.toString(),
									new TypeToken<List<StationInfo>>() {
									}.getType());
							if (list.size() > 0) {
								tv_title.setText(poinfo.name + "");
								// The list is cleared and refilled rather than replaced, so every
								// holder of this list object sees the new contents.
								stationInfoList.clear();
								stationInfoList.addAll(list);
								addMarks(stationInfoList);
								selectPoi(poinfo);
							} else {
								showShortToast("未查询到相关数据");
							}
						} catch (Exception e) {
							e.printStackTrace();
							showShortToast("未查询到相关数据");
						}
					}

					@Override
					public void onStart() {
						dialog.show();
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						Toast.makeText(
								context,
								context.getString(R.string.net_error),
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				});

	}
	/**
	 * Shared by both queries, the marker and card builders, and the list button.
	 */
	private ArrayList<StationInfo> stationInfoList = new ArrayList<StationInfo>();// 站点列表

	// 周边站点
	private void queryNearStation(Point2D point2d) {
		AjaxParams params = new AjaxParams();
		params.put("lng", point2d.x+"");
		params.put("lat", point2d.y+"");
		params.put("length", "800");
		HttpUtils.getSington(context).post(ServerURL.url_getNearStation,
				params, true, new HttpUtils.ResultCallBack() {
					@Override
					public void onStart() {
						// The old card is hidden while the new results load.
						stationGallery.setVisibility(View.GONE);
						startLoadingAnimation();
					}

					@Override
					public void onSuccess(Object t) {
						stopAnimation();
						String con = t.toString();
						try {
							Gson gson = new Gson();
							ArrayList<StationInfo> list = gson.fromJson(con, new TypeToken<List<StationInfo>>() {
									}.getType());
							if (list.size() > 0) {
								// A new result replaces the previous station set entirely.
								stationInfoList.clear();
								stationInfoList.addAll(list);
								addMarks(stationInfoList);
								selectPoi(poinfo);
							} else {
								showShortToast("未查询到相关数据");
							}
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
							showShortToast("未查询到相关数据");
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						Toast.makeText(
								context,
								context.getString(R.string.net_error),
								Toast.LENGTH_SHORT).show();
						stopAnimation();
					}
				});
	}

	/**
	 * Only moveEnd acts; the other callbacks are empty or only print.
	 */
	class MapViewEventAdapter implements MapView.MapViewEventListener {

		@Override
		public void longTouch(MapView mapView) {
		}

		@Override
		public void mapLoaded(MapView mapView) {
			System.out.println("地图加载完成");
		}

		@Override
		public void move(MapView mapView) {

		}

		/**
		 * Converts the Mercator centre back to longitude/latitude and measures its distance from
		 * the last query centre with LocationUtil.getDistance.
		 */
		@Override
		public void moveEnd(MapView mapView) {
			Point2D centerPoint2d = mapView.getCenter();
			Point2D point2d = Util.Mercator2lonLat(centerPoint2d.x,
					centerPoint2d.y);
			double dis = LocationUtil.getDistance(tempCenterPoint.x,
					tempCenterPoint.y, point2d.x, point2d.y);
			System.out.println(tempCenterPoint.y + "," + tempCenterPoint.x
					+ "----" + point2d.y + "," + point2d.x + "移动距离:" + dis);
			// If the distance is 620, the centre moves and a new query is sent; if it is 300,
			// nothing changes, so small pans add up until they pass 500 from the last query
			// centre.
			if (dis > 500) {// 移动距离>500重新计算周边站点
				tempCenterPoint = new Point2D(point2d.x, point2d.y);
				Map<String, Double> map = WGSTOGCJ02.gcj2wgs(tempCenterPoint.x, tempCenterPoint.y);
				Point2D geoPointWGS84 = new Point2D(map.get("lon"), map.get("lat"));
				queryNearStation(geoPointWGS84);// 查询周边站点
			}
		}

		@Override
		public void moveStart(MapView mapView) {

		}

		@Override
		public void touch(MapView mapView) {

		}

		@Override
		public void zoomEnd(MapView mapView) {

		}

		@Override
		public void zoomStart(MapView mapView) {

		}
	}

}
