/*
 * Shows a transfer route, handed in as a list of route segments, on a tiled map. Each segment is
 * drawn as a coloured line with a marker, and gets one swipeable card below the map. With the
 * "isAutoTransfer" extra it also guides the user through the segments one by one, tracked by
 * currIndexInTransferPaths. A walking segment opens a walking-navigation screen, and its result
 * advances the index. A bus segment shows a wait dialog and polls the bus-waiting service every 8
 * seconds; a fence at a riding segment's end stop raises an arrival tip, after which the next
 * segment starts (on speech finish, or after 10 s).
 */
package com.belmedor.areabusassistant.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.navi.model.NaviLatLng;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrerio.android.maps.DefaultItemizedOverlay;
import com.torrerio.android.maps.ItemizedOverlay;
import com.torrerio.android.maps.LayerView;
import com.torrerio.android.maps.LineOverlay;
import com.torrerio.android.maps.MapView;
import com.torrerio.android.maps.OverlayItem;
import com.torrerio.android.maps.Point2D;
import com.torrerio.android.maps.PointOverlay;
import com.torrerio.android.maps.Util;
import com.belmedor.areabusassistant.AppContext;
import com.belmedor.areabusassistant.base.ActivityStackControlUtil;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.base.BaseDialog;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.gaode.GaoDeBasicWalkNaviActivity;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.TrafficTransferUtil;
import com.belmedor.areabusassistant.view.AbSlidingPlayView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * Acts as the click listener for the toolbar, zoom, locate and speech-toggle views, and as
 * listener of the speech synthesizer; only onSpeechFinish does any work.
 */
public class MapDisplayFromTransferSolutionDetailActivity extends BaseActivity implements View.OnClickListener, SpeechSynthesizerListener {
	private MapView mapView = null;
	private Button btnBack;
	private TextView tvTitle;
	private Intent intent;
	private LayerView baseLayerView;
	private PointOverlay locationOverlay = new PointOverlay();
	private AbSlidingPlayView mSlidingPlayView;
	private LinearLayout view_layout;
	private DefaultItemizedOverlay defaultItemizedOverlay;
	public static final String GEOFENCE_BROADCAST_ACTION = "com.location.apis.geofencedemo.broadcast";
	private AMapLocationClient mLocationClient;
	private PendingIntent mPendingIntent;/* 添加指定地理围栏事件 */
	private LinearLayout ll_remind_get_off;
	private TextView tv_remind_get_off;
	private ImageView iv_remind_get_off_sep;
	private ImageView iv_remind_get_off_icon;
	private boolean isOpenSpeech = true;//是否开启语音播报
	/**
	 * Set only for the arrival tip, so that finishing that one utterance, and no other, moves
	 * guidance to the next segment.
	 */
	private boolean isArrivedTipSpeaking = false;//到站提醒播报完后提示下一步路况
	private SpeechSynthesizer mTts;
	private BaseDialog ridingBusWaitTipDialog;//换乘提示
	private BaseDialog ridingBusArrivedTipDialog;//换乘提示
	private final int GEOFENCE_INTO = 1111;
	private final int GEOFENCE_LEAVE = 2222;

	// 绘制换乘路线的消息
	private static final int DRAW_TRANSIT_SEARCH_RESULT = 3;

	/**
	 * Interval between bus-waiting polls, and how long each result stays in the wait dialog before
	 * the next request.
	 */
	private static final long ridingBusTipDelayMillis = 8 * 1000;

	private boolean isAutoTransfer = false;
	/**
	 * Stays -1 until detailPathRemind starts the first segment; the fence handler and
	 * detailPathRemindRun read and advance it.
	 */
	public int currIndexInTransferPaths = -1;
	/**
	 * The last bus-waiting request and its callback are kept so that busWaiting can resend the
	 * identical request.
	 */
	private AjaxParams params;
	private HttpUtils.ResultCallBack resultCallBack;
	private ArrayList<TrafficTransferUtil.SinglePath> paths;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View popView = getLayoutInflater().inflate(R.layout.activity_map_display_from_transfer_solution_detail, null);
		setContentView(popView);

