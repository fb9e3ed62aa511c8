/*
 * Lists candidate stations for a new boarding reminder and saves the one the user taps. Each row
 * shows a station name, and its click handler reads the stored AlarmGetonInfo rows through
 * AppDBUtil's FinalDb. The handler refuses the tap when five reminders are already stored or when
 * the same line, station and direction is already saved. Otherwise it registers the alarm with
 * AlarmGeton and closes the host activity.
 */
package com.belmedor.areabusassistant.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.AlarmGetonInfo;
import com.belmedor.areabusassistant.service.AlarmGeton;

import java.util.ArrayList;
import java.util.List;

public class AlarmGetonInsertAdapter extends BaseAdapter {
    private ArrayList<AlarmGetonInfo> list;
    Activity context;
    LayoutInflater inflater ;

    public AlarmGetonInsertAdapter(ArrayList<AlarmGetonInfo> alarmInfos, Activity context) {
        this.context = context;
        setList(alarmInfos);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null list is replaced by an empty one, so getCount and getItem never need a null check.
     */
    private void setList(ArrayList<AlarmGetonInfo> list) {
        if (list != null) {
            this.list = list;
        } else {
            this.list = new ArrayList<AlarmGetonInfo>();
        }

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int  position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView==null) {
            // The row is inflated without a parent, so the layout's root parameters are not
            // applied; the holder caches the one TextView for reuse.
            convertView = inflater.inflate(R.layout.adapter_alarm_insert, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.textView1);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvTitle.setText(list.get(position).getStationName());
        // The listener is attached on every bind and captures the final position, so a recycled
        // row always acts on the item it currently shows.
        convertView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts every stored reminder, not just this line's; at exactly five the add is
                // refused with a long toast.
                if(AppDBUtil.getAppDBUtil(context).getFinalDb().findAll(AlarmGetonInfo.class).size() ==5 ){
                    Toast.makeText(context,"上车提醒不能超过五个",Toast.LENGTH_LONG).show();
                }else {
                AlarmGetonInfo alarmInfo = list.get(position);
                if(isSavedGetOn(alarmInfo.getLineName(),alarmInfo.getStationName(),alarmInfo.getIsUpDown())){
                    Toast.makeText(context,"此站点已添加",Toast.LENGTH_LONG).show();
                }else {
                    AlarmGeton.getAlarmManager(context).addNewAlarm(alarmInfo);
                    Toast.makeText(context,"添加上车提醒成功,可在上车提醒中查看",Toast.LENGTH_LONG).show();
                    // The Handler is created on the UI thread that runs onClick, and it finishes
                    // the host activity 100 ms after the alarm has been stored and the toast
                    // shown.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            context.finish();
                        }
                    }, 100);
                    }
                }

            }

            // A saved entry matches on line name, station name and direction; single quotes in
            // names are doubled so they stay inside the SQL string literal.
            private boolean isSavedGetOn(String lineName, String stationName, int isUpDown) {

                List<AlarmGetonInfo> list = AppDBUtil
                        .getAppDBUtil(context).getFinalDb()
                        .findAllByWhere(AlarmGetonInfo.class,"lineName ='"+String.valueOf(lineName).replace("'", "''")+"' and stationName='"+String.valueOf(stationName).replace("'", "''")+"' and isUpDown='" + isUpDown + "'");
                if (list!=null&&list.size()>0){
                    return true;
                }else{
                    return false;
                }
            }

        });
        return convertView;
    }
    class ViewHolder{
        TextView tvTitle;
    }
}
