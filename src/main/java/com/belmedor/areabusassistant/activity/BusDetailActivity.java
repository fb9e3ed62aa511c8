/*
 * Shows, for one bus, the stations still ahead on its line and the minutes until it reaches each,
 * fetched from the server by bus number. onCreate reads the bus number, line name, direction and
 * station list from the starting intent, builds the header and the expandable list, then calls
 * getBusDetail. A reply with no times, or with more times than stations, schedules another query
 * two seconds later until three such replies in a row have come, when the empty view is shown. A
 * usable reply replaces timeResult and cuts stationList to the last stations, one per time. Taps
 * on the error or empty view and the refresh button run the query again.
 */
package com.belmedor.areabusassistant.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询车辆到站时间
 * 
 */
public class BusDetailActivity extends BaseActivity implements OnClickListener{

	/**
	 * Groups are stations in stationList and each group's single child shows the matching entry in
	 * timeResult; before the first usable reply the groups have no child.
	 */
	private ExpandableListAdapter adapter;
	/**
	 * Minutes for each remaining station, index 0 being the next stop; getChildrenCount and
	 * getChildView both read it.
	 */
	private List<String> timeResult = new ArrayList<String>();
	private String busNum;
	private ExpandableListView listview;
	private List<String> stationList = new ArrayList<String>();
	private List<String> stations;
	private TextView tvtop;
	private String lineName;
	private String orientation;
	private TextView tv_busnum;
	private TextView tv_orientation;
	/**
	 * Counts unusable replies in a row; set back to 0 by a usable reply or when it reaches 3.
	 */
	int retryCount = 0;
	