		getViews();
		// The app-wide synthesizer gets this activity as its listener, which is how onSpeechFinish
		// learns that the arrival tip has ended.
		mTts = AppContext.mSpeechSynthesizer;
		mTts.setSpeechSynthesizerListener(this);
		if(!AppUtil.isNetworkAvailable(context)){
			Toast.makeText(context, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
		}
		// Read before initEvent, because initIsSpeech and the fence and reminder setup in
		// initEvent branch on it.
		isAutoTransfer = getIntent().getBooleanExtra("isAutoTransfer",false);
		if (isAutoTransfer) {
			// Both tip dialogs exist only in auto mode; detailPathRemind and the fence handler use
			// them without null checks, so they are reached only from auto-mode paths.
			ridingBusWaitTipDialog = BaseDialog.getDialog(this, "", "", "确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ridingBusWaitTipDialog.dismiss();
				}
			});
			ridingBusWaitTipDialog.setCancelable(false);
			ridingBusWaitTipDialog.setCanceledOnTouchOutside(false);
			ridingBusWaitTipDialog.dismiss();

			ridingBusArrivedTipDialog = BaseDialog.getDialog(this, "", "", "确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ridingBusArrivedTipDialog.dismiss();
				}
			});
			ridingBusArrivedTipDialog.setCancelable(false);
			ridingBusArrivedTipDialog.setCanceledOnTouchOutside(false);
			ridingBusArrivedTipDialog.dismiss();

			// Fence alerts are received for as long as the screen exists, so the get-off reminder
			// also comes with the screen off; onDestroy unregisters the receiver.
			IntentFilter fliter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
			fliter.addAction(GEOFENCE_BROADCAST_ACTION);
			registerReceiver(mGeoFenceReceiver, fliter);
		}

		initEvent();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the receiver is registered exactly while
		// this screen is resumed.
		unregisterReceiver(receiver);

	}

	@Override
	public void onResume() {
		super.onResume();
		 IntentFilter filter = new IntentFilter();  
	      filter.addAction(Constants.busstateupdateBroadcast);
	      filter.addAction(Constants.locationBroadcast);  
	      registerReceiver(receiver, filter);  
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes every pending reminder and poll; they go on while the screen is off, but none
		// of them runs once the screen is closed.
		myhander.removeCallbacks(busWaiting);
		myhander.removeCallbacks(detailPathRemindRun);
		myhander.removeCallbacks(fullAutoTransferRemindRun);
		if (mapView != null) {
			mapView.destroy();
		}
		if (isAutoTransfer) {
			unregisterReceiver(mGeoFenceReceiver);
			// A bus-waiting answer still on its way then finds the dialog closed and polls no more.
			ridingBusWaitTipDialog.dismiss();
		}
		if (mLocationClient != null && mPendingIntent != null) {
			mLocationClient.removeGeoFenceAlert(mPendingIntent);
		}
		if (mTts != null) {
			mTts.stop();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result =false;
		// Returning true consumes the back key, so the screen closes only if the user confirms in
		// the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && isAutoTransfer) {
			BaseDialog dialog = BaseDialog.getDialog(this, "导航", "确定退出自动导航?", "确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			}, "取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);

	};
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * TODO 获取控件对象
	 * 
	 */
	private void getViews() {
		btnBack = (Button) findViewById(R.id.btn_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		Drawable drawableBlue = getResources().getDrawable(R.drawable.station_poi);
		// Created here because initEvent attaches its click listener before the route is drawn.
		defaultItemizedOverlay = new DefaultItemizedOverlay(drawableBlue);
		mapView = (MapView) findViewById(R.id.mapview);
		view_layout = (LinearLayout) findViewById(R.id.view_layout);
	}

	/**
	 * TODO 初始化数据
	 */
	@SuppressLint("NewApi")
	private void initEvent() {
		// 设置聚合点击监听
		defaultItemizedOverlay.setOnClickListener(new ItemizedOverlay.OnClickListener() {

			@Override
			public void onClicked(ItemizedOverlay from, OverlayItem item) {

				if (!TextUtils.isEmpty(item.getTitle())) {
					MapDisplayFromTransferSolutionDetailActivity.this.showShortToast(item.getTitle());
				}
			}
		});

		intent = getIntent();
		
		mapView.setClickable(true);
		baseLayerView = new LayerView(this);// 底图层视图，显示地图背景
		baseLayerView.setURL(ServerURL.url_map); // 设置图层视图的地址
		baseLayerView.setScales(new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0 });

		mapView.addLayer(baseLayerView); // 把图层加到MapView里
		mapView.setBuiltInZoomControls(false); // 不显示内置的缩放控件
		mapView.setCacheSize(150);
		
		// Places the user marker at the last known position, converted from lon/lat to the map's
		// Mercator coordinates.
		locationOverlay.setData(Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
		locationOverlay.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_geo));
		if (!mapView.getOverlays().contains(locationOverlay)) {
			mapView.getOverlays().add(locationOverlay);
		}

		btnBack.setOnClickListener(this);
		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		findViewById(R.id.location).setOnClickListener(this);
		initIsSpeech();
		tvTitle.setText("导航");

		// The loop below and drawtransitOnMap call size() on this list without a null check, so
		// the extra must be present; drawing also needs at least one segment.
		paths = (ArrayList<TrafficTransferUtil.SinglePath>) intent.getSerializableExtra("paths");

		mapView.getController().setZoom(15);

		mSlidingPlayView = new AbSlidingPlayView(context);
		// Swiping to a card recentres the map on that segment's start point at zoom 15.
		mSlidingPlayView.setOnPageChangeListener(new AbSlidingPlayView.AbOnChangeListener() {

			@Override
			public void onChange(int position) {
				mapView.getController().setZoom(15);
				mapView.getController().animateTo(paths.get(position).startPoint);
			}
		});

		View view = View.inflate(context, R.layout.play_view_item_road, null);
		// A throwaway card is measured with unspecified specs, so the strip's container is exactly
		// one card tall.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		int height = view.getMeasuredHeight();

		for (int i = 0; i < paths.size(); i++) {
			View mPlayView = View.inflate(context, R.layout.play_view_item_road, null);
			ImageView imageView = (ImageView) mPlayView.findViewById(R.id.imageView);
			TextView textView = (TextView) mPlayView.findViewById(R.id.textView);

			TrafficTransferUtil.SinglePath path = paths.get(i);
			// Position wins over type: for walk, bus, walk the icons are start, bus, end; only
			// middle segments show walk, bus or metro (lineType 0 means bus).
			if (i == 0) {// 起点
				imageView.setImageResource(R.drawable.bus_navi_start_icon);
			} else if (i == paths.size() - 1) {
				imageView.setImageResource(R.drawable.bus_navi_end_icon);
			} else if (path.isWalk) {
				imageView.setImageResource(R.drawable.bus_navi_walk_icon);
			} else {
				imageView.setImageResource(path.lineType == 0 ? R.drawable.bus_navi_bus_icon : R.drawable.bus_navi_metro_icon);
			}
			textView.setText(path.path);
			mSlidingPlayView.addView(mPlayView);
		}
		view_layout.addView(mSlidingPlayView, LinearLayout.LayoutParams.MATCH_PARENT, height);

		// Drawing is deferred by 500 ms through the handler, which drops it unless this screen is
		// still on top and the map exists.
		myhander.sendEmptyMessageDelayed(DRAW_TRANSIT_SEARCH_RESULT, 500);
		
		// Fences are registered up front for all riding segments; the first step's guidance starts
		// 3 s later.
		if (isAutoTransfer) {
			addRidingBusGeoFence();
			myhander.postDelayed(fullAutoTransferRemindRun , 3000);
		}

	}

	/**
	 * TODO 是否开启语音播报
	 */
	private void initIsSpeech() {
		ll_remind_get_off = (LinearLayout) findViewById(R.id.ll_remind_get_off);
		tv_remind_get_off = (TextView) findViewById(R.id.tv_remind_get_off);
		iv_remind_get_off_sep = (ImageView) findViewById(R.id.iv_remind_get_off_sep);
		iv_remind_get_off_icon = (ImageView) findViewById(R.id.iv_remind_get_off_icon);

		// Outside auto mode the speech toggle stays hidden; otherwise it is styled from
		// isOpenSpeech, the same way the toggle click restyles it.
		if (!isAutoTransfer) {
			ll_remind_get_off.setVisibility(View.GONE);
		} else {
			ll_remind_get_off.setVisibility(View.VISIBLE);
			ll_remind_get_off.setOnClickListener(this);
			if (!isOpenSpeech) {
				ll_remind_get_off.setBackgroundDrawable(getResources().getDrawable(R.drawable.busnavi_get_off_remind_close_root_view_bg));
				tv_remind_get_off.setText("语音播报已关闭");
				tv_remind_get_off.setTextColor(getResources().getColor(R.color.gray));
				iv_remind_get_off_sep.setBackgroundColor(getResources().getColor(R.color.gray));
				iv_remind_get_off_icon.setImageDrawable(getResources().getDrawable(R.drawable.busnavi_get_off_remind_close_icon));
			} else {
				ll_remind_get_off.setBackgroundDrawable(getResources().getDrawable(R.drawable.busnavi_get_off_remind_open_root_view_bg));
				tv_remind_get_off.setText("语音播报已开启");
				tv_remind_get_off.setTextColor(getResources().getColor(R.color.white));
				iv_remind_get_off_sep.setBackgroundColor(getResources().getColor(R.color.white));
				iv_remind_get_off_icon.setImageDrawable(getResources().getDrawable(R.drawable.busnavi_get_off_remind_open_icon));
			}
		}
	}

	/**
	 * Starts guidance at segment 0; with no segments it only tells the user to retry, by voice or
	 * toast.
	 */
	private void fullAutoTransferRemind(ArrayList<TrafficTransferUtil.SinglePath> paths) {
		if (paths != null && paths.size() > 0) {
			detailPathRemind(paths,0);
		} else {
			if (isOpenSpeech) {
				mTts.speak("无换乘线路信息，请重试！");
			} else {
				this.showShortToast("无换乘线路信息，请重试！");
			}
		}
	}
	/**
	 * Runs the guidance for one segment: past the end it announces arrival; otherwise it records
	 * the index and starts a walk, metro or bus step.
	 */
	public void detailPathRemind(ArrayList<TrafficTransferUtil.SinglePath> paths,int indexInTransferPaths) {
		// detailPathRemindRun passes null, so the activity's own list is used.
		if (paths == null) {
			paths = this.paths;
		}
		ridingBusArrivedTipDialog.dismiss();
		// Reached when detailPathRemindRun advances past the last segment, e.g. index 3 of 3
		// segments, ending guidance.
		if (indexInTransferPaths >= paths.size()) {
			if (isOpenSpeech) {
				mTts.speak("到达终点目的地，自动导航结束！");
			} else {
				this.showShortToast("到达终点目的地，自动导航结束！");
			}
		}
		else {
			// Recorded first, because the arrival-fence handler reads it to name the line and
			// stop.
			currIndexInTransferPaths = indexInTransferPaths;
			mSlidingPlayView.getViewPager().setCurrentItem(indexInTransferPaths, true);
			final TrafficTransferUtil.SinglePath path = paths.get(indexInTransferPaths);
			if (path.isWalk) {
				// Segment points are Mercator; NaviLatLng takes latitude first, hence y before x.
				Point2D huoxingStartPoint = Util.Mercator2lonLat(path.startPoint.x, path.startPoint.y);
				Point2D huoxingEndPoint = Util.Mercator2lonLat(path.endPoint.x, path.endPoint.y);
				NaviLatLng mStartLatlng = new NaviLatLng(huoxingStartPoint.y, huoxingStartPoint.x);
				NaviLatLng mEndLatlng = new NaviLatLng(huoxingEndPoint.y, huoxingEndPoint.x);

				// 两点之间线路引导
				Intent intent = new Intent(MapDisplayFromTransferSolutionDetailActivity.this, GaoDeBasicWalkNaviActivity.class);
				intent.putExtra("mStartLatlng", mStartLatlng);
				intent.putExtra("mEndLatlng", mEndLatlng);
				// Only a return with result code 11 from this request advances guidance, in
				// onActivityResult.
				startActivityForResult(intent, 11);
			} else {
				// For a non-bus line only a fixed prompt is given; no waiting data is fetched and
				// no poll starts.
				if (path.lineType != 0) {
					if (isOpenSpeech) {
						mTts.speak("请乘坐地铁");
					}
					ridingBusWaitTipDialog.setTitle("候车提醒");
					ridingBusWaitTipDialog.setMessage("请乘坐地铁");
					ridingBusWaitTipDialog.show();
				} else {
					// The dialog shows a generic prompt at once; the network answer then fills in
					// how far away the nearest bus is.
					ridingBusWaitTipDialog.setTitle("候车提醒");
					ridingBusWaitTipDialog.setMessage("请乘坐公交");
					ridingBusWaitTipDialog.show();

					params = new AjaxParams();
					// The line number is looked up in the shared line table by line name;
					// direction is sent as text.
					params.put("lineNo", AllLineInfo.alllines.get(path.lineName));
					params.put("isUpDown", path.isUpDown+"");
					// The callback is also stored in resultCallBack, so busWaiting reuses this
					// same parsing and the same captured segment.
					HttpUtils.getSington(context).post(ServerURL.url_getBusWaiting, params, resultCallBack = new HttpUtils.ResultCallBack() {

						@Override
						public void onStart() {

						}

						@Override
						public void onSuccess(Object t) {
							// An empty reply returns before re-posting busWaiting, so polling
							// stops there.
							if (t == null || TextUtils.isEmpty(t.toString().trim())) {
								return;
							}
							System.out.println("候车信息:" + path.lineName + t.toString());
							String busWaitingMsg = "";
							try {
								JSONObject jsonObject = new JSONObject(t.toString());
								List<BusState> busStatesTemp = new Gson().fromJson(jsonObject.optString("bus"), new TypeToken<List<BusState>>() {
								}.getType());
								if (busStatesTemp != null && busStatesTemp.size() > 0) {
									// Sorts by stop index, highest first; ties put onStation 0
									// before 1. The first match below is then the bus nearest the
									// waiting stop.
									Collections.sort(busStatesTemp, new Comparator<BusState>() {
										@Override
										public int compare(BusState lhs, BusState rhs) {
											int result = rhs.labelNo - lhs.labelNo;
											if (result == 0) {
												result = lhs.onStation - rhs.onStation;
											}
											return result;
										}
									});

									for (BusState mBus : busStatesTemp) {
										// Only buses before the waiting stop (labelNo 1 to
										// waitingIndex-1) or standing at it count. Example:
										// waitingIndex 5, buses at 7, 4, 2: 7 has passed, 4
										// matches, giving "1 stop away".
										if ((mBus.labelNo < path.waitingIndex && mBus.labelNo > 0) || (mBus.labelNo == path.waitingIndex && mBus.onStation == 1)) {
											if (mBus.labelNo == path.waitingIndex && mBus.onStation == 1) {
												busWaitingMsg = "车辆已进站,请做好乘车准备";
												break;
											} else {
												busWaitingMsg = "最近车辆距离当前站点还有" + (path.waitingIndex - mBus.labelNo) + "站,请做好乘车准备";
												break;
											}

										}

									}
									// 车辆均已驶过候车站点
									if (TextUtils.isEmpty(busWaitingMsg)) {
										busWaitingMsg = "暂无车辆信息";
									}
								} else {
									busWaitingMsg = "暂无车辆信息";
								}
							} catch (Exception e) {
								e.printStackTrace();
								busWaitingMsg = "候车信息错误";
							}
							if (isOpenSpeech) {
								mTts.speak(busWaitingMsg);
							}
							// The message is never empty by now, so the poll continues only while
							// the wait dialog is still showing.
							if (ridingBusWaitTipDialog.isShowing() && !TextUtils.isEmpty(busWaitingMsg)) {
								ridingBusWaitTipDialog.setTitle("候车提醒");
								ridingBusWaitTipDialog.setMessage(busWaitingMsg);
								myhander.postDelayed(busWaiting, ridingBusTipDelayMillis);
							}

						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							if (isOpenSpeech) {
								mTts.speak("获取候车信息失败");
							}
							if (ridingBusWaitTipDialog.isShowing()) {
								ridingBusWaitTipDialog.setTitle("候车提醒");
								ridingBusWaitTipDialog.setMessage("获取候车信息失败");
								myhander.postDelayed(busWaiting, ridingBusTipDelayMillis);
							}
						}
					});

				}
			}
		}
	}

	
	/**
	 * Runs on the main thread; map drawing and fence entries go through it.
	 */
	Handler myhander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any message arriving while another screen is on top, or after the map is gone, is
			// dropped, not deferred.
			if (ActivityStackControlUtil.getActivityStackControlUtil().currentActivity() != MapDisplayFromTransferSolutionDetailActivity.this || mapView == null) {
				return;
			}
			switch (msg.what) {
			case DRAW_TRANSIT_SEARCH_RESULT: {
				drawtransitOnMap(paths);
			}
				break;
			case GEOFENCE_INTO: {
				// Uses the current segment, not the fence that fired, so currIndexInTransferPaths
				// must already point at a riding segment.
				TrafficTransferUtil.SinglePath mSinglePath = paths.get(currIndexInTransferPaths);
				String busArrivedMsg = mSinglePath.lineName + "即将到达" + mSinglePath.endStopName + "请做好下车准备";
				if (isOpenSpeech) {
					isArrivedTipSpeaking = true;
					mTts.speak(busArrivedMsg);
				} else {
					// 如果没有语音播放的话那么10秒之后要提示下一步路况
					myhander.postDelayed(detailPathRemindRun, 1000 * 10);
				}
				// Closing the wait dialog also stops bus polling, since the callbacks re-post only
				// while it is showing.
				ridingBusWaitTipDialog.dismiss();
				ridingBusArrivedTipDialog.show();
				ridingBusArrivedTipDialog.setTitle("到站提醒");
				ridingBusArrivedTipDialog.setMessage(busArrivedMsg);
			}
				break;
			default:
				break;
			}
		}
	};
	
	Runnable busWaiting = new Runnable() {

		@Override
		public void run() {
			// Re-sends the last bus-waiting request with the same params and callback; that
			// callback posts this runnable again while the wait dialog is showing, so the poll
			// repeats every 8 seconds until the dialog is closed or onDestroy removes it.
			HttpUtils.getSington(context).post(ServerURL.url_getBusWaiting, params, resultCallBack);
		}

	};
	/**
	 * Posted once, 3 s after setup in auto mode.
	 */
	Runnable fullAutoTransferRemindRun = new Runnable() {

		@Override
		public void run() {
			fullAutoTransferRemind(paths);
		}

	};
	/**
	 * Pre-increments, so each run moves guidance one segment on: from index 1 it shows segment 2.
	 */
	Runnable detailPathRemindRun = new Runnable() {

		@Override
		public void run() {
			detailPathRemind(null,++currIndexInTransferPaths);
		}

	};
	/**
	 * Turns fence broadcasts into handler messages; other actions in its filter are ignored.
	 * GEOFENCE_LEAVE is sent, but the handler's switch has no case for it.
	 */
	private BroadcastReceiver mGeoFenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (intent.getAction().equals(GEOFENCE_BROADCAST_ACTION)) {
				Bundle bundle = intent.getExtras();
				// Event 1 is entering a fence, 2 is leaving.
				int status = bundle.getInt("event");
				// The fence id is read but not used, so every fence leads to the same handling.
				bundle.getString("fenceid");
				if (status == 1)// 进入地理围栏
				{
					myhander.sendEmptyMessage(GEOFENCE_INTO);
				} else if (status == 2)// 离开地理围栏
				{
					myhander.sendEmptyMessage(GEOFENCE_LEAVE);
				}
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Resumes guidance 2 s after the walking screen returns with code 11; any other result
		// leaves guidance where it is.
		if (requestCode == 11 && resultCode == 11) {
			Log.i("MSG", "onActivityResult()方法执行/currIndexInTransferPaths " + currIndexInTransferPaths);
			myhander.postDelayed(detailPathRemindRun, 2000);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back: {

			// Same exit confirmation as the hardware back key in auto mode.
			if (isAutoTransfer) {
				BaseDialog dialog = BaseDialog.getDialog(this, "导航", "确定退出自动导航?", "确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}, "取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				finish();
			}
		}
			break;
		case R.id.btn_zoomin:
			mapView.zoomIn();
			break;
		case R.id.btn_zoomout:
			mapView.zoomOut();
			break;
		// Recentres on the user only when a position is known; the zoom level stays as it is.
		case R.id.location:
			if (LocationUtil.geoPointGCJ02 != null) {
				mapView.getController().setCenter(Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
			}
			break;
		// Flips isOpenSpeech and restyles the toggle. Only later speak calls are affected; an
		// utterance already playing is not stopped.
		case R.id.ll_remind_get_off:
			if (!isOpenSpeech) {
				ll_remind_get_off.setBackgroundDrawable(getResources().getDrawable(R.drawable.busnavi_get_off_remind_open_root_view_bg));
				tv_remind_get_off.setText("语音播报已开启");
				isOpenSpeech = true;
				tv_remind_get_off.setTextColor(getResources().getColor(R.color.white));
				iv_remind_get_off_sep.setBackgroundColor(getResources().getColor(R.color.white));
				iv_remind_get_off_icon.setImageDrawable(getResources().getDrawable(R.drawable.busnavi_get_off_remind_open_icon));
			} else {
				ll_remind_get_off.setBackgroundDrawable(getResources().getDrawable(R.drawable.busnavi_get_off_remind_close_root_view_bg));
				tv_remind_get_off.setText("语音播报已关闭");
				isOpenSpeech = false;
				tv_remind_get_off.setTextColor(getResources().getColor(R.color.gray));
				iv_remind_get_off_sep.setBackgroundColor(getResources().getColor(R.color.gray));
				iv_remind_get_off_icon.setImageDrawable(getResources().getDrawable(R.drawable.busnavi_get_off_remind_close_icon));
			}
			break;
		}
	}

	/*** 侦听广播 ***/
	private BroadcastReceiver receiver = new BroadcastReceiver() { 				
		@Override  
		public void onReceive(Context context, Intent intent) {  
			// Registered only while resumed: a location broadcast moves the user marker, and any
			// other action is only logged.
			String action = intent.getAction();  
			
			if (action.equals(Constants.locationBroadcast) && mapView != null) {
				Log.i("MSG","MapDisplayFromTransferSolutionDetailActivity 更新地图位置");
				locationOverlay.setData(Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
				locationOverlay.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_geo));
				if (!mapView.getOverlays().contains(locationOverlay)) {
					mapView.getOverlays().add(locationOverlay);
				}
				mapView.invalidate();
			}else {
				Log.i("MSG","MapDisplayFromTransferSolutionDetailActivity 更新车辆位置");
			}
		}
	}; 
	/**
	 * TODO 地理围栏添加
	 */
	private void addRidingBusGeoFence() {
		// Uses the shared location client, plus one PendingIntent created once and reused by every
		// fence.
		if (mLocationClient == null) {
			mLocationClient = LocationUtil.getLocationClient();
		}
		if (mPendingIntent == null) {
			Intent intent = new Intent(GEOFENCE_BROADCAST_ACTION);
			// The broadcast carries GEOFENCE_BROADCAST_ACTION, which mGeoFenceReceiver listens
			// for.
			mPendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, 0);
		}
		TrafficTransferUtil.SinglePath path_temp = null;
		for (int i = 0; i < paths.size(); i++) {
			path_temp = paths.get(i);
			if (path_temp.isWalk)
				continue;

			Point2D huoxingEndPoint = Util.Mercator2lonLat(path_temp.endPoint.x, path_temp.endPoint.y);
			// A fence of radius 100 is placed at each riding segment's end stop, keyed by line
			// name; walking segments get none.
			mLocationClient.addGeoFenceAlert("fenceId" + path_temp.lineName, huoxingEndPoint.y, huoxingEndPoint.x, 100, -1, mPendingIntent);
			Log.i("MSG", "添加" + path_temp.lineName + "公交线路" + path_temp.endStopName + "的地理围栏。");
		}

	}

	/**
	 * TODO 绘制换乘路线图
	 */
	private void drawtransitOnMap(ArrayList<TrafficTransferUtil.SinglePath> paths) {
		// 设置聚合点击监听
		defaultItemizedOverlay.setOnClickListener(new ItemizedOverlay.OnClickListener() {

			@Override
			public void onClicked(ItemizedOverlay from, OverlayItem item) {

				if (!TextUtils.isEmpty(item.getTitle())) {
					MapDisplayFromTransferSolutionDetailActivity.this.showShortToast(item.getTitle());
				}
			}
		});
		// Only the marker overlay is cleared; line overlays are added anew on each call.
		defaultItemizedOverlay.clear();

		TrafficTransferUtil.SinglePath path = null;
		OverlayItem overlayItem = null;
		for (int i = 0; i < paths.size(); i++) {
			path = paths.get(i);

			// 公交路线
			LineOverlay lineOverlay = new LineOverlay();
			// 需要抗锯齿
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Each segment is drawn as a 13-pixel stroke, green for walking and the line colour
			// for bus or metro.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(13);
			paint.setAntiAlias(true);
			paint.setColor(getResources().getColor(path.isWalk ? R.color.green : R.color.line_color));

			lineOverlay.setLinePaint(paint);
			lineOverlay.setShowPoints(false);
			lineOverlay.setData(path.points);
			mapView.getOverlays().add(lineOverlay);

			// 站点气泡
			overlayItem = new OverlayItem(path.startPoint, path.path, "");
			// The marker is chosen by line type, but walking segments always use the step icon
			// instead.
			overlayItem.setMarker(getResources().getDrawable(path.lineType == 0 ? R.drawable.bus : R.drawable.metro));
			if (path.isWalk) {
				overlayItem.setMarker(getResources().getDrawable(R.drawable.step));
			}
			defaultItemizedOverlay.addItem(overlayItem);

			// The first segment also gets a start bubble at its start point.
			if (i == 0) {
				overlayItem = new OverlayItem(path.startPoint, path.path, "");
				overlayItem.setMarker(getResources().getDrawable(R.drawable.bubble_start));
				defaultItemizedOverlay.addItem(overlayItem);
			}
			// The last segment gets an end bubble at its end point, titled as the destination.
			if (i == paths.size() - 1) {
				overlayItem = new OverlayItem(path.endPoint, "到达终点", "");
				overlayItem.setMarker(getResources().getDrawable(R.drawable.bubble_end));
				defaultItemizedOverlay.addItem(overlayItem);
			}
		}
		// The marker overlay is added once and reused; tapping a marker toasts its title.
		if (!mapView.getOverlays().contains(defaultItemizedOverlay)) {
			mapView.getOverlays().add(defaultItemizedOverlay);
		}

		// Needs a non-empty list; the view opens on the route's first start point.
		mapView.getController().animateTo(paths.get(0).startPoint);
		mapView.invalidate(); // 修改overlay后，刷新地图
	}

	@Override
	public void onSpeechStart(String utteranceId) {

	}

	@Override
	public void onSynthesizeStart(String utteranceId) {
	}

	@Override
	public void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress) {
	}

	@Override
	public void onSynthesizeFinish(String utteranceId) {
	}

	/**
	 * The flag is cleared before posting, so the next segment starts exactly once per arrival tip.
	 */
	@Override
	public void onSpeechFinish(String utteranceId) {
		if (isArrivedTipSpeaking) {
			isArrivedTipSpeaking = false;
			myhander.post(detailPathRemindRun);
		}
	}

	@Override
	public void onError(String utteranceId, SpeechError error) {
	}

	@Override
	public void onSpeechProgressChanged(String utteranceId, int progress) {

	}

}
