/*
 * Shows candidate bus-wait entries by station name and, on a tap, turns the tapped entry into a
 * stored, tagged wait entry. A tap passes two checks before any dialog opens: the stored count
 * must not be five, and no stored row may match the same line, station and end station. Once the
 * user picks a tag in the dialog, the entry is saved locally, sent to the server by
 * sendWaitAttention, and the host activity is finished shortly afterwards.
 */
package com.belmedor.areabusassistant.adapter;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torrerio.android.maps.Point2D;
import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.dialog.SimpleListDialog;
import com.belmedor.areabusassistant.info.BusWaitInfo;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;

import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class BusWaitAddAdapter extends BaseAdapter {
	private List<BusWaitInfo> infos;
	Activity context;

	public BusWaitAddAdapter(Activity context, List<BusWaitInfo> infos) {
		this.context = context;
		this.infos = infos;
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public Object getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView tvTitle;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.adapter_buswait_add, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.textView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvTitle.setText(infos.get(position).getStationName());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			 public void onClick(View v) {
				// Counts every stored BusWaitInfo row. When the count is exactly five, the add is
				// refused with a toast and nothing is saved.
				if (AppDBUtil.getAppDBUtil(context).getFinalDb().findAll(BusWaitInfo.class).size() == 5) {
					Toast.makeText(context, "候车关注不能超过五个", Toast.LENGTH_SHORT).show();
				} else {
					final BusWaitInfo busWaitInfo=infos.get(position);
					if (isSaved(busWaitInfo)) {
						Toast.makeText(context, "已添加", Toast.LENGTH_SHORT).show();
					} else {
						final SimpleListDialog mDialog = new SimpleListDialog(context);
						mDialog.setTitle("设置标签");
						mDialog.setTitleLineVisibility(android.view.View.GONE);
						// The dialog rows come from the tag array resource, and the chosen index
						// is looked up in the same strs array. The dialog adapter must therefore
						// keep the array's order.
						final String[]  strs=context.getResources().getStringArray(R.array.busWaitInfotag);
						mDialog.setAdapter(new SimpleListDialogAdapter(context, strs));
						mDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {					
							@Override
							public void onItemClick(int position) {
								busWaitInfo.setTag(strs[position]);
								FinalDb.create(context).save(busWaitInfo);
								Toast.makeText(context, "添加关注成功,可在候车关注中查看", Toast.LENGTH_SHORT).show();
								sendWaitAttention(busWaitInfo);
								// The dialog cancel and the activity finish are posted 100 ms
								// later on a Handler for the current thread. This happens after
								// the save has run and the network request has been started.
								new Handler().postDelayed(new Runnable() {
									public void run() {
										mDialog.cancel();
										context.finish();
									}
								}, 100);
							}
						});
						mDialog.show();					
					}				
				}
			}
		});
		
		return convertView;
	}

	private void sendWaitAttention(BusWaitInfo WaitedAttention) {
		// The point in LocationUtil.geoPointGCJ02 is passed through WGSTOGCJ02.huoXing2GPS. Its x
		// is sent as lng and its y as lat.
		Point2D geoPointWGS84 = WGSTOGCJ02.huoXing2GPS(LocationUtil.geoPointGCJ02);
		AjaxParams params = new AjaxParams();
		params.put("lng", geoPointWGS84.x+"");
		params.put("lat", geoPointWGS84.y+"");
		params.put("districtName", LocationUtil.districtName);
		params.put("lineName", WaitedAttention.getLinename());
		params.put("lineNo", WaitedAttention.getLineNo());
		params.put("stationName", WaitedAttention.getStationName());
		params.put("stationNo", WaitedAttention.getStationNo());
		params.put("isUpDown", WaitedAttention.getIsUpDown()+"");
		// stationNum is unboxed with intValue, so a null stationNum throws a NullPointerException
		// before any request is made.
		params.put("stationNum", WaitedAttention.getStationNum().intValue()+"");
		params.put("type", "0");
		Log.i("MSG", "params.getParamString()  "+params.getParamString());
		Log.i("MSG", "districtName  "+LocationUtil.districtName);
		Log.i("MSG", "WaitedBusInfo.getLinename()  "+WaitedAttention.getLinename());
		Log.i("MSG", "WaitedBusInfo.getStationName()  "+WaitedAttention.getStationName());
		HttpUtils.getSington(context).post(ServerURL.url_sendWaitAttention, params, new HttpUtils.ResultCallBack() {

			@Override
			public void onSuccess(Object t) {
				try {
					Log.i("MSG", "result  "+t.toString());
					JSONObject jsonobj = new JSONObject(t.toString());
					jsonobj.getInt("resultCode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Log.i("MSG", "result " +t.toString()+" errorNo "+errorNo+" strMsg "+strMsg);
			}

			@Override
			 public void onStart() {
			}
		});
	}

	/**
	 * An entry counts as saved when any row matches its line name, station name and end station
	 * name. Each value goes through escape so a quote stays inside its SQL literal: O'Hare becomes
	 * O''Hare.
	 */
	private boolean isSaved(BusWaitInfo busWaitInfo) {
		List<BusWaitInfo> list = AppDBUtil.getAppDBUtil(context).getFinalDb()
				.findAllByWhere(BusWaitInfo.class, "linename ='"+escape(busWaitInfo.getLinename())+"' and stationName='"+escape(busWaitInfo.getStationName())+"' and endStationName='"+escape(busWaitInfo.getEndStationName())+"'");
		return list.size() > 0;
	}

	// Doubles single quotes so values can be embedded in a SQL string literal
	private static String escape(String value) {
		// A null value stays null, and the string concatenation in isSaved then writes it as the
		// text null.
		return value == null ? null : value.replace("'", "''");
	}
}
