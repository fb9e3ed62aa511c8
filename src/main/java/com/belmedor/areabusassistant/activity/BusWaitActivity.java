/*
 * Shows live bus arrivals for one line and direction at a chosen station. It polls the server,
 * refreshes the screen from each reply, and reads the status aloud when the phone is shaken.
 * initEvent reads the intent extras and works out lineNo. queryLine then loads every direction
 * into lineInfos and posts handler message 2, which picks the station and runs updateList.
 * updateList builds the adapter, then starts getBusState, getAwayStations and sendLineStation.
 * Each bus-state reply passes through updateBuswaitingMsg and isShowwaitMsg, which drive handler
 * messages 100 and 101, and message 0 repolls every 10 seconds. Speech callbacks set isspeaking,
 * which holds polling back while the synthesizer talks.
 */
package com.belmedor.areabusassistant.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.torrerio.android.maps.Point2D;
import com.belmedor.areabusassistant.AppContext;
import com.belmedor.areabusassistant.adapter.BusWaitAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.info.LineInfo;
import com.belmedor.areabusassistant.info.LineStationInfo;
import com.belmedor.areabusassistant.info.LonLatInfo;
import com.belmedor.areabusassistant.info.RaoXing;
import com.belmedor.areabusassistant.info.SpecialLineInfo;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.CollectRms;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.HttpUtils.ResultCallBack;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.StringUtils;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;
import com.belmedor.areabusassistant.view.MultiStateView;
import com.belmedor.areabusassistant.view.MultiStateView.ViewState;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 等车界面
 *
 */
