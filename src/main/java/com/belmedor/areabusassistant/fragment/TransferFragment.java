/*
 * Drives the bus transfer search screen: the user picks a start and an end, and a route query runs
 * on a background thread whose answer is handled back on the UI thread. Start and end are held in
 * startInfo and endInfo and mirrored in two text labels. Choosing them happens in another screen,
 * which hands them back through setStart and setEnd, and setEnd runs the query at once. The result
 * list shows past searches below a header with home and company shortcuts, whose addresses are
 * kept as JSON through CollectRms. A successful search is saved to history once per name pair,
 * reported to the server, and opened in the solutions list screen.
 */
package com.belmedor.areabusassistant.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torrerio.android.maps.Point2D;
import com.torrerio.android.trafficTransferAnalyst.TransferTactic;
import com.belmedor.areabusassistant.activity.SetCommenAddressActivity;
import com.belmedor.areabusassistant.activity.TransferChooseActivity;
import com.belmedor.areabusassistant.activity.TransferSolutionsListActivity;
import com.belmedor.areabusassistant.adapter.HistoryTransferAdapter;
import com.belmedor.areabusassistant.adapter.SimpleListDialogAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.dialog.SimpleListDialog;
import com.belmedor.areabusassistant.info.Historytransfer;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.CollectRms;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.TrafficTransferUtil;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;

import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the header's home and company views; the swap and query buttons
 * use the inner ClickListener instead.
 */
public class TransferFragment extends Fragment implements View.OnClickListener{
	
	private BaseActivity context;//上下文对象
	private ProgressDialog progressDialog;
	private View rootView;//根视图
	private TextView etInputStart;//起点label
	private TextView etInputEnd;//终点label
	private TrafficInfo startInfo;//起点
	/**
	 * Stays null until the chooser, a history row or a shortcut sets it, so code that reads it
	 * before then must allow for null.
	 */
	private TrafficInfo endInfo;//终点
	private Button btnChangeQuery;//查询按钮
	private ImageButton btnchange;//更换起点终点按钮
	private ClickListener listener;//起点终点button事件
	private ListView listView_result;//查询历史ListView
	private CheckBox checkBox;//是否包含地铁站点
	private  FinalDb finalDb;
	private ImageButton imgHome;//家
	private ImageButton imgCompany;//公司
	private TextView tvHome;
	private TextView tvCompany;
	private HistoryTransferAdapter adapater;
	private Gson gson;
	/**
	 * Key-value store holding the home and company addresses as JSON under the keys "home" and
	 * "company".
	 */
	private CollectRms collectRms;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(getClass().getName(), "onAttach");
		
