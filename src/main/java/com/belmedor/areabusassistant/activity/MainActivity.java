/*
 * Home screen. It wires nine entry buttons to their pages, hosts a TransferFragment for route
 * planning, and lists the saved bus-wait entries read from the local database. A receiver, live
 * from onCreate to onDestroy, takes start or end points picked on other pages (such as the map
 * pick in MapDisplayActivity) and home or company commands, and forwards them to the fragment.
 * onCreate also starts the AlarmGeton and AlarmGetoff services. The update button asks the server
 * for its latest version code and offers a download through UpdateService when that code is higher
 * than the installed one.
 */
package com.belmedor.areabusassistant.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torrerio.android.maps.Util;
import com.belmedor.areabusassistant.activity.custombus.MessageActivity;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.base.BaseDialog;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.fragment.TransferFragment;
import com.belmedor.areabusassistant.info.BusWaitInfo;
import com.belmedor.areabusassistant.info.PoiInfo;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.belmedor.areabusassistant.service.AlarmGeton;
import com.belmedor.areabusassistant.service.AlarmGetoff;
import com.belmedor.areabusassistant.service.UpdateService;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 主界面：各功能入口、换乘查询、候车关注
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	private TransferFragment transferFragment;
	private ListView lvBusWait;
	private List<BusWaitInfo> busWaitInfos = new ArrayList<BusWaitInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		int[] ids = { R.id.btn_main_search, R.id.btn_main_voice, R.id.btn_main_nearline,
				R.id.btn_main_nearstation, R.id.btn_main_geton, R.id.btn_main_getoff,
				R.id.btn_main_message, R.id.btn_main_feedback, R.id.btn_main_update };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}

		lvBusWait = (ListView) findViewById(R.id.lv_buswait);
		lvBusWait.setEmptyView(findViewById(R.id.tv_buswait_empty));
		lvBusWait.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes busWaitInfos directly, because onResume builds the rows
				// from this same list in the same order.
				BusWaitInfo info = busWaitInfos.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("name", info.getLinename());
				bundle.putInt("isUpDown", info.getIsUpDown());
				bundle.putString("stationName", info.getStationName());
				// A missing station number is sent as -1, the same value StationDetailActivity
				// sends when it has no station number.
				bundle.putInt("stationNum", info.getStationNum() == null ? -1 : info.getStationNum());
				openActivity(BusWaitActivity.class, bundle);
			}
		});

		// After the activity is recreated, the FragmentManager restores the fragment, so it is
		// reused here. Adding a new one every time would stack two fragments in the layout.
		transferFragment = (TransferFragment) getSupportFragmentManager().findFragmentById(R.id.layout_transfer);
		if (transferFragment == null) {
			transferFragment = TransferFragment.newInstance("transfer");
			getSupportFragmentManager().beginTransaction().add(R.id.layout_transfer, transferFragment).commit();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.updateBroadcast);
		filter.addAction(Constants.setCommonAddressBroadcast);
		// The receiver is registered for the activity's whole life, not only while it is in front.
		// MapDisplayActivity sends its picked point while it is on top of this page.
		registerReceiver(receiver, filter);

		startService(new Intent(this, AlarmGeton.class));
		startService(new Intent(this, AlarmGetoff.class));
	}

	@Override
	public void onResume() {
		super.onResume();
		// 候车关注可能在其他页面增删，每次回到主界面重新读取
		busWaitInfos = finalDb.findAll(BusWaitInfo.class);
		List<String> rows = new ArrayList<String>();
		for (BusWaitInfo info : busWaitInfos) {
			// A null tag is left out completely. Otherwise the tag is followed by two spaces, so
			// tag T, line L, station S and end E give "T  L  S  开往E".
			rows.add((info.getTag() == null ? "" : info.getTag() + "  ") + info.getLinename() + "  " + info.getStationName()
					+ "  开往" + info.getEndStationName());
		}
		// A new adapter is built each time from the freshly read list, so the rows and
		// busWaitInfos stay in step.
		lvBusWait.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_main_search:
			startActivity(new Intent(context, SearchActivity.class));
			break;
		case R.id.btn_main_voice: {
			Bundle bundle = new Bundle();
			bundle.putBoolean("showvoice", true);
			openActivity(SearchActivity.class, bundle);
			break;
		}
		case R.id.btn_main_nearline:
			startActivity(new Intent(context, NearLineActivity.class));
			break;
		case R.id.btn_main_nearstation: {
			// 以当前位置(墨卡托)为中心查询周边站点
			PoiInfo poinfo = new PoiInfo();
			poinfo.name = "我的位置";
			poinfo.point2d = Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y);
			Bundle bundle = new Bundle();
			bundle.putSerializable("poinfo", poinfo);
			bundle.putInt("tag", AroundStationMapActivity.STATIONAROUND);
			openActivity(AroundStationMapActivity.class, bundle);
			break;
		}
		case R.id.btn_main_geton:
			startActivity(new Intent(context, AlarmGetonActivity.class));
			break;
		case R.id.btn_main_getoff:
			startActivity(new Intent(context, AlarmGetoffActivity.class));
			break;
		case R.id.btn_main_message:
			startActivity(new Intent(context, MessageActivity.class));
			break;
		case R.id.btn_main_feedback:
			startActivity(new Intent(context, FeedBackActivity.class));
			break;
		case R.id.btn_main_update:
			checkUpdate();
			break;
		default:
			break;
		}
	}

	/**
	 * 检查更新：服务器版本号大于本机版本号时询问是否下载
	 */
	private void checkUpdate() {
		HttpUtils.getSington(context).post(ServerURL.url_update, null, new HttpUtils.ResultCallBack() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(Object t) {
				try {
					JSONObject json = new JSONObject(t.toString());
					// The installed code comes from the package manager. A missing or non-integer
					// "versionCode" in the response throws, which lands in the catch and shows the
					// failure toast. Equal versions count as already up to date.
					int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					if (json.getInt("versionCode") > versionCode) {
						BaseDialog dialog = BaseDialog.getDialog(MainActivity.this, "版本更新",
								"发现新版本" + json.optString("versionName") + ",是否更新?", "更新",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Intent intent = new Intent(context, UpdateService.class);
										// The download URL is DOWN_URL with CITYCODE appended. It
										// is not taken from the server response.
										intent.putExtra("apkUrl", Constants.DOWN_URL + Constants.CITYCODE);
										startService(intent);
									}
								}, "取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						dialog.show();
					} else {
						showShortToast("已是最新版本");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showShortToast("检查更新失败");
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				showShortToast(getString(R.string.net_error));
			}
		});
	}

	/** 换乘起终点与常用地址的广播 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Update broadcasts act only when fragmenttag is "busChangeFragment". A startorend of
			// 0, or a missing one, sets the start point, and any other value sets the end point.
			// For common addresses, a commonaddress of 0 or missing calls setHome, and any other
			// value calls setCompany.
			if (Constants.updateBroadcast.equals(intent.getAction())) {
				if ("busChangeFragment".equals(intent.getStringExtra("fragmenttag"))) {
					TrafficInfo trafficInfo = (TrafficInfo) intent.getSerializableExtra("name");
					if (intent.getIntExtra("startorend", 0) == 0) {
						transferFragment.setStart(trafficInfo);
					} else {
						transferFragment.setEnd(trafficInfo);
					}
				}
			} else if (Constants.setCommonAddressBroadcast.equals(intent.getAction())) {
				if (intent.getIntExtra("commonaddress", 0) == 0) {
					transferFragment.setHome();
				} else {
					transferFragment.setCompany();
				}
			}
		}
	};
}
