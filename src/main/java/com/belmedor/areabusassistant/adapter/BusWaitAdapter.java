/*
 * Binds a bus line's stations into a list: a coloured segment under each stop, live bus icons,
 * detour labels, and an action row under the selected stop. BusWaitActivity pushes live data
 * through setBusStateList, setRaoxingList, setRoadCondition and setSpeakingType, and each of these
 * triggers a rebind. getView draws every row from those fields. selectPosition is a 1-based
 * station number, and only that row shows its buttons. Those buttons toggle a boarding reminder
 * through AlarmGeton and a favourite (BusWaitInfo) in FinalDb, and both toggles read the stored
 * state back to choose their icons.
 */
package com.belmedor.areabusassistant.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedor.areabusassistant.activity.AlarmInsertActivity;
import com.belmedor.areabusassistant.activity.BusDetailActivity;
import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.activity.StationDetailActivity;
import com.belmedor.areabusassistant.base.BaseDialog;
import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.AlarmGetonInfo;
import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.info.BusWaitInfo;
import com.belmedor.areabusassistant.info.LineStationInfo;
import com.belmedor.areabusassistant.info.RaoXing;
import com.belmedor.areabusassistant.info.SpecialLineInfo;
import com.belmedor.areabusassistant.service.AlarmGeton;
import com.belmedor.areabusassistant.util.ViewUtil;
import com.belmedor.areabusassistant.view.FocusedTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BusWaitAdapter extends BaseAdapter {
	private BusWaitActivity context;
	private ArrayList<LineStationInfo> stationlist;
	private List<BusState> busStateList = new ArrayList<BusState>();
	private List<RaoXing> raoxingzhandianList = new ArrayList<RaoXing>();
	private JSONObject roadCondition;
	/**
	 * 1-based station number of the selected row; getView compares it with position + 1.
	 */
	private Integer selectPosition;
	private String lineName="";
	private String lineNo;
	private int isUpDown;
	/**
	 * Maps a 0-based row index to the colour of the segment drawn below that station.
	 */
	private HashMap<Integer, Integer> lineColors = new HashMap<Integer, Integer>();
	private LayoutInflater inflater;

	private boolean speaking = false;
	/**
	 * Every row index starts with the theme colour, so lineColors.get(position) in getView has a
	 * value for each station before any road condition arrives.
	 */
	public BusWaitAdapter(String lineName,String lineNo,int isUpDown,ArrayList<LineStationInfo> list, Integer selectPosition,
			BusWaitActivity busWaitActivity) {
		this.lineName=lineName;
		this.lineNo=lineNo;
		this.isUpDown=isUpDown;
		context = busWaitActivity;
		this.selectPosition = selectPosition;
		setList(list);
		int len = list.size();
		for (int i = 0; i < len; i++) {
			lineColors.put(i, context.getResources().getColor(R.color.theme_color));
		}
		inflater = (LayoutInflater) busWaitActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setList(ArrayList<LineStationInfo> list) {
		if (list != null) {
			stationlist = list;
		} else {
			stationlist = new ArrayList<LineStationInfo>();
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return stationlist.size();
	}

	@Override
	public Object getItem(int position) {
		return stationlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.adapter_buswaitresult, null);
			holder = new ViewHolder();
			holder.stationName = (FocusedTextView) convertView.findViewById(R.id.station_name);
			holder.stationNo = (TextView) convertView.findViewById(R.id.station_no);
			holder.shixian = (ImageView) convertView.findViewById(R.id.shixian);
			holder.laba=(ImageView) convertView.findViewById(R.id.laba);
			holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linnerlayout);
			holder.linearlayout2 = convertView.findViewById(R.id.linearlayout2);
			holder.linner_onstation=(LinearLayout) convertView.findViewById(R.id.linner_onstation);
			holder.tv_geton=(TextView) convertView.findViewById(R.id.tv_geton);
			holder.tv_getoff=(TextView) convertView.findViewById(R.id.tv_getoff);
			holder.tv_collect=(TextView) convertView.findViewById(R.id.tv_collect);
			holder.tv_line=(TextView) convertView.findViewById(R.id.tv_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The segment connects a station to the next one, so it is hidden on the last row.
		holder.shixian.setBackgroundColor(lineColors.get(position));
		holder.shixian.setVisibility((stationlist.size() == (position + 1)) ? View.INVISIBLE : View.VISIBLE);

		holder.stationName.setText(stationlist.get(position).getStationName());
		holder.stationNo.setText((position + 1) + "");
		holder.stationNo.setBackgroundResource(stationlist.get(position).getStationNoBg());
		holder.stationName.setTextColor(Color.BLACK);
		
		holder.stationName.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Stores the tapped station as 1-based, rebinds so the action row moves there,
					// then asks the activity to refresh waiting info and send the chosen station.
					context.setStationNum(position + 1);
					selectPosition = (position + 1);
					notifyDataSetChanged();
					context.updateBuswaitingMsg();
					context.sendLineStation();
				}
		});
		// Detour ranges use inclusive 1-based label numbers; for example start 3 and end 5 mark
		// rows at positions 2, 3 and 4.
		if (raoxingzhandianList.size() > 0) {
			for (final RaoXing raoXing : raoxingzhandianList) {
				if ((position + 1) >= raoXing.getStart_label_no()
						&& (position + 1) <= raoXing.getEnd_label_no()) {
					String off_bus_type = raoXing.getOff_bus_type();
					// An empty type or "A" gives the full-detour suffix and "B" or "C" the partial
					// one; any other type only greys the name and swaps the click handler.
					if (!TextUtils.isEmpty(off_bus_type) && !"A".equals(off_bus_type)) {
						if("B".equals(off_bus_type) || "C".equals(off_bus_type)){
							holder.stationName.setText(stationlist.get(position)
									.getStationName()
									+ " (部分绕行)");
						}
					}else{
						holder.stationName.setText(stationlist.get(position)
								.getStationName()
								+ " (全线绕行)");
					}
					holder.stationName.setTextColor(context.getResources().getColor(R.color.dark_gray));
					// This replaces the select-station listener, so tapping a detoured stop shows
					// the detour text in a dialog instead of selecting it.
					holder.stationName.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							BaseDialog
							.getDialog(context, "提示",
									raoXing.getOff_line_string(), "关闭",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
						}
					});
				}
			}
		}
		// Only the selected row gets its action row and speaker button; other rows hide them, so a
		// recycled view does not keep another row's buttons.
		if((selectPosition )== position + 1){
			LineStationInfo lsi = stationlist.get(position);
			setTvgetonState(holder.tv_geton, lsi);
			setTvCollectState(holder.tv_collect, lsi);
			holder.stationName.setTextColor(context.getResources().getColor(R.color.theme_color));
			// One listener instance serves all four buttons and dispatches on view id, holding
			// this row's station and its two toggle views.
			MyclickListener myclickListener = new MyclickListener(holder.tv_geton,holder.tv_collect,lsi);
			holder.tv_geton.setOnClickListener(myclickListener);
			holder.tv_getoff.setOnClickListener(myclickListener);
			holder.tv_collect.setOnClickListener(myclickListener);
			holder.tv_line.setOnClickListener(myclickListener);
			holder.linearlayout2.setVisibility(View.VISIBLE);

			holder.laba.setVisibility(View.VISIBLE);
			holder.laba.setImageResource(speaking?R.drawable.laba_light:R.drawable.icon_laba);
			holder.laba.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					context.speakMessage();
		}});
		} else {
			holder.linearlayout2.setVisibility(View.GONE);
			holder.laba.setVisibility(View.GONE);
		}
		// Both containers are emptied first because a recycled view may still hold bus icons from
		// a different row.
		holder.linner_onstation.removeAllViews();
		holder.linearLayout.removeAllViews();
		if ((busStateList != null) && (busStateList.size() > 0)) {
			for (BusState busState : busStateList) {
				// labelNo is 1-based, so a bus with label 4 is drawn on the row at position 3.
				if (busState.labelNo - 1 == position) {
					View busview = null;
					// The icon is chosen in order: away == 2 gives the detour icon, onStation == 1
					// the arriving icon, and a line outside the special list the plain icon
					// without a number. Otherwise fullRate decides: above 5 bus_shushi, 3 to 5
					// bus_zhengchang, 1 to 2 bus_baoman, and 0 is shown as "5" with
					// bus_zhengchang. For example, fullRate 4 draws bus_zhengchang labelled "4".
					if(busState.away == 2){
						busview = ViewUtil.getView("", context,
								R.drawable.bus_raoxing);
					}else if (busState.onStation == 1){
						busview = ViewUtil.getView("", context,
								R.drawable.bus_jinzhan);
					} else if(!SpecialLineInfo.specialLine.contains(lineName.replace("路", ""))
							&&!SpecialLineInfo.specialLine.contains(lineName)){
						busview = ViewUtil.getView("", context,
								R.drawable.bus_nor);
					}else if (busState.fullRate > 5
							) {
						busview = ViewUtil.getView(busState.fullRate + "", context,
								R.drawable.bus_shushi);
					} else if (busState.fullRate <= 5
							&& busState.fullRate > 2) {
						busview = ViewUtil.getView(busState.fullRate + "", context,
								R.drawable.bus_zhengchang);
					} else if (busState.fullRate <= 2
							&& busState.fullRate > 0) {
						busview = ViewUtil.getView(busState.fullRate + "", context,
								R.drawable.bus_baoman);
					} else if (busState.fullRate == 0
							) {
						busview = ViewUtil.getView("5", context,
								R.drawable.bus_zhengchang);
					}
					// Opens the bus detail screen with the line name, a "first＞last" station
					// direction, the bus number and every station name in order.
					busview.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,BusDetailActivity.class);
							ArrayList<String> stations = new ArrayList<String>();
							for(int i=0;i<stationlist.size();i++){
								stations.add(stationlist.get(i).getStationName());
							}
							intent.putExtra("lineName",lineName);
							intent.putExtra("orientation",stationlist.get(0).getStationName()+"＞"+stationlist.get(stationlist.size()-1).getStationName());
							intent.putExtra("busNum",busState.busNo+"");
							intent.putStringArrayListExtra("stations",stations );
							context.startActivity(intent);
						}
					});
					// Buses at a station go in their own container, apart from buses between
					// stations.
					if (busState.onStation == 1) {
						holder.linner_onstation.addView(busview);
					} else {
						holder.linearLayout.addView(busview);
					}
				}
			}
		}
		return convertView;
	}

	public void setBusStateList(List<BusState> list) {
		// Keeps the caller's list itself, so later changes to it show on the next rebind.
		busStateList = list;
		this.notifyDataSetChanged();
	}
	public void setSpeakingType(Boolean isSpeaking) {
		speaking = isSpeaking;
		this.notifyDataSetChanged();
	}
	/**
	 * Copies the elements into the adapter's own list after clearing it, so each call replaces the
	 * previous detour set.
	 */
	public void setRaoxingList(List<RaoXing> raoxingzhandianList) {
		this.raoxingzhandianList.clear();
		for(RaoXing raoXing:raoxingzhandianList){
			this.raoxingzhandianList.add(raoXing);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * label_no is used directly as the 0-based row key, and entries whose label is not below the
	 * array length are skipped. The speed string is parsed as an integer: 1 gives red, 2 orange, 3
	 * the theme colour, and other values leave the colour unchanged. A non-numeric speed throws
	 * NumberFormatException. Colours are never reset here, so a segment stays red until a later
	 * entry changes it.
	 */
	public void setRoadCondition(JSONArray roadConditionArr) {
		int len = roadConditionArr.length();
		for (int i = 0; i < len; i++) {
			roadCondition = roadConditionArr.optJSONObject(i);
			int index=roadCondition.optInt("label_no");
			if(index<len){
               switch (Integer.valueOf(roadCondition.optString("speed"))) {
				case 1:	 // 拥挤
					lineColors.put(index,context.getResources().getColor(R.color.red));
					break;
				case 2:	// 稍挤
					lineColors.put(index,context.getResources().getColor(R.color.orange));
					break;
				case 3:
					lineColors.put(index,context.getResources().getColor(R.color.theme_color));
				default:
					break;
				}      
			}
		}
		this.notifyDataSetChanged();
	}

	public void clearRaoxingList() {
		raoxingzhandianList.clear();
		this.notifyDataSetChanged();
	}
	
	/**
	 * A favourite is keyed by line name, station name and the terminal station name taken from the
	 * last list entry; stationNum is the 1-based index of the station. An existing match is
	 * deleted and a missing one saved, and the icon is flipped to match.
	 */
	public void alarmCollectAddOrRemove(TextView tv_collect,LineStationInfo lineStationInfo){
		final String lNo = lineNo;
		final String lname =lineName;
	final LineStationInfo stationInfo = lineStationInfo;
		
		BusWaitInfo busWaitInfo = new BusWaitInfo();
		busWaitInfo.setStationName(stationInfo.getStationName());
		busWaitInfo.setStationNo(stationInfo.getStationId());
		busWaitInfo.setEndStationName(stationlist.get(stationlist.size() - 1).getStationName());
		busWaitInfo.setStationNum(stationlist.indexOf(stationInfo)+1);
		busWaitInfo.setLineNo(lNo);
		busWaitInfo.setLinename(lname);
		busWaitInfo.setIsUpDown(isUpDown);
		if(collectSaved(stationInfo)){
			AppDBUtil
			.getAppDBUtil(context).getFinalDb()
			.deleteByWhere(BusWaitInfo.class,"linename ='"+String.valueOf(busWaitInfo.getLinename()).replace("'", "''")+"' and stationName='"+String.valueOf(busWaitInfo.getStationName()).replace("'", "''")+"' and endStationName='" + String.valueOf(busWaitInfo.getEndStationName()).replace("'", "''") + "'");
			Drawable nav_up = context.getResources().getDrawable(R.drawable.bsw_b_collect_uncheck);
			nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
			tv_collect.setCompoundDrawables( null, nav_up, null, null);
		}else{
			FinalDb.create(context).save(busWaitInfo);
			Drawable nav_up = context.getResources().getDrawable(R.drawable.bsw_b_collect_checked);
			nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
			tv_collect.setCompoundDrawables( null, nav_up, null, null);
		}
	}
	
	/**
	 * A new reminder is active all day (00:00 to 23:59), switched on, with stationCount 1 and the
	 * terminal station as its orientation. Removal matches on station, line and direction.
	 */
	public void alarmAddOrRemove(TextView tv_geton,LineStationInfo lineStationInfo){
		final LineStationInfo stationInfo = lineStationInfo;

		AlarmGetonInfo alarmInfo = new AlarmGetonInfo();
		alarmInfo.setStationName(stationInfo.getStationName());
		alarmInfo.setStationCount(1);
		alarmInfo.setIsUpDown(isUpDown);
		alarmInfo.setLineNo(lineNo);
		alarmInfo.setLineName(lineName);
		alarmInfo.setStationNum(stationlist.indexOf(stationInfo)+1);
		alarmInfo.setOrientationInfo(stationlist.get(stationlist.size()-1).getStationName());
		alarmInfo.setStartTime("00:00");
		alarmInfo.setEndTime("23:59");
		alarmInfo.setAlarmSwitch(true);
		if(isSavedGetOn(alarmInfo.getLineName(),stationInfo,isUpDown)){
			AlarmGeton.getAlarmManager(context).removeAlarm(alarmInfo.getStationName(),alarmInfo.getLineName(),alarmInfo.getIsUpDown());
			Drawable nav_up = context.getResources().getDrawable(R.drawable.bsw_b_geton_uncheck);
			nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
			tv_geton.setCompoundDrawables( null, nav_up, null, null);
		}else{
		AlarmGeton.getAlarmManager(context).addNewAlarm(alarmInfo);
		Drawable nav_up = context.getResources().getDrawable(R.drawable.bsw_b_geton_checked);
		nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
		tv_geton.setCompoundDrawables( null, nav_up, null, null);
		}
	}
	
	class MyclickListener implements View.OnClickListener{

		private TextView tv_geton;
		private TextView tv_collect;
		LineStationInfo stationInfo;
		public MyclickListener(TextView tv_geton,TextView tv_collect,LineStationInfo stationInfo) {
			this.tv_geton=tv_geton;
			this.tv_collect=tv_collect;
			this.stationInfo=stationInfo;
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_geton:
				alarmAddOrRemove(tv_geton,stationInfo) ;
				break;
			case R.id.tv_getoff:
				// An anonymous Intent subclass fills its extras in an initializer block: flag 1
				// and the whole station list for the alarm screen.
				context.startActivity(new Intent(context, AlarmInsertActivity.class) {
					{
						this.putExtra("alarmflag", 1);
						this.putExtra("stations", stationlist);
					}
				});
				break;
			case R.id.tv_collect:
				alarmCollectAddOrRemove(tv_collect,stationInfo);
			break;
			case R.id.tv_line:
				Intent intent = new Intent(context,StationDetailActivity.class);
				intent.putExtra("stationid",stationInfo.getStationId());
				intent.putExtra("stationname",stationInfo.getStationName()) ;
				context.startActivity(intent);
			break;
			}
		}
	}


	class ViewHolder {
		TextView stationNo; // 站点编号
		FocusedTextView stationName;// 站点名称
		ImageView shixian;// 站点之间的实线
		ImageView laba;// 语音播报按钮
		LinearLayout linearLayout;// 站点客流状态
		LinearLayout linner_onstation;
		View linearlayout2;
		TextView tv_geton;
		TextView tv_getoff;
		TextView tv_collect;
		TextView tv_line;
		
	}
	/**
	 * Uses the same three-field key as the delete in alarmCollectAddOrRemove, so the check and the
	 * removal agree on which rows count.
	 */
	private boolean collectSaved(LineStationInfo stationInfo) {
		final String lname =lineName;
		final String endStationName = stationlist.get(stationlist.size() - 1).getStationName() ;
		List<BusWaitInfo> list = AppDBUtil
				.getAppDBUtil(context).getFinalDb()
				.findAllByWhere(BusWaitInfo.class,"linename ='"+String.valueOf(lname).replace("'", "''")+"' and stationName='"+String.valueOf(stationInfo.getStationName()).replace("'", "''")+"' and endStationName='" + String.valueOf(endStationName).replace("'", "''") + "'");
		if (list.size()>0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Matches on line name, station name and direction, the same fields AlarmGeton.removeAlarm is
	 * given.
	 */
	private boolean isSavedGetOn(String lineName, LineStationInfo station, int isUpDown) {

		List<AlarmGetonInfo> list = AppDBUtil
				.getAppDBUtil(context).getFinalDb()
				.findAllByWhere(AlarmGetonInfo.class,"lineName ='"+String.valueOf(lineName).replace("'", "''")+"' and stationName='"+String.valueOf(station.getStationName()).replace("'", "''")+"' and isUpDown="+isUpDown+"");
		if (list!=null&&list.size()>0){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Called while binding the selected row so the reminder icon reflects the stored state before
	 * any tap.
	 */
	public void setTvgetonState(TextView tv_geton,LineStationInfo lineStationInfo){
		String lname =lineName;

		Drawable drawable = context.getResources().getDrawable(
				isSavedGetOn(lname,lineStationInfo,isUpDown)?R.drawable.bsw_b_geton_checked:R.drawable.bsw_b_geton_uncheck);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		tv_geton.setCompoundDrawables(null, drawable, null, null);
	}

	/**
	 * Chooses the checked or unchecked favourite icon from collectSaved, with bounds set to the
	 * drawable's minimum size as setCompoundDrawables requires.
	 */
	public void setTvCollectState(TextView tv_collect,LineStationInfo lineStationInfo){
		Drawable drawable = context.getResources().getDrawable(
				collectSaved(lineStationInfo)?R.drawable.bsw_b_collect_checked:R.drawable.bsw_b_collect_uncheck);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		tv_collect.setCompoundDrawables(null, drawable, null, null);
	}

}