	private MultiStateView mMultiStateView;
	/**
	 * Created while the activity is built on the main thread, so delayed retries run there;
	 * onDestroy drops any still pending.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_bus_detail);
    	busNum = getIntent().getStringExtra("busNum");
    	lineName = getIntent().getStringExtra("lineName");
    	orientation = getIntent().getStringExtra("orientation");
    	// The starting intent must carry a "stations" list, because the next line dereferences it.
    	stations = getIntent().getStringArrayListExtra("stations");
    	// A view over the whole list, so before any reply every station is a group and none has a
    	// child.
    	stationList=stations.subList(0, stations.size());
    	getViews();
    	initEvent();
    	getBusDetail(busNum);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears queued retries so getBusDetail is not called again once the activity is gone.
		handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Each call sends busNo as its own request; scheduled retries call back in here with the same
	 * busNum.
	 */
	public void getBusDetail(final String busNum) {
		
		AjaxParams params = new AjaxParams();
		params.put("busNo", busNum);

		HttpUtils.getSington(context).post(ServerURL.url_queryBusRunMsg, params, new HttpUtils.ResultCallBack() {

			@Override
			public void onSuccess(Object t) {
				System.out.println("budetail:"+t.toString());
	
				// Parsed into a list of its own: the times shown stay until a usable reply replaces
				// them, so they always match the stations shown.
				List<String> times = new ArrayList<String>();
				
				try {
					JSONObject object = new JSONObject(t.toString());

					// A false state changes nothing: the view state and list stay as they are and
					// no retry is queued.
					if (object.getBoolean("state")) {
	
						String message = object.getString("message");
						
						// Entries are split on ";" and then on ","; for "a,5;b,3;c" the times are
						// ["5", "3"], since an entry without exactly one comma is dropped.
						String [] result = message.split(";");
						
						for(int i = 0;i <result.length ; i++){
							
							String [] str = result[i].split(",");
							
							if(str.length == 2){
								
								times.add(str[1]);
							}
						}
						
						// 无数据或数据多于站点数时，最多重试3次
						if (times.size()<1 || (stations.size() < times.size())) {
							
							// Trace: the first two unusable replies set 1 and 2 and each queue a
							// retry; the third sets 3, shows the empty view and resets to 0.
							++retryCount;
							
							if (retryCount == 3) {
								retryCount = 0;
								mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
								return;
							}
							
							// Retries run on the main thread after 2 seconds; a refresh tap in the
							// meantime starts a second chain that shares the same retryCount.
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									getBusDetail(busNum);
								}
							}, 2*1000);

							return;
						}
						
						retryCount = 0;
						timeResult = times;
						
						mMultiStateView.setViewState(MultiStateView.ViewState.CONTENT);
						
						// Keeps the last n stations, where n is the number of times: with 12
						// stations and 4 times it keeps indices 8 to 11, so group 0 pairs with
						// timeResult.get(0). The check above keeps n between 1 and the station
						// count, so the start index is never negative.
						stationList=stations.subList( stations.size()-timeResult.size(),stations.size());
						adapter.notifyDataSetChanged();						
						// Group 0 always exists here because n is at least 1; expanding it fires
						// the group-expand listener, which collapses the others.
						listview.expandGroup(0); // 默认展开第一个group
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed JSON or a missing "state" or "message" key shows the error view,
					// and no retry is queued.
					mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				
				// A network failure leaves retryCount unchanged, so a later bad reply may reach the
				// three-try limit sooner.
				mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
			}

			@Override
			public void onStart() {
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void getViews() {
		
		// Inflated with no parent and added in getViews, which onCreate runs before initEvent
		// calls setAdapter; ListView on older Android accepts header views only before an adapter
		// is set.
		View busHeader = LayoutInflater.from(context).inflate(R.layout.bus_header, null);
		tv_orientation = (TextView) busHeader.findViewById(R.id.tv_orientation);
		tv_busnum  = (TextView) busHeader.findViewById(R.id.tv_busnum);
		
		tvtop = (TextView) findViewById(R.id.tv_top);
		listview = (ExpandableListView)findViewById(R.id.list);
		listview.addHeaderView(busHeader);
	}
	
	private void initEvent() {
		
		mMultiStateView = (MultiStateView) findViewById(R.id.multiStateView);
		// The error and empty views share layoutClick, which shows the loading state and queries
		// again.
		mMultiStateView.getView(MultiStateView.ViewState.ERROR).setOnClickListener(layoutClick);
		
		TextView tv_tip = (TextView) mMultiStateView.getView(MultiStateView.ViewState.EMPTY).findViewById(R.id.textViewMessage);
		tv_tip.setText("暂未获取该车辆信息,请稍后刷新重试");
		mMultiStateView.getView(MultiStateView.ViewState.EMPTY).setOnClickListener(layoutClick);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_refresh).setOnClickListener(this);
		
		tvtop.setText(lineName);
		tv_orientation.setText(orientation);
		tv_busnum.setText("编号:"+busNum);
		
		adapter = new ExpandableListAdapter();
		listview.setAdapter(adapter);
		
		listview.setOnGroupExpandListener(new OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				//只保留当前展开的group，收起其余group
				int count = listview.getExpandableListAdapter().getGroupCount();  
				for(int i = 0; i < count; i++){  
					if(groupPosition != i){
						listview.collapseGroup(i);  
					}
				}
			}
		});
	}
	
	
	//网络错误或无数据时重新查询车辆信息
	OnClickListener layoutClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only this path switches to the loading view; the refresh button queries without
			// changing the view state.
			mMultiStateView.setViewState(MultiStateView.ViewState.LOADING);
			getBusDetail(busNum);
		}
	};
	
	class ExpandableListAdapter extends BaseExpandableListAdapter {

		public ExpandableListAdapter() {
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}
		
		/**
		 * getChildView reads timeResult directly and does not use this value.
		 */
		public Object getChild(int group, int child) {
			return null;
		}

		public long getChildId(int group, int child) {
			return child;
		}

		public View getChildView(int group, int child, boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder;
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.child_item, null);
				holder.textView1 = (TextView) convertView.findViewById(R.id.textView1);
				holder.textView2 = (TextView) convertView.findViewById(R.id.textView2);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			
			// Reads the time by group index; getChildrenCount gives a child only to a group that
			// has a time.
			holder.textView1.setText(timeResult.get(group) + "分钟");
			// Group 0 is labelled as arriving now and any other group by its stop count, e.g.
			// group 2 shows "3站".
			holder.textView2.setText(   group==0? "即将到站":(group+1) + "站");
			
			return convertView;
		}

		public int getChildrenCount(int group) {
			// A station has its time as child once a reply has brought one.
			return group < timeResult.size() ? 1 : 0;
		}

		public Object getGroup(int groupPosition) {
			return stationList.get(groupPosition);
		}

		public int getGroupCount() {
			return stationList.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if (convertView == null) {
				holder = new GroupViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.parents_item, null);
				holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}
			
			// Group 0 gets the next-stop icon and the last group the terminus icon; with a single
			// station, group 0 takes the next-stop form.
			if (group == 0) {
				holder.icon.setImageResource(R.drawable.nstation);
				holder.tv_content.setText("下一站."+stationList.get(group));
			}else if (group == stationList.size() - 1) {
				holder.icon.setImageResource(R.drawable.tstation);
				holder.tv_content.setText("终点站."+stationList.get(group));
			}else{
				holder.icon.setImageResource(R.drawable.ic_dot_gray);
				holder.tv_content.setText(stationList.get(group));
			}
			
			// The expanded station is drawn in the theme colour.
			holder.tv_content.setTextColor(context.getResources().getColor(isExpanded?R.color.theme_color:R.color.text_color_default));
			return convertView;
		}

		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public void notifyDataSetChanged() {
			
			super.notifyDataSetChanged();
		}

		public boolean isChildSelectable(int group, int child) {
			return true;
		}
		
		class GroupViewHolder {
			TextView tv_content;
			TextView tv_comment;
			ImageView icon;
			
		}
		
		class ChildViewHolder {
			TextView textView1;
			TextView textView2;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			
			// Closes the screen; pending retries are then removed in onDestroy.
			finish();
			
			break;
		case R.id.btn_refresh:
			
			// Does not reset retryCount, so this query may reach the three-reply limit sooner.
			getBusDetail(busNum);
			
			break;

		default:
			break;
		}
	}
}