		// Casts the host to BaseActivity, so the fragment can only be attached to such an
		// activity. The database, Gson and CollectRms are built here because they need that
		// context, and they are ready before onCreateView runs.
		context = (BaseActivity)activity;
		finalDb = AppDBUtil.getAppDBUtil(context).getFinalDb();
		gson = new Gson();
		collectRms = new CollectRms(context);
	}
	
	public static TransferFragment newInstance(String hello) {
		TransferFragment newFragment = new TransferFragment();
		Bundle bundle = new Bundle();
		bundle.putString("hello", hello);
		newFragment.setArguments(bundle);
		return newFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_transfer, container, false);
		
		// getViews must run before initEvent, because initEvent wires listeners on the views it
		// finds and sets the adapter only after getViews has added the header.
		getViews();
		initEvent();
		
		return rootView;
	}
	
	
	private void getViews() {
		etInputStart = (TextView) rootView.findViewById(R.id.et_inputStart);
		etInputEnd = (TextView) rootView.findViewById(R.id.et_inputEnd);
		btnChangeQuery = (Button) rootView.findViewById(R.id.btn_query);
		btnchange = (ImageButton) rootView.findViewById(R.id.button_change);
		btnchange = (ImageButton) rootView.findViewById(R.id.button_change);
		checkBox = (CheckBox) rootView.findViewById(R.id.checkBox);
		listView_result = (ListView) rootView.findViewById(R.id.listView_result);
		
		initTopview();
	}
	
	/**
	 * 初始化顶部
	 */
	private void initTopview() {
		// The header is inflated without a parent and added to the list, so it scrolls with the
		// history rows and takes list position 0.
		View transfer_topview = View.inflate(context, R.layout.transfer_topview, null);
		
		imgHome = (ImageButton) transfer_topview.findViewById(R.id.image_homeset);
		imgCompany = (ImageButton) transfer_topview.findViewById(R.id.image_companyset);
		tvHome = (TextView) transfer_topview.findViewById(R.id.tv_home);
		tvCompany = (TextView) transfer_topview.findViewById(R.id.tv_company);
		
		// Both the whole home or company row and its small edit image report to this fragment's
		// onClick, which tells them apart by view id.
		transfer_topview.findViewById(R.id.layout_home).setOnClickListener(this);
		transfer_topview.findViewById(R.id.layout_company).setOnClickListener(this);
		
		imgHome.setOnClickListener(this);
		imgCompany.setOnClickListener(this);
		listView_result.addHeaderView(transfer_topview);
		
		// Fills the labels from the stored addresses at once, so the header is right on first
		// display.
		setHome();
		setCompany();
		
	}
	
	private void initEvent() {
		// Start defaults to a placeholder named "我的位置" (my location) with no coordinates;
		// startQuery treats that name specially and waits for a location fix.
		startInfo = new TrafficInfo();
		startInfo.setName("我的位置");
		etInputStart.setText(startInfo.getName());
		
		listener = new ClickListener();
		
		btnChangeQuery.setOnClickListener(listener);
		btnchange.setOnClickListener(listener);
		
		// 起点值输入点击事件
		etInputStart.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Only the touch-down of a tap opens the chooser, so one tap opens it once;
						// the extra 0 means start and 1 means end.
						if (event.getAction() != MotionEvent.ACTION_DOWN) {
							return false;
						}
						Intent intent = new Intent();
						intent.putExtra("startorend", 0);// 区分起点和终点
						intent.setClass(context, TransferChooseActivity.class);
						startActivity(intent);
						// Returning false leaves the event unconsumed, so the view still gets its
						// normal touch handling.
						return false;
					}
				});

		// 终点值输入点击事件
		etInputEnd.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() != MotionEvent.ACTION_DOWN) {
							return false;
						}
						Intent intent = new Intent();
						intent.putExtra("startorend", 1);// 区分起点和终点
						intent.setClass(context, TransferChooseActivity.class);
						startActivity(intent);
						return false;
					}
				});
		
		
		adapater = new HistoryTransferAdapter(context);
		listView_result.setAdapter(adapater);
		listView_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Position 0 is the header, so history rows start at 1 and map to adapter index
				// position-1; for example, a tap on position 3 reads item 2.
				if (position > 0) {
					Historytransfer historytransfer = (Historytransfer) adapater.getItem(position-1);
					// The stored start and end are JSON-serialized TrafficInfo objects; they are
					// restored here and queried straight away without the checks in verification.
					startInfo = gson.fromJson(historytransfer.getStartStation(), TrafficInfo.class);
					endInfo = gson.fromJson(historytransfer.getEndStation(), TrafficInfo.class);

					etInputStart.setText(startInfo.getName());
					etInputEnd.setText(endInfo.getName());

					startQuery(startInfo, endInfo);
				}
			}
		});
		
		// Created once and reused by every query; startQuery shows it and the UI-thread callback
		// dismisses it.
		progressDialog = new ProgressDialog(getActivity()); 
		progressDialog.setMessage("正在查询，请稍后..."); 
	}
	
	public void setStart(TrafficInfo trafficInfo) {
		startInfo = trafficInfo;
		// Only updates the start; unlike setEnd, it does not trigger a search.
		etInputStart.setText(trafficInfo.getName());
	}
	
	public void setEnd(TrafficInfo trafficInfo) {
		endInfo = trafficInfo;
		etInputEnd.setText(trafficInfo.getName());
		
		// Choosing an end starts the search at once, as long as both labels pass the checks.
		verification();
	}
	
	/**
	 * 点查询按钮后的验证
	 */
	private void verification(){
		// Compares the label texts, not the TrafficInfo objects, after removing all spaces; for
		// example, "A B" and "AB" both become "AB" and count as the same stop.
		String startStation = etInputStart.getText().toString().replaceAll(" ", "");
		String endStation = etInputEnd.getText().toString().replaceAll(" ", "");

		if ("".equals(startStation) || "".equals(endStation)) {
			Toast.makeText(getActivity(), "输入的站点不能为空", Toast.LENGTH_SHORT).show();
		} else {
			// Two equal names are accepted only when both are "地图选点" (map pick).
			if (startStation.equals(endStation) && !startStation.equals("地图选点"))
				Toast.makeText(getActivity(), "起始站点不能相同", Toast.LENGTH_SHORT).show();
			else {
				startQuery(startInfo, endInfo);
			}
		}
	}
	
	/**
	 * 开始公交换乘查询
	 */
	private void startQuery(final TrafficInfo startInfo, final TrafficInfo endInfo){
		// Java binds && before ||, so the search runs when neither end is the "我的位置" placeholder,
		// or when LocationUtil.isLocation is true. For example, a start of "我的位置" with isLocation
		// false shows the "locating, please wait" toast instead.
		if(!startInfo.getName().equals("我的位置") && !endInfo.getName().equals("我的位置") || LocationUtil.isLocation)
		{
			// The query button stays disabled until the callback re-enables it, so a second tap on
			// it cannot start a parallel search.
			btnChangeQuery.setClickable(false);
			progressDialog.show();
			System.out.println("起始点" + startInfo.getLng()+ ","+ startInfo.getLat());
			System.out.println("结束点" + endInfo.getLng()+ ","+ endInfo.getLat());
			
			new Thread() {
				
				// Written by the worker thread and read in the posted Runnable, which
				// runOnUiThread queues only after run has assigned it.
				TrafficTransferUtil.SolutionsResult transferResult;
				
				@Override
				public void run() {
					TransferTactic transferTactic = TransferTactic.LESS_TIME;
					
					// Runs the blocking analysis off the UI thread with the least-time tactic. The
					// subway checkbox is read from this worker thread, and the result may be null,
					// which the callback checks.
					transferResult = TrafficTransferUtil.excuteTransferAnalyst(context, ServerURL.url_mapTraffic, transferTactic, 
							startInfo, endInfo, checkBox.isChecked());
					
					context.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Once the screen has gone, the answer is dropped: the fragment can
							// no longer show it or open a screen.
							if (!isAdded()) {
								return;
							}
							progressDialog.dismiss();
							btnChangeQuery.setClickable(true);
							
							// Network availability is checked first, so an offline device shows
							// the network error even if a result object came back.
							if(!AppUtil.isNetworkAvailable(context)){
								Toast.makeText(context, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
							}else if(transferResult!=null &&transferResult.suggestWalking){
								//步行交通路线
								TrafficTransferUtil.openWalkingMapActivity(context,startInfo, endInfo);
							}else if (transferResult != null && transferResult.groupNames.size() >= 1
									&& transferResult.groupNames.size() == transferResult.pathsResults.size()) {
								//公交换乘
								
								if(!hisrotyIssaved(startInfo,endInfo)){
									// History is keyed by start and end names only. A pair that is
									// already saved is not stored again, and the adapter reloads
									// to show a new row.
									Historytransfer historytransfer = new Historytransfer();
									historytransfer.setStartStationName(startInfo.name);
									historytransfer.setEndStationName(endInfo.name);
									historytransfer.setStartStation(new Gson().toJson(startInfo));
									historytransfer.setEndStation(new Gson().toJson(endInfo));
									finalDb.save(historytransfer);
									adapater.update();
								}
								
								// The server report is sent on every successful search, whether or
								// not the pair was already saved, and its outcome does not affect
								// opening the solutions screen.
								sendTransfer(startInfo, endInfo);
								
								Intent intent = new Intent(context, TransferSolutionsListActivity.class);
								Bundle bundle = new Bundle();
								bundle.putBoolean("subway", checkBox.isChecked());
								// The whole result goes to the solutions screen as a Serializable
								// extra, together with the subway flag.
								bundle.putSerializable("result", transferResult);
								intent.putExtras(bundle);
								startActivity(intent);
							}else{
								// Also reached when the result is null, or when its group and path
								// lists are empty or differ in size.
								Toast.makeText(context, context.getString(R.string.no_transfer), Toast.LENGTH_SHORT).show();
							}
						}
					});
					
				}
			}.start();
		}else{
			Toast.makeText(context, "定位中,请稍后操作" , Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 向后台发送一条换乘记录
	 */
	private void sendTransfer(TrafficInfo startInfo, TrafficInfo endInfo){
		
		// The reported position is the current device location from LocationUtil, passed through
		// WGSTOGCJ02.huoXing2GPS, not either end of the route.
		Point2D geoPoint84 = WGSTOGCJ02.huoXing2GPS(LocationUtil.geoPointGCJ02);
		
		int startType=1;
		int endType =1;
		
		AjaxParams params = new AjaxParams();
		params.put("lng", geoPoint84.x + "");
		params.put("lat", geoPoint84.y + "");
		params.put("districtName", LocationUtil.districtName);
		// Start and end coordinates are sent as they are stored in TrafficInfo, without the
		// conversion applied to the device position above.
		params.put("startLng", startInfo.getLng());
		params.put("startLat", startInfo.getLat());
		params.put("startName", startInfo.getName());
		params.put("startType", startType + "");
		params.put("endLng", endInfo.getLng());
		params.put("endLat", endInfo.getLat());
		params.put("endName", endInfo.getName());
		params.put("endType", endType + "");
		params.put("type", "0");
		Log.i("MSG", "params.getParamString()  " + params.getParamString());
		
		Log.i("MSG", "districtName  " + LocationUtil.districtName);
		Log.i("MSG", "startInfo.getName()  " + startInfo.getName());
		Log.i("MSG", "startInfo.getLng()  " + startInfo.getLng());
		Log.i("MSG", "startInfo.getLat()  " + startInfo.getLat());
		Log.i("MSG", "endInfo.getName()  " + endInfo.getName());
		Log.i("MSG", "endInfo.getLng()  " + endInfo.getLng());
		Log.i("MSG", "endInfo.getLat()  " + endInfo.getLat());
		
		// Posted without waiting. The response only has its resultCode parsed, malformed JSON is
		// printed, and failures are logged, so nothing here changes the UI.
		HttpUtils.getSington(context).post(ServerURL.url_sendTransfer, params, new HttpUtils.ResultCallBack() {
			
			@Override
			public void onSuccess(Object t) {
				try {
					Log.i("MSG", "result  " + t.toString());
					JSONObject object = new JSONObject(t.toString());
					object.getInt("resultCode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void  onFailure(Throwable t, int errorNo, String strMsg) {
				Log.i("MSG", "result " + t.toString() + " errorNo " + errorNo + " strMsg " + strMsg);
				
			}
		});
	}
	
	/**
	 *历史是否已保存
	 */
	public boolean hisrotyIssaved(TrafficInfo startinfo,TrafficInfo endinfo){
		// 单引号转义，避免名称中的引号破坏查询语句
		String startName = String.valueOf(startinfo.getName()).replace("'", "''");
		String endName = String.valueOf(endinfo.getName()).replace("'", "''");
		// Names are matched exactly. For example, O'Neil becomes O''Neil in the where clause, so
		// the quote stays inside the string literal; String.valueOf turns a null name into "null".
		List<Historytransfer> stations  = finalDb.findAllByWhere(Historytransfer.class, "startStationName = '"+startName+"' and endStationName= '"+endName+"'");
		// True when at least one saved row has this start and end pair; the reverse trip counts as
		// a different pair.
		return stations.size()>0;
	}
	
	/**
	 * 起点终点按钮单击事件
	 */
	class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_change:// 更换起点终点
				// Swaps the objects, not just the labels, so the next search runs in the reverse
				// direction. Either side may be null, in which case its label is cleared.
				TrafficInfo temp = startInfo;
				startInfo = endInfo;
				endInfo =  temp;
				
				if(startInfo != null){
					etInputStart.setText(startInfo.getName());
				}else{
					etInputStart.setText(null);
				}
				
				if(endInfo != null){
				  etInputEnd.setText(endInfo.getName());
				}else{
					etInputEnd.setText(null);
				}
				
				break;
			case R.id.btn_query:// 查询
				verification();
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_home:
			// An empty stored value means no home is set, so the tap opens the address setup
			// screen with commonaddress 0; otherwise it searches from the current location to
			// home.
			String home = collectRms.loadData("home");
			if (TextUtils.isEmpty(home)) {
				Intent intent = new Intent(context, SetCommenAddressActivity.class);
				intent.putExtra("commonaddress", 0);
				startActivity(intent);
			} else {
				endInfo = new Gson().fromJson(home, TrafficInfo.class);
				// Start is reset to the placeholder rather than kept, so a shortcut always routes
				// from the current location.
				startInfo = new TrafficInfo();
				startInfo.setName("我的位置");

				etInputStart.setText(startInfo.getName());
				etInputEnd.setText(endInfo.getName());

				startQuery(startInfo, endInfo);
			}
			break;
		case R.id.image_homeset:
			showDialog(0);
			break;
			
		case R.id.layout_company:
			// Same flow as home, using the key "company" and commonaddress 1.
			String company = collectRms.loadData("company");
			if (TextUtils.isEmpty(company)) {
				Intent _intent = new Intent(context, SetCommenAddressActivity.class);
				_intent.putExtra("commonaddress", 1);
				startActivity(_intent);
			} else {
				
				endInfo = new Gson().fromJson(company, TrafficInfo.class);
				startInfo = new TrafficInfo();
				startInfo.setName("我的位置");
				
				etInputStart.setText(startInfo.getName());
				etInputEnd.setText(endInfo.getName());

				startQuery(startInfo, endInfo);
			}
			break;

		case R.id.image_companyset:
			showDialog(1);
		default:
			break;
		}
	}
	
	/**
	 * address 0 means home and 1 means company, matching the storage keys and the commonaddress
	 * extra used elsewhere.
	 */
	void showDialog(final int address) {
		SimpleListDialog mDialog = new SimpleListDialog(context);
		mDialog.setTitle("您要选择的操作是");
		mDialog.setTitleLineVisibility(View.GONE);

		mDialog.setAdapter(new SimpleListDialogAdapter(context, "删除", "编辑"));
		mDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Position 0 deletes the saved address and refreshes its header row; position 1
				// opens the setup screen to edit it.
				switch (position) {
				case 0:
					//删除
					collectRms.removeData((address==0)?"home":"company");
					if (address == 0) {
						setHome();
					} else {
						setCompany();
					}
					break;
				case 1:
					//编辑
					Intent intent = new Intent(context, SetCommenAddressActivity.class);
					intent.putExtra("commonaddress", address);
					startActivity(intent);
					break;
				}
			}
		});
		mDialog.show();
	}
	
	/**
	 * Reads the stored JSON on every call, so calling it again picks up edits made in the setup
	 * screen; the edit image shows only while an address is saved.
	 */
	public void setHome() {
		String home = collectRms.loadData("home");
		if (!TextUtils.isEmpty(home)) {
			TrafficInfo info = new Gson().fromJson(home, TrafficInfo.class);
			tvHome.setText(info.getName());
			imgHome.setVisibility(View.VISIBLE);
		} else {
			tvHome.setText(null);
			imgHome.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Mirrors setHome for the company key and its header views.
	 */
	public void setCompany() {
		String company = collectRms.loadData("company");
		if (!TextUtils.isEmpty(company)) {
			TrafficInfo info = new Gson().fromJson(company, TrafficInfo.class);
			tvCompany.setText(info.getName());
			imgCompany.setVisibility(View.VISIBLE);
		} else {
			tvCompany.setText(null);
			imgCompany.setVisibility(View.INVISIBLE);
		}
	}
	
}
