/*
 * Lists bus lines near the user's current position. On creation, and again on each tap of the
 * error or empty view, the position held in LocationUtil is converted from GCJ-02 to WGS-84 and
 * posted with a length of 800 to the near-line URL. Gson parses the reply into NearLineInfo
 * objects. An empty result shows the empty view, and a parse or network failure shows the error
 * view. More than ten results show the first ten with a footer that reveals them all. Tapping a
 * line opens BusWaitActivity with its name, its up/down flag and a station number of -1.
 */
package com.belmedor.areabusassistant.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrerio.android.maps.Point2D;
import com.belmedor.areabusassistant.adapter.NearLineAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.NearLineInfo;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;
import com.belmedor.areabusassistant.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

/**
 * 周边线路搜索结果显示界面
 */
public class NearLineActivity extends BaseActivity implements OnClickListener{
	
	private ListView listview_result;
	private List<NearLineInfo> nearLineInfoList = new ArrayList<NearLineInfo>();
	Button btnBack;
	private Context context;
	private NearLineAdapter nearLineAdapter;

	private MultiStateView mMultiStateView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
    	setContentView(R.layout.activity_near_line);
    	
    	getViews();
    	init();
	}
	
	private void init(){
		
		btnBack.setOnClickListener(this);
		
		mMultiStateView = (MultiStateView) findViewById(R.id.multiStateView);
		mMultiStateView.getView(MultiStateView.ViewState.ERROR).setOnClickListener(layoutClick);
		mMultiStateView.getView(MultiStateView.ViewState.EMPTY).setOnClickListener(layoutClick);
		
		listview_result.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Positions index the full list even while only ten are shown, since those ten are
				// its prefix.
				NearLineInfo nearLineInfo = nearLineInfoList.get(position);
				
				Bundle bundle = new Bundle();
				bundle.putString("name",nearLineInfo.getLineName());
				bundle.putInt("isUpDown", nearLineInfo.getIsUpDown());
				bundle.putInt("stationNum", -1);//-1 means no number
				openActivity(BusWaitActivity.class, bundle);
			}
		});
		
		//开始查询周边路线信息
		Map<String, Double> map=  WGSTOGCJ02.gcj2wgs(LocationUtil.geoPointGCJ02.x,LocationUtil.geoPointGCJ02.y);
		Point2D geoPointWGS84 = new Point2D(map.get("lon"),map.get("lat"));
		queryNearLine(geoPointWGS84);
	}

	/**
	 * 获取控件
	 */
	private void getViews() {
		
		listview_result = (ListView) findViewById(R.id.listView_result);
		btnBack = (Button) findViewById(R.id.btn_back);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	protected void queryNearLine(final Point2D mPoint){

		AjaxParams params = new AjaxParams();
		// x is sent as longitude and y as latitude, matching the Point2D built in init.
		params.put("lng", mPoint.x +"");
		params.put("lat", mPoint.y +"");
		params.put("length", 800 +"");

		HttpUtils.getSington(context).post(ServerURL.url_getNearLine, params, new HttpUtils.ResultCallBack() {

			@Override
			public void onSuccess(Object t) {
				
				String json = t.toString();
				
				try {
					// Replaces the whole list; a body that parses to null reaches the empty-view
					// check below.
					nearLineInfoList = new Gson().fromJson(json, new TypeToken<List<NearLineInfo>>() {}.getType());
				}catch (Exception e){
					
					e.printStackTrace();
					// 数据解析失败，显示错误页，点击可重新查询
					mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
					return;
				}

				if (null == nearLineInfoList || nearLineInfoList.size()<1) {
					
					mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);	
					
					return;
				}
				mMultiStateView.setViewState(MultiStateView.ViewState.CONTENT);
				
				// With 14 results, the adapter first gets items 0 to 9 and a footer is added;
				// tapping the footer removes it and sets a new adapter over all 14.
				if(nearLineInfoList.size() > 10) {
					//超过10条时先显示前10条，点击底部“更多”显示全部
					final View footerView = View.inflate(context, R.layout.more_view, null);
					listview_result.addFooterView(footerView);
					footerView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							listview_result.removeFooterView(footerView);
							
							nearLineAdapter = new NearLineAdapter(context,nearLineInfoList);
							listview_result.setAdapter(nearLineAdapter);
						}
					});
				
					//生成适配器
					nearLineAdapter = new NearLineAdapter(context,nearLineInfoList.subList(0, 10));
				} else {
					nearLineAdapter = new NearLineAdapter(context,nearLineInfoList);
				}
				
				listview_result.setAdapter(nearLineAdapter);
				
			}

			@Override

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
			}

			@Override

			public void onStart() {
				// The loading view is shown when each request starts, including retries from
				// layoutClick.
				mMultiStateView.setViewState(MultiStateView.ViewState.LOADING);
			}
		});
	}
	
	//网络错误或无数据时重新查询周边线路
	OnClickListener layoutClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Repeats the conversion from init, so a retry uses the position LocationUtil holds at
			// the time of the tap.
			Map<String, Double> map=  WGSTOGCJ02.gcj2wgs(LocationUtil.geoPointGCJ02.x,LocationUtil.geoPointGCJ02.y);
			Point2D geoPointWGS84 = new Point2D(map.get("lon"),map.get("lat"));
			queryNearLine(geoPointWGS84);
		}
	};

	@Override
	public void onClick(View v) {
		
		switch (v.getId())
		{
		case R.id.btn_back:
			
			finish();
			
			break;

		default:
			break;
		}
	}
}