@SuppressLint("HandlerLeak")
public class BusWaitActivity extends BaseActivity implements OnClickListener,
		SensorEventListener, SpeechSynthesizerListener {
    //公交到站
	private ListView listView_result;
	private Button btnBack;
	private ImageButton btnChange;
	private Button btnMap;
	private Button btnRefresh;
	private TextView tv_lineInfo;
	private TextView tv_start;

	private TextView tv_top, tv_count, tv_waitmsg, tv_time;
	private ProgressBar progressBar;
	private MultiStateView mMultiStateView;

	/**
	 * Direction currently on screen, taken from lineInfos by isUpDown in updateList; it stays null
	 * until a line query succeeds, which is why clicks and message 0 check it first.
	 */
	private LineInfo lineInfo;
	/**
	 * One entry per direction in server order, rebuilt on every successful queryLine; the list
	 * index is used directly as the isUpDown value.
	 */
	private List<LineInfo> lineInfos = new ArrayList<LineInfo>();

	private String lineName;
	/**
	 * Sent to the bus-waiting and track endpoints; comes from AllLineInfo.alllines, or else from
	 * lineName without a trailing "路".
	 */
	private String lineNo;
	String stationName = null;
	/**
	 * 0 or 1; the change button toggles it, and it selects both the lineInfos entry and which of
	 * upTime/downTime caches the next departure.
	 */
	private int isUpDown;
	/**
	 * Service hours from the bus reply, compared as strings with network time in message 100;
	 * while both are empty, any non-empty time fails the check and the wait notice shows.
	 */
	private String beginTime = "", endTime = "";
	private BusWaitAdapter busWaitAdapter;

	/**
	 * Three summary slots for the nearest buses; slot 0's tag holds the BusState that the
	 * location-age counter reads.
	 */
	private TextView[] tv_busnum = new TextView[3];

	/**
	 * Text size, in sp, restored on slot 0 on each update.
	 */
	private float busnum0Size = 20;
	private TextView[] tv_busdis = new TextView[3];

	private RelativeLayout[] tv_bg = new RelativeLayout[3];

	/**
	 * True while a bus-state request is in flight, so getBusState sends nothing more; both success
	 * and failure clear it.
	 */
	boolean flag = false;
	/**
	 * Lets message 2 scroll the list to the station only on the first line load.
	 */
	boolean firstTag = true;
	private MyHander handler = null;
	/**
	 * Set by the speech callbacks; while true, poll message 0 postpones itself instead of
	 * fetching.
	 */
	boolean isspeaking = false;
	SensorManager sensorManager = null;
	Vibrator vibrator = null;
	//语音播报使用的播报文字
	private String message = "暂无车辆信息";
	//保存的到站车辆信息
	private ArrayList<BusState> busStates = new ArrayList<BusState>();
	//下班车发车时间
	private String nextTime;
	/**
	 * Last non-empty next-departure time per direction, reused when the server returns an empty
	 * one.
	 */
	private String downTime;
	private String upTime;
	/**
	 * True when slot 0 has no bus, which ends the one-second loop of message 101.
	 */
	boolean isstop = false;
	// 距最近一次车辆定位的秒数
	private int recLen = 0;
	private SpeechSynthesizer mTts;
	//车辆信息 用于判断是否下班车
	private ArrayList<BusState> busStatesTemp;
	//路况信息
	JSONArray roadConditionArr;

	@Override
	public void onCreate(Bundle savedInstance) {
		// The handler must exist before anything posts to it, getViews must run before initEvent
		// uses the views, and queryLine needs the lineName that initEvent reads.
		super.onCreate(savedInstance);
		handler = new MyHander();
		// 初始化语音引擎
		mTts = AppContext.mSpeechSynthesizer;
		// The synthesizer is shared app-wide, so this activity becomes its listener and receives
		// the speech callbacks below.
		mTts.setSpeechSynthesizerListener(this);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		setContentView(R.layout.activity_buswait);
		getViews();
		initEvent();
        //查询线路信息，分为上下行
        queryLine(lineName);
		AppUtil.isOpenNotification(context);
	}

	@Override
	protected void onStart() {
		// onStop clears mTts, so it is fetched again here when the activity comes back.
		mTts = AppContext.mSpeechSynthesizer;
		super.onStart();
	}

	@Override
	public void onResume() {

		// The shake listener is registered only when the "voice" setting (default true) is on;
		// onPause reads the same key to unregister it.
		boolean isVoice = new CollectRms(context).loadConfigData("voice", true);
		if (isVoice) {
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		
		boolean isVoice = new CollectRms(context).loadConfigData("voice", true);
		if (isVoice) {
			sensorManager.unregisterListener(this);
		}
		// Any speech in progress is cut off once the screen leaves the foreground.
		mTts.stop();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mTts.stop();// 停掉
		// Dropped here and restored in onStart.
		mTts = null;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// The bus poll and the location age counter are cancelled here. An answer still on
			// its way may post again after destruction.
			handler.removeCallbacksAndMessages(null);
		}
		// Reset so a new run scrolls to the station again on its first load.
		firstTag = true;
	}

	private void getViews() {
		listView_result = (ListView) findViewById(R.id.listView_result);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnRefresh = (Button) findViewById(R.id.btn_refresh);
		btnChange = (ImageButton) findViewById(R.id.btn_change);
		btnMap = (Button) findViewById(R.id.btn_map);
		tv_lineInfo = (TextView) findViewById(R.id.textView2);
		tv_start = (TextView) findViewById(R.id.tv_start);
		tv_top = (TextView) findViewById(R.id.tv_top);
		tv_count = (TextView) findViewById(R.id.tv_count);
		tv_waitmsg = (TextView) findViewById(R.id.tv_waitmsg);
		tv_time = (TextView) findViewById(R.id.tv_time);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tv_busnum[0] = (TextView) findViewById(R.id.tv_busnum1);
		tv_busnum[1] = (TextView) findViewById(R.id.tv_busnum2);
		tv_busnum[2] = (TextView) findViewById(R.id.tv_busnum3);

		tv_busdis[0] = (TextView) findViewById(R.id.tv_busdis1);
		tv_busdis[1] = (TextView) findViewById(R.id.tv_busdis2);
		tv_busdis[2] = (TextView) findViewById(R.id.tv_busdis3);

		tv_bg[0] = (RelativeLayout) findViewById(R.id.tv_bg1);
		tv_bg[1] = (RelativeLayout) findViewById(R.id.tv_bg2);
		tv_bg[2] = (RelativeLayout) findViewById(R.id.tv_bg3);
	}

	private void initEvent() {
		mMultiStateView = (MultiStateView) findViewById(R.id.multiStateView);
		mMultiStateView.getView(ViewState.ERROR).setOnClickListener(
				layoutClick);
		mMultiStateView.getView(ViewState.EMPTY).setOnClickListener(
				layoutClick);
		Intent intent = getIntent();
		lineName = intent.getStringExtra("name");
		// Example: "12路" missing from the map gives lineNo "12"; a name without "路" is used
		// unchanged.
		lineNo = AllLineInfo.alllines.get(lineName);
		if (TextUtils.isEmpty(lineNo)) {
			if (lineName.endsWith("路"))
				lineNo = lineName.substring(0, lineName.length() - 1);
			else
				lineNo = lineName;
		}
		stationName = getIntent().getStringExtra("stationName");
		isUpDown = intent.getIntExtra("isUpDown", 0);
		tv_top.setText(lineName);
		// The line-point marker shows when the special-line set holds the name with or without
		// "路"; handler case 1 repeats this same check.
		if (SpecialLineInfo.specialLine
				.contains(lineName.replace("路", ""))||SpecialLineInfo.specialLine
				.contains(lineName)) {
			findViewById(R.id.line_point).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.line_point).setVisibility(View.GONE);
		}
		btnBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		btnMap.setOnClickListener(this);
		btnChange.setOnClickListener(this);
		// The special-line set is requested only while it is still empty, and the handler is
		// passed along with the request.
		if (SpecialLineInfo.specialLine.size() == 0) {
			SpecialLineInfo.getSpecialLine(context, handler);
		}

	}

	/**
	 * Tapping the error or empty view retries the whole line query.
	 */
	OnClickListener layoutClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			queryLine(lineName);
		}

	};

	/**
	 * 获取到站车辆信息
	 */
	public void getBusState() {
		// Skips the call while a request is already running.
		if (!flag) {
			AjaxParams params = new AjaxParams();
			params.put("lineNo", lineNo);
			params.put("isUpDown", isUpDown + "");
			HttpUtils.getSington(context).post(ServerURL.url_getBusWaiting,
					params, new ResultCallBack() {

						@Override
						public void onStart() {
							// The guard is raised only once the request starts, not when it is
							// queued.
							flag = true;
							progressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onSuccess(Object t) {
							flag = false;
							progressBar.setVisibility(View.INVISIBLE);
							// An empty body leaves the screen as it is and schedules no next poll.
							if (!StringUtils.isEmpty(t.toString())) {
								//更新路况信息
								updateRoadCondition(t.toString());

								try {
									JSONObject json = new JSONObject(t
											.toString());
									if (json.has("beginTime")) {
										beginTime = json.getString("beginTime");
									}
									if (json.has("endTime")) {
										endTime = json.getString("endTime");
									}
									// The vehicles come from "bus"; when that key is missing,
									// optString gives "", Gson returns null, and
									// updateBuswaitingMsg then leaves the slots at their reset
									// values.
									busStatesTemp = new Gson().fromJson(
											json.optString("bus"),
											new TypeToken<List<BusState>>() {
											}.getType());
									//获取下班车字符串/新增发车时间判断
									nextTime = json.optString("nextTime").trim();
									// A non-empty time is cached for the current direction; an
									// empty one falls back to that cache.
									if(!TextUtils.isEmpty(nextTime)){
										if(isUpDown==0){
											upTime = nextTime;
										}else{
											downTime = nextTime;
										}
									}else{
										//如果返回的时间为空，取本地保存的时间
										if(isUpDown==0&&!TextUtils.isEmpty(upTime)){
											nextTime = upTime;
										}else if(isUpDown==1&&!TextUtils.isEmpty(downTime)){
											nextTime = downTime;
										}
									}
									// "HH:mm" is zero-padded, so comparing strings compares times:
									// now "08:15" against next "07:50" is positive, and the
									// departure time is cleared.
									String nowtime = new SimpleDateFormat("HH:mm").format(new Date());
									//如果当前时间比发车班次大，清空发车时间重置为--
									if(!TextUtils.isEmpty(nextTime)){
										if(nowtime.compareTo(nextTime)>0){
											nextTime = "";
										}
									}
									// 更新车辆信息提示语
									updateBuswaitingMsg();
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// At most one poll stays pending: older ones are removed, then the
								// next is scheduled 10 seconds out.
								if (handler == null) {
									handler = new MyHander();
								}
								handler.removeMessages(0);
								handler.sendEmptyMessageDelayed(0, 10 * 1000);
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							// A failed request clears the guard but schedules no poll; fetching
							// resumes on refresh or a direction switch.
							progressBar.setVisibility(View.INVISIBLE);
							flag = false;
						}
					});
		}
	}

	/**
	 * 更新路况信息
	 */
	private void updateRoadCondition(String str){
			// Road data is applied only when the adapter has rows and the "road" array has exactly
			// one entry per row.
			if(!StringUtils.isEmpty(str)&& busWaitAdapter!=null && busWaitAdapter.getCount()>0){
				try {
					roadConditionArr = new JSONObject(str).optJSONArray("road");
					if(roadConditionArr!=null && busWaitAdapter.getCount()==roadConditionArr.length()){
						busWaitAdapter.setRoadCondition(roadConditionArr);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
	}

	/**
	 * 刷新车辆信息提示语
	 */
	public void updateBuswaitingMsg() {
		// 重置车信息
		tv_busnum[0].setText("——");
		// Clearing the tag makes getRecLenTime stop the counter unless a bus is put back into slot
		// 0.
		tv_busnum[0].setTag(null);
		tv_busnum[1].setText("——");
		tv_busnum[2].setText("——");

		tv_busdis[0].setText("");
		tv_busdis[1].setText("");
		tv_busdis[2].setText("");

		tv_bg[0].setBackgroundResource(R.drawable.btn_green);
		tv_bg[1].setBackgroundResource(R.drawable.btn_green);
		tv_bg[2].setBackgroundResource(R.drawable.btn_green);

		// The adapter that updateList builds before the first getBusState must have rows, and the
		// vehicle list must have parsed.
		if (busWaitAdapter.getCount() > 0 && busStatesTemp != null) {
			if (mTts != null) {
				// The spoken message is about to change, so current speech stops and the adapter's
				// speaking indicator is reset.
				mTts.stop();
				busWaitAdapter.setSpeakingType(false);
			}
			// 对车辆信息进行排序 从idx倒排
			Collections.sort(busStatesTemp, new Comparator<BusState>() {
				@Override
				public int compare(BusState lhs, BusState rhs) {
					int flag = rhs.labelNo - lhs.labelNo;
					if (flag == 0) {
						flag = lhs.onStation - rhs.onStation;
					}
					return flag;
				}
			});
			// 筛选即将到达当前站点的车辆，最多3辆
			busStates.clear();
			// Kept buses have 0 < labelNo < stationNum, or sit at the chosen station with
			// onStation 1; at most three are kept, in sorted order. Example: with stationNum 8, a
			// bus at labelNo 8 with onStation 1 is kept, while labelNo 8 with onStation 0 and
			// labelNo 9 are dropped.
			message = "";
			for (BusState busState : busStatesTemp) {
				//如果车辆在当前站点在上一个站点，或者车辆到了当前站，加入到busstates集合
				if ((busState.labelNo < lineInfo.getStationNum()
						&& busState.labelNo > 0 || (busState.labelNo == lineInfo
						.getStationNum() && busState.onStation == 1))
						&& busStates.size() < 3) {
					busStates.add(busState);
				}
			}
			//没有车辆信息的情况，显示下班车发车时间
			if (busStates.size() < 1) {
				//如果当前没有到发车时间，即下一班发车时间为空，不显示发车倒计时。
				if(!TextUtils.isEmpty(nextTime)){
					// With no bus nearby, slot 0 shows the next departure time in place of a stop
					// count, with the distance line hidden.
					tv_time.setVisibility(View.VISIBLE);
					tv_busdis[0].setVisibility(View.GONE);
					tv_busnum[0].setText(nextTime);
					tv_busnum[0].setTextSize(TypedValue.COMPLEX_UNIT_SP,
							busnum0Size);
					tv_busnum[0].setTag(null);
					message = "下班车发车时间" + nextTime;
				}else{
					tv_time.setVisibility(View.GONE);
				}

			} else {
                //有车辆信息时，重置字体大小
				tv_busnum[0].setTextSize(TypedValue.COMPLEX_UNIT_SP,
						busnum0Size);
				// Buses present: the departure-time label is hidden and the distance line is
				// shown.
				tv_time.setVisibility(View.GONE);
				tv_busdis[0].setVisibility(View.VISIBLE);
				for (int i = 0; i < busStates.size(); i++) {
					//如果在当前站点 显示进站
					if (busStates.get(i).labelNo == lineInfo.getStationNum()
							&& busStates.get(i).onStation == 1) {
						// A bus standing at the chosen station shows "进站" and is kept as the tag,
						// so the counter can use its site time.
						message += "第" + (i + 1) + "班车已进站;";
						tv_busnum[i].setText("进站");
						tv_busnum[i].setTag(busStates.get(i));
					} else {
						// Example: stationNum 8 and labelNo 5 give "3 站"; the number is drawn at
						// 23sp and the last two characters, the space and "站", at 16sp.
						SpannableString msp = new SpannableString(lineInfo
								.getStationNum() - busStates.get(i).labelNo
								+ " 站");
						msp.setSpan(
								new AbsoluteSizeSpan(AppUtil.sp2px(context, 23)),
								0, msp.length() - 2,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						msp.setSpan(
								new AbsoluteSizeSpan(AppUtil.sp2px(context, 16)),
								msp.length() - 2, msp.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						tv_busnum[i].setText(msp);
						tv_busnum[i].setTag(busStates.get(i));
						message += "第" + (i + 1) + "班车距离当前站点还有"
								+ (lineInfo.getStationNum() - busStates.get(i).labelNo)
								+ "站;";
						// Road distance from the bus to the chosen station, in km.
						tv_busdis[i].setText(getBusDistance(busStates.get(i),
								lineInfo.getStations()));
					}
					// Background color reflects arrival state and, on special lines, fullRate.
					setTvbg(tv_bg[i], busStates.get(i));
				}
			}
			// Fallback spoken text when neither buses nor a departure time exist.
			if (TextUtils.isEmpty(message)) {
				message = "暂无车辆信息";
			}
			// The adapter gets the full sorted list, not only the three summarized buses.
			busWaitAdapter.setBusStateList(busStatesTemp);
			// 发送广播通知地图
			Intent intent = new Intent(Constants.busstateupdateBroadcast);
			// Only the filtered buses go into the broadcast, as JSON under "busstatelist".
			intent.putExtra("busstatelist",new Gson().toJson(busStates));
			sendBroadcast(intent);
		}
		// Runs on every reply, even when the slot-filling block was skipped.
		isShowwaitMsg();
	}

	/**
	 * 获取当前车距离当前站点的距离
	 * 
	 * @param busState
	 * @param stations
	 * @return distance
	 */
	private String getBusDistance(BusState busState,
			ArrayList<LineStationInfo> stations) {
		// Distance is the first leg from the bus to the station at index labelNo, plus each
		// station-to-station segment up to index stationNum - 1. Example: stationNum 8 and labelNo
		// 5 add the legs bus→5, 5→6 and 6→7.
		double distance = LocationUtil.getDistance(
				Double.parseDouble(busState.lng), Double.parseDouble(busState.lat),
				stations.get(busState.labelNo).getLng(), stations
						.get(busState.labelNo).getLat());
		if (lineInfo.getStationNum() > busState.labelNo + 1) {
			for (int i = busState.labelNo; i < lineInfo.getStationNum() - 1; i++) {
				distance += LocationUtil.getDistance(stations.get(i)
						.getLng(), stations.get(i).getLat(),
						stations.get(i + 1).getLng(), stations.get(i + 1)
								.getLat());
			}
		}
		// 换算为km
		BigDecimal b = new BigDecimal(distance * 0.001);
		// Meters are turned into km and rounded half up to two places: 1234.5 m becomes 1.23 km.
		double distance2 = b.setScale(2, BigDecimal.ROUND_HALF_UP)
				.doubleValue();// 保留两位小数
		return distance2 + "km";
	}

	/**
	 * Buses at a stop are blue; moving ones on ordinary lines are green. On special lines,
	 * fullRate 0 gives yellow, above 5 green, above 2 up to 5 yellow, and 2 or less red.
	 */
	private void setTvbg(RelativeLayout tv_bg,BusState busState) {
		if (busState.onStation == 0) {

			if (SpecialLineInfo.specialLine.contains(lineName
					.replace("路", ""))||SpecialLineInfo.specialLine
					.contains(lineName)) {
				if (busState.fullRate == 0)
					tv_bg.setBackgroundResource(R.drawable.btn_yellow);
				else if (busState.fullRate > 5) {
					tv_bg.setBackgroundResource(R.drawable.btn_green);
				} else if (busState.fullRate <= 5
						&& busState.fullRate > 2) {
					tv_bg.setBackgroundResource(R.drawable.btn_yellow);
				} else if (busState.fullRate <= 2) {
					tv_bg.setBackgroundResource(R.drawable.btn_red);
				}
			} else {
				tv_bg.setBackgroundResource(R.drawable.btn_green);
			}
		} else {
			tv_bg.setBackgroundResource(R.drawable.btn_blue);
		}
	}

	/**
	 * 绕行站点
	 */
	public void getAwayStations(final int isUpDown) {
		// Detour stations for the given direction. A toast appears and the adapter gets the list
		// only when the list is non-empty and the adapter has rows; parse errors are swallowed.
		AjaxParams params = new AjaxParams();
		params.put("lineName", lineName);
		params.put("isUpDown", isUpDown + "");
		HttpUtils.getSington(context).post(ServerURL.url_getAway, params,
				new HttpUtils.ResultCallBack() {
                    //绕行站点
					@Override
					public void onSuccess(Object t) {
						try {
							List<RaoXing> raoxingList = new Gson().fromJson(
									t.toString(),
									new TypeToken<List<RaoXing>>() {
									}.getType());
							if (raoxingList.size() > 0
									&& busWaitAdapter.getCount() > 0) {
								showShortToast("点击绕行站点查看绕行原因");
								busWaitAdapter.setRaoxingList(raoxingList);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}



					@Override
					public void onStart() {

					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {

					}
				});
	}

	/**
	 * 得到站点信息
	 * 
	 * @param lineName
	 */
	private void queryLine(String lineName) {

		AjaxParams params = new AjaxParams();
		params.put("lineName", lineName.trim());
		HttpUtils.getSington(context)
				.post(ServerURL.url_getLineAll, params, true,
						new ResultCallBack() {
							@Override
							public void onSuccess(Object t) {
								try {
                                    //查询线路
									System.out.println("线路查询url_getLineAll:"+t.toString());
									// Cleared before parsing, so each success fully replaces the
									// directions.
									lineInfos.clear();
									// The reply is a JSON array with one object per direction.
									JSONArray ob = new JSONArray(t.toString());
									for (int i = 0; i < ob.length(); i++) {
										JSONObject jo = ob.getJSONObject(i);
										LineInfo li = new LineInfo();
										if (jo.has("isUpDown")) {
											li.setIsUpDown(jo
													.getInt("isUpDown"));
										}
										if (jo.has("lineInfo")) {
											li.setLineInfo(jo.getString("lineInfo"));
										}
										if (jo.has("stations")) {
											// An empty "stations" string switches to the empty
											// state, but the entry is still added with null
											// stations, which getNearStation and updateList skip.
											if (!"".equals(jo.get("stations"))) {
												ArrayList<LineStationInfo> stations = new Gson()
														.fromJson(
																jo.get(
																		"stations")
																		.toString(),
																new TypeToken<List<LineStationInfo>>() {
																}.getType());
												li.setStations(stations);
											}else
												mMultiStateView.setViewState(ViewState.EMPTY);
										}
										if (jo.has("points")) {
											if (!"".equals(jo.get("points"))) {
												ArrayList<LonLatInfo> points = new Gson()
														.fromJson(
																jo.get("points")
																		.toString(),
																new TypeToken<List<LonLatInfo>>() {
																}.getType());
												li.setPoints(points);
											}

										}
										lineInfos.add(li);
									}

									// The change button shows only when exactly two directions
									// came back; message 2 then picks the station and fills the
									// list.
									if (lineInfos.size() > 0) {
										mMultiStateView
												.setViewState(ViewState.CONTENT);
										//单向行驶的时候切换按钮不可见
										 btnChange.setVisibility(lineInfos.size()==2?View.VISIBLE:View.INVISIBLE);
										handler.sendEmptyMessage(2);
									} else {
										mMultiStateView
												.setViewState(ViewState.EMPTY);
									}
								} catch (Exception e) {
									e.printStackTrace();
									// Any parse failure shows the empty state.
									mMultiStateView
											.setViewState(ViewState.EMPTY);
								}
							}

							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								mMultiStateView.setViewState(ViewState.ERROR);

							}

							@Override
							public void onStart() {
								mMultiStateView
										.setViewState(ViewState.LOADING);

							}
						});
	}

	/**
	 * 切换到指定线路 isUpDown 0上行 1下行
	 */
	protected void updateList(int isUpDown) {
		// The list is indexed directly with isUpDown.
		if (lineInfos != null && lineInfos.size() >= 1) {
			lineInfo = lineInfos.get(isUpDown);
			//显示线路信息
			tv_lineInfo.setText(lineInfo.getLineInfo());
			if (lineInfo.getStations() != null
					&& lineInfo.getStations().size() != 0) {
				if (!TextUtils.isEmpty(stationName)) {

					// i is the 1-based position of stationName; if no name matches, the loop ends
					// at the last station. Example: for stations A, B, C with stationName B, i is
					// 2. This overrides the nearest-station choice.
					int i = 0;
					for (LineStationInfo lsinfo : lineInfo.getStations()) {
						i++;
						if (lsinfo.getStationName().equals(stationName)) {
							break;
						}
					}
					lineInfo.setStationNum(i);
				}
                //开始站点-终点站
				tv_start.setText((lineInfo.getStations().get(0))
						.getStationName()
						+ "→"
						+ (lineInfo.getStations().get(lineInfo.getStations()
								.size() - 1)).getStationName());
				// A new adapter is built on every switch, bound to this direction's stations and
				// selected station.
				busWaitAdapter = new BusWaitAdapter(lineName, lineNo, isUpDown,
						lineInfo.getStations(), lineInfo.getStationNum(),
						BusWaitActivity.this);
				listView_result.setAdapter(busWaitAdapter);
				// Bus state, detours and the track report are then requested for the chosen
				// direction.
				getBusState();
				getAwayStations(isUpDown);

				Log.i("MSG", "选择的站点Activity  " + lineInfo.getStationNum());
				sendLineStation();//用户轨迹
			}
		}
	}

	/**
	 * 发送乘坐站点消息
	 *
	 */
	public void sendLineStation() {
		// The current GCJ-02 position is converted back before sending; stationNum is 1-based,
		// hence the - 1 index.
		Point2D geoPointWGS84 = WGSTOGCJ02
				.huoXing2GPS(LocationUtil.geoPointGCJ02);
		LineStationInfo currLineStationInfo = (lineInfo.getStations()
				.get(lineInfo.getStationNum() - 1));
		AjaxParams params = new AjaxParams();
		params.put("lng", geoPointWGS84.x + "");
		params.put("lat", geoPointWGS84.y + "");
		params.put("districtName", LocationUtil.districtName);
		params.put("lineName", lineName.trim());
		params.put("lineNo", lineNo);
		params.put("stationName", currLineStationInfo.getStationName());
		params.put("stationNo", currLineStationInfo.getStationId());
		params.put("isUpDown", isUpDown + "");
		params.put("stationNum", lineInfo.getStationNum() + "");
		params.put("type", "0");
		Log.i("MSG", "params.getParamString()  " + params.getParamString());
		HttpUtils.getSington(context).post(ServerURL.url_sendLineStation,
				params, new HttpUtils.ResultCallBack() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(Object t) {
						try {
							Log.i("MSG", "result  " + t.toString());
							JSONObject jsb = new JSONObject(t.toString());
							jsb.getInt("resultCode");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						Log.i("MSG", "result " + t.toString() + " errorNo "
								+ errorNo + " strMsg " + strMsg);
					}
				});
	}

	/**
	 * 获取最近乘车站点信息
	 * 
	 */
	void getNearStation(List<LineInfo> lineInfos) {

		for (LineInfo lineInfo : lineInfos) {
			// A direction that the server sent without stations has no nearest station.
			if (lineInfo.getStations() == null) {
				continue;
			}
			// A distance of 0 means no station has been measured yet, so the first station always
			// becomes the starting candidate.
			int temp = 0;
			double distance = 0;
			Map<String, Double> map = WGSTOGCJ02.gcj2wgs(
					LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y);
			// The device position is converted with gcj2wgs before being measured against each
			// station.
			Point2D geoPointWGS84 = new Point2D(map.get("lon"), map.get("lat"));
			for (LineStationInfo station : lineInfo.getStations()) {
				double longth = LocationUtil.getDistance(station.getLng(), station.getLat(),
						geoPointWGS84.x, geoPointWGS84.y);
				if (distance == 0 || longth < distance) {
					distance = longth;
					// indexOf returns the first equal element in the list.
					temp = lineInfo.getStations().indexOf(station);
				}
			}
			// Stored 1-based, matching the stationNum - 1 lookups elsewhere.
			lineInfo.setStationNum(temp + 1);
		}
		// An explicit "stationNum" extra overrides the nearest station, but only for the direction
		// first shown.
		int stationNum = getIntent().getIntExtra("stationNum", -1);
		if (stationNum != -1)
			lineInfos.get(isUpDown).setStationNum(stationNum);
	}

	/**
	 * 选择当前站点
	 * 
	 */
	protected void initselection() {
		if (lineInfo != null) {
			// The list scrolls so that two rows above the selected station stay visible, when
			// there is room. Example: stationNum 10 selects index 7, stationNum 3 index 0; stationNum
			// 2 selects index 1.
			int i = lineInfo.getStationNum() - 1 >= 2 ? lineInfo.getStationNum() - 3
					: lineInfo.getStationNum() - 1;
			listView_result.setSelection(i);
		}
	}

	int btntag = 0;

	private void startLoadingAnimation() {
		// With btntag 0 the button turns from 0 to 180 degrees, otherwise from 180 back to 0;
		// fillAfter keeps the end angle, and onAnimationEnd flips btntag for the next tap.
		RotateAnimation rotateAnimation = new RotateAnimation(
				btntag == 0 ? 0 : 180, (btntag != 0 ? 0 : 180),
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);

		rotateAnimation.setDuration(500);
		rotateAnimation.setRepeatCount(0);
		// 停止后是否进行clear,true就是不进行clear,否则clear
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				btntag = btntag == 0 ? 1 : 0;
			}
		});
		btnChange.startAnimation(rotateAnimation);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			// Scrolls back to the station and fetches now, without waiting for the 10-second poll.
			if (lineInfo != null) {
                //选择当前站点
				initselection();
                //获取车辆信息
				getBusState();
			}
			break;
		case R.id.btn_map:
			if (lineInfo != null) {
				List<String> lineStation = new ArrayList<String>();
				List<LonLatInfo> lineLonLat = new ArrayList<LonLatInfo>();
				List<LonLatInfo> lineLonLat_station = new ArrayList<LonLatInfo>();
				// Route points lacking a lat or lng are dropped; the map opens only if at least
				// one route point remains.
				for (LonLatInfo latInfo : lineInfo.getPoints()) {
					if (latInfo != null && latInfo.lat != null
							&& latInfo.lng != null) {
						lineLonLat.add(latInfo);
					}
				}
				for (int i = 0; i < lineInfo.getStations().size(); i++) {
					lineStation.add((lineInfo.getStations()).get(i)
							.getStationName());
					LonLatInfo latInfo = new LonLatInfo(  (lineInfo.getStations()).get(i).getLng(),   (lineInfo.getStations()).get(i)
							.getLat());
					lineLonLat_station.add(latInfo);
				}
				if (lineLonLat != null && lineLonLat.size() >= 1) {
						Intent intent = new Intent(context,
								MapDisplayActivity.class);
						intent.putExtra("line", lineName);
						intent.putExtra("currentstationnum",
								lineInfo.getStationNum());
						intent.putParcelableArrayListExtra("latlon",
								(ArrayList<? extends Parcelable>) lineLonLat);
						intent.putStringArrayListExtra("station",
								(ArrayList<String>) lineStation);
						intent.putParcelableArrayListExtra("latlon_station",
								(ArrayList<? extends Parcelable>) lineLonLat_station);
					// The buses last summarized are passed as JSON, in the same form as the
					// broadcast.
					intent.putExtra("busstatelist",
							new Gson().toJson(busStates == null ? null
									: busStates));
					intent.putExtra("flag", 0);
					startActivity(intent);
				} else
					showShortToast("线路数据为空");
			}
			break;
			case R.id.btn_change:
				//添加旋转动画，之后切换公交线路
				startLoadingAnimation();
				// The direction flips before updateList, so the list, adapter and requests all
				// follow the new direction.
				isUpDown = isUpDown == 0 ? 1 : 0;
				updateList(isUpDown);
				initselection();
			break;
		default:
			break;
		}
	}

    /**
     * Changes the selected station of the direction on screen; lineInfo must already be set.
     */
    public void setStationNum(int stationNum) {
        lineInfo.setStationNum(stationNum);
    }

    /**
     * Handles six message codes on the UI thread: 0 polls, 1 sets the special-line marker, 2 runs
     * after the line loads, 50 sets the speaking indicator, 100 checks service hours and 101 ticks
     * the location age.
     */
    class MyHander extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// In the background or while speaking, the poll is put off by 10 seconds;
				// otherwise getBusState's success schedules the next one. With lineInfo null,
				// nothing reschedules.
				if (!AppUtil.isApplicationBroughtToBackground(context)
						&& !isspeaking) {
					if (lineInfo != null) {
						getBusState();
					}
				} else {
					sendEmptyMessageDelayed(0, 10 * 1000);
				}
				break;
			case 1:
				if (SpecialLineInfo.specialLine.contains(lineName.replace("路",
						""))||SpecialLineInfo.specialLine.contains(lineName)) {
					findViewById(R.id.line_point).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.line_point).setVisibility(View.GONE);
				}
				break;
			case 2:
				// The nearest station is chosen first; updateList may then replace it with the
				// named station.
				getNearStation(lineInfos);
				updateList(isUpDown);
				if (firstTag) {
					initselection();
					firstTag = false;
				}
				break;
			case 50:
				// The Boolean comes from onSpeechStart or onSpeechFinish.
				boolean speaking = (Boolean) msg.obj;
				busWaitAdapter.setSpeakingType(speaking);
				break;
			case 100:
				String time = msg.obj.toString();
				// Within service hours (begin <= time <= end) the wait notice is hidden.
				if (beginTime.compareTo(time) <= 0
						&& endTime.compareTo(time) >= 0) {
					tv_waitmsg.setVisibility(View.GONE);
				} else {
					tv_waitmsg.setVisibility(View.VISIBLE);
					tv_count.setVisibility(View.GONE);
				}
				break;
			case 101:
				BusState bs = (BusState) tv_busnum[0].getTag();
				if (bs == null) {
					tv_count.setVisibility(View.GONE);
					break;
				}
				// Up to 500 seconds the age counts up once a second, and each tick posts the next
				// one; after that the counter stops and the bus's site time is shown. Example:
				// recLen 41 displays 42.
				if (recLen < 500) {
					if (!isstop) {
						tv_count.setVisibility(View.VISIBLE);
						tv_count.setText("最近车辆定位于" + (++recLen) + " 秒前");
						handler.sendEmptyMessageDelayed(101, 1000);
					} else {
						tv_count.setVisibility(View.INVISIBLE);
						handler.removeMessages(101);
					}
				} else {
					tv_count.setVisibility(View.VISIBLE);
					tv_count.setText("最新一次更新时间:" + bs.getSiteTime());
				}
				break;
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		float[] values = event.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// 18.5 m/s² on any axis is nearly twice gravity, so the phone must be shaken; an empty
			// message never triggers speech.
			if ((Math.abs(values[0]) > 18.5 || Math.abs(values[1]) > 18.5 || Math
					.abs(values[2]) > 18.5) && !TextUtils.isEmpty(message)) {
				Log.d("sensor x ", "============ values[0] = " + values[0]);
				Log.d("sensor y ", "============ values[1] = " + values[1]);
				Log.d("sensor z ", "============ values[2] = " + values[2]);
				vibrator.vibrate(500);// 调用震动
				speakMessage();
			}
		}
	}

	public void speakMessage() {
		// Speech in progress stops before the new message is spoken.
		if (isspeaking) {
			mTts.stop();
			isspeaking = false;
		}
		message = message.replace("/r", "").replace("/n", "");
		mTts.speak(message);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * 获取最后一次车辆数据的信息时间
	 */
	private void getRecLenTime() {
		// With no bus in slot 0 the counter is stopped. Otherwise network time is fetched on a
		// worker thread, and its gap from the bus's site time seeds recLen.
		final BusState bs = (BusState) tv_busnum[0].getTag();
		if (bs == null) {
			isstop = true;
			return;
		} else {
			isstop = false;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils.getSington(BusWaitActivity.this).getBaiduDatetime(
						null, new ResultCallBack() {
							@Override
							public void onSuccess(Object t) {
								try {
									// Read as epoch milliseconds, like Date.getTime(). Example:
									// net 10:00:30 and site 10:00:00 give recLen 30, and the first
									// tick shows 31.
									long netDatetime = (Long) t;
									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									Date siteDatetime = sdf
											.parse(bs.siteTime);
									recLen = (int) ((netDatetime - siteDatetime
											.getTime()) / 1000);
									// The counter is restarted from the new recLen so that only
									// one tick chain runs.
									handler.removeMessages(101);
									handler.sendEmptyMessage(101);
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
							}

							@Override
							public void onStart() {
							}
						});
			}
		}).start();
	}

	/**
	 * 有车辆信息时不显示等车提示；没有车辆信息时获取当前网络时间，判断是否显示等车提示
	 */
	private void isShowwaitMsg() {

		// 如果没车正常运营
		boolean isnull = true;
		// All three slots still "——" means neither a bus nor a departure time is shown. Network
		// "HH:mm" time is then fetched, and message 100 decides whether the wait notice shows.
		String txt = "——";
		if (!txt.equals(tv_busnum[0].getText().toString())
				|| !txt.equals(tv_busnum[1].getText().toString())
				|| !txt.equals(tv_busnum[2].getText().toString())) {
			isnull = false;
		}
		if (isnull) {
			new Thread(new Runnable() {
						@Override
						public void run() {
							HttpUtils.getSington(BusWaitActivity.this)
									.getBaiduDatetime("HH:mm",
											new ResultCallBack() {
												@Override
												public void onSuccess(Object t) {
													Message msg = new Message();
													msg.what = 100;
													msg.obj = t;
													if (handler == null) {
														handler = new MyHander();
													}
													handler.sendMessage(msg);
												}

												@Override
												public void onFailure(
														Throwable t,
														int errorNo,
														String strMsg) {
												}

												@Override
												public void onStart() {
												}
											});
						}
					}).start();
		} else {
			// A bus or departure time is on screen, so no wait notice is needed.
			tv_waitmsg.setVisibility(View.GONE);
		}
		// 更新车辆定位计时
		getRecLenTime();
	}

	@Override
	public void onError(String utteranceId, SpeechError error) {

		// Speaking ends on error too, so polling can resume.
		isspeaking = false;
		if (error != null) {
			if (error != null) {
				Toast.makeText(context, "播放出错", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onSpeechFinish(String utteranceId) {

		isspeaking = false;
		// The adapter update goes through the handler so that it runs on the UI thread.
		Message msg = handler.obtainMessage();
		msg.what = 50;
		msg.obj = false;
		handler.sendMessage(msg);
	}

	@Override
	public void onSpeechProgressChanged(String utteranceId, int progress) {
	}

	@Override
	public void onSpeechStart(String utteranceId) {

		// Polling pauses while isspeaking is true; the indicator is set through the handler.
		isspeaking = true;
		Message msg = handler.obtainMessage();
		msg.what = 50;
		msg.obj = true;
		handler.sendMessage(msg);
	}

	@Override
	public void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress) {
	}

	@Override
	public void onSynthesizeFinish(String utteranceId) {
	}

	@Override
	public void onSynthesizeStart(String utteranceId) {
	}
}
