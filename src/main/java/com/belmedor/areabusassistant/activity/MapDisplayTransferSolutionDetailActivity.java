/*
 * Shows one chosen transit route on a map and as a step list, and lets the user swipe between the
 * alternative route groups. onCreate finds the views, registers a receiver for location and
 * bus-state broadcasts, and calls initEvent. initEvent reads the position and SolutionsResult
 * extras, builds one sliding page per group name, fills the step list with addPaths, and draws the
 * same segments with drawtransitOnMap 1.5 seconds later. Each page change stops the live bus
 * polls, rebuilds the list and redraws the map for the new group. Segments with lineType 0 start a
 * BuswaitThread that refreshes arrivals every 15 seconds and a stationQueryThread that fills in
 * the stops passed; onDestroy stops the polls and unregisters the receiver.
 */
package com.belmedor.areabusassistant.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrerio.android.maps.DefaultItemizedOverlay;
import com.torrerio.android.maps.ItemizedOverlay;
import com.torrerio.android.maps.LayerView;
import com.torrerio.android.maps.LineOverlay;
import com.torrerio.android.maps.MapView;
import com.torrerio.android.maps.OverlayItem;
import com.torrerio.android.maps.PointOverlay;
import com.torrerio.android.maps.Util;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.info.LineInfo;
import com.belmedor.areabusassistant.info.LineStationInfo;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.TrafficTransferUtil;
import com.belmedor.areabusassistant.util.TrafficTransferUtil.SinglePath;
import com.belmedor.areabusassistant.util.ViewUtil;
import com.belmedor.areabusassistant.view.AbSlidingPlayView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * Handles its own back, zoom and locate buttons through onClick. The field paths holds the
 * segments of the group currently shown, and it is replaced on each page change.
 */
public class MapDisplayTransferSolutionDetailActivity extends BaseActivity implements
        View.OnClickListener {

    private Button btnBack;
    // 地图相关
    private MapView mapView = null;
    /**
     * Base tile layer, pointed at ServerURL.url_map and added to the map once in initEvent.
     */
    private LayerView baseLayerView;
    /**
     * One marker overlay reused across redraws: drawtransitOnMap empties its items, refills them
     * for the current segments, and re-adds the overlay to the map when the overlay list no longer
     * holds it.
     */
    private DefaultItemizedOverlay defaultItemizedOverlay;
    private LinearLayout lv_changeResult;
    private Intent intent;
    /**
     * Index of the route group to show first, taken from the position extra (0 when absent); the
     * slider also starts on this page.
     */
    private int selectPosition;
    private LinearLayout view_layout;
    private AbSlidingPlayView mSlidingPlayView;

    /**
     * Deserialized from the solutionsResult extra. groupNames gives the page order, pathsResults
     * maps each group name to its segments, and startInfo and endInfo name the first and last list
     * rows.
     */
    private TrafficTransferUtil.SolutionsResult solutionsResult;
    private ArrayList<TrafficTransferUtil.SinglePath> paths;
    /**
     * Single marker for the user's position, reused. initEvent and the location broadcast move it,
     * and add it to the overlays only when it isn't already there.
     */
    private PointOverlay locationOverlay = new PointOverlay();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_display_transfer_solution_detail);
        getViews();

        // 注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.busstateupdateBroadcast);
        filter.addAction(Constants.locationBroadcast);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(receiver, filter);
        initEvent();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.destroy();
        }
        // Stops each live arrival poll so that no delayed message runs getBusState after the
        // activity is gone. A request already in flight may still answer, but it will not
        // reschedule because stop nulls the handler.
        for (BuswaitThread buswaitThread : busWaitThreadList) {
            buswaitThread.stop();
        }

        unregisterReceiver(receiver);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    private void getViews() {
        btnBack = (Button) findViewById(R.id.btn_back);
        Drawable markerBg = getResources().getDrawable(R.drawable.station_poi);
        // station_poi is only the overlay's default marker; drawtransitOnMap sets an explicit
        // marker on every item it adds.
        defaultItemizedOverlay = new DefaultItemizedOverlay(markerBg);

        mapView = (MapView) findViewById(R.id.mapview);
        view_layout = (LinearLayout) findViewById(R.id.view_layout);
        lv_changeResult = (LinearLayout) findViewById(R.id.lv_changeResult);

    }

    @SuppressLint("NewApi")
    private void initEvent() {
        // Tapping a marker toasts its title, which for route markers is the segment's path text; a
        // marker with an empty title shows nothing.
        defaultItemizedOverlay.setOnClickListener(new ItemizedOverlay.OnClickListener() {

            @Override
            public void onClicked(ItemizedOverlay itemizedOverlay,
                                  OverlayItem overlayItem) {
                if (!TextUtils.isEmpty(overlayItem.getTitle())) {
                    showShortToast(overlayItem.getTitle());
                }
            }
        });
        intent = getIntent();

        mapView.setClickable(true);
        baseLayerView = new LayerView(this);
        baseLayerView.setURL(ServerURL.url_map);
        baseLayerView.setScales(new double[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0});

        mapView.addLayer(baseLayerView);
        mapView.setBuiltInZoomControls(false);
        mapView.setCacheSize(150);

        // Precondition: LocationUtil.geoPointGCJ02 must already be set when this screen opens,
        // because it is read directly here. Its lon/lat pair is projected to Mercator map
        // coordinates before use.
        locationOverlay.setData(Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x,
                LocationUtil.geoPointGCJ02.y));
        locationOverlay.setBitmap(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_geo));
        if (!mapView.getOverlays().contains(locationOverlay)) {
            mapView.getOverlays().add(locationOverlay);
        }

        btnBack.setOnClickListener(this);
        findViewById(R.id.btn_zoomin).setOnClickListener(this);
        findViewById(R.id.btn_zoomout).setOnClickListener(this);
        findViewById(R.id.location).setOnClickListener(this);


        // A missing position extra falls back to the first group. A missing solutionsResult extra
        // leaves the field null, and the lookup below then throws.
        selectPosition = intent.getIntExtra("position", 0);
        solutionsResult = (TrafficTransferUtil.SolutionsResult) intent.getSerializableExtra("solutionsResult");

        mapView.getController().setZoom(10);

        // Maps the index to a group name, then the name to its PathsResult. For example, position
        // 1 picks groupNames.get(1) and that group's segments. The index must be below
        // groupNames.size().
        TrafficTransferUtil.PathsResult pathsresult = solutionsResult.pathsResults.get(solutionsResult.groupNames.get(selectPosition));
        paths = (ArrayList<TrafficTransferUtil.SinglePath>) pathsresult.paths;
        setmSlidingPlayView();
        // Fills the step list and starts live polling for each lineType 0 segment, recording every
        // poll in busWaitThreadList.
        addPaths(paths, lv_changeResult, busWaitThreadList);
        // The list appears at once, but the map drawing waits 1500 ms on a Handler of the calling
        // thread. The runnable reads the paths field only when it runs, so it draws whichever
        // group is current at that moment.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                drawtransitOnMap(paths);

            }
        }, 1500L);
    }


    /**
     * Builds one page per group name, titled with its one-based plan number (乘车方案 means ride plan,
     * so group 0 reads 乘车方案1) and the group name. Each page also gets a navigator button.
     */
    private void setmSlidingPlayView() {
        // 新建一个显示轮播的对象
        mSlidingPlayView = new AbSlidingPlayView(context);
        // On a page change the old polls are stopped before addPaths clears the list, so no
        // handler keeps fetching for a segment that is no longer shown. The list and the map are
        // then rebuilt from the new group.
        mSlidingPlayView.setOnPageChangeListener(new AbSlidingPlayView.AbOnChangeListener() {

            @Override
            public void onChange(int position) {
                for (BuswaitThread buswaitThread : busWaitThreadList) {
                    buswaitThread.stop();
                }
                TrafficTransferUtil.PathsResult pathsresult = solutionsResult.pathsResults.get(solutionsResult.groupNames.get(position));
                paths = (ArrayList<TrafficTransferUtil.SinglePath>) pathsresult.paths;
                addPaths(paths, lv_changeResult, busWaitThreadList);
                drawtransitOnMap(paths);

            }

        });
        // 设置播放视图集合
        View view = View.inflate(context, R.layout.play_view_item, null);
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        for (int i = 0; i < solutionsResult.groupNames.size(); i++) {
            View mPlayView = View.inflate(context, R.layout.play_view_item, null);
            TextView textView1 = (TextView) mPlayView.findViewById(R.id.textView1);
            TextView textView2 = (TextView) mPlayView.findViewById(R.id.textView2);
            TextView iv_navigator = (TextView) mPlayView.findViewById(R.id.iv_navigator);
            String s = solutionsResult.groupNames.get(i);
            textView1.setText("乘车方案" + (i + 1));
            textView2.setText(s);
            // Each button gets its own listener holding that group's segment list, so it navigates
            // that group no matter which page is current.
            iv_navigator.setOnClickListener(new FullNavigatorOnClickListener(solutionsResult.pathsResults.get(s).paths));
            mSlidingPlayView.addView(mPlayView);

        }
        view_layout.addView(mSlidingPlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Starting on the page from the position extra keeps the slider in step with the group
        // that initEvent loads.
        mSlidingPlayView.setCurrentItem(selectPosition);

    }

    @Override
    public void onClick(View v) {
        // Back finishes the activity, the zoom buttons step the map zoom, and locate recenters
        // only when a known position exists.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_zoomin:
                mapView.zoomIn();
                break;
            case R.id.btn_zoomout:
                mapView.zoomOut();
                break;
            case R.id.location:
                if (LocationUtil.geoPointGCJ02 != null) {
                    mapView.getController().setCenter(Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x,
                            LocationUtil.geoPointGCJ02.y));
                }
                break;
        }

    }

    /**
     * Replaces everything on the map with the given segments. Clearing the overlay list also
     * removes the location marker, which the next location broadcast adds back.
     */
    private void drawtransitOnMap(ArrayList<SinglePath> paths) {
        mapView.getOverlays().clear();


        defaultItemizedOverlay.setOnClickListener(new ItemizedOverlay.OnClickListener() {

            @Override
            public void onClicked(ItemizedOverlay itemizedOverlay,
                                  OverlayItem overlayItem) {
                if (!TextUtils.isEmpty(overlayItem.getTitle())) {
                    showShortToast(overlayItem.getTitle());
                }
            }
        });
        // Drops the previous group's markers. The overlay itself is re-added after the loop if the
        // clear above removed it.
        defaultItemizedOverlay.clear();

        // Each segment gets a 13-pixel polyline, green when walking, and a marker at its start
        // point. The marker is the bus icon for lineType 0 and the metro icon otherwise, replaced
        // by the step icon for walks.
        for (int i = 0; i < paths.size(); i++) {
            SinglePath singlePath = paths.get(i);
            LineOverlay curve = new LineOverlay();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(13);
            paint.setAntiAlias(true);
            paint.setColor(this.getResources().getColor(singlePath.isWalk ? R.color.green : R.color.line_color));
            curve.setLinePaint(paint);
            curve.setShowPoints(false);
            curve.setData(singlePath.points);
            mapView.getOverlays().add(curve);

            OverlayItem overlayItem = new OverlayItem(singlePath.startPoint,
                    singlePath.path, "");
            overlayItem.setMarker(getResources().getDrawable(
                    singlePath.lineType == 0 ? R.drawable.bus : R.drawable.metro));
            if (singlePath.isWalk) {
                overlayItem.setMarker(getResources().getDrawable(R.drawable.step));
            }
            defaultItemizedOverlay.addItem(overlayItem);
            // Only the first segment adds the start bubble and animates the map to its start
            // point. For example, with three segments, i == 0 places the start bubble and i == 2
            // places the end bubble.
            if (i == 0 && singlePath.startPoint != null
                    && mapView.getController() != null) {
                overlayItem = new OverlayItem(singlePath.startPoint,
                        singlePath.path, "");
                overlayItem.setMarker(getResources().getDrawable(
                        R.drawable.bubble_start));
                defaultItemizedOverlay.addItem(overlayItem);
                mapView.getController().animateTo(singlePath.startPoint);
            }
            // The last segment also adds the end bubble at its end point, titled 到达终点 (arrived at
            // destination), so a one-segment route gets both bubbles.
            if (i == paths.size() - 1) {
                overlayItem = new OverlayItem(singlePath.endPoint, "到达终点", "");
                overlayItem.setMarker(getResources().getDrawable(
                        R.drawable.bubble_end));
                defaultItemizedOverlay.addItem(overlayItem);
            }
        }

        // Added back after the loop, once its items are filled; the contains check avoids a
        // duplicate entry.
        if (!mapView.getOverlays().contains(defaultItemizedOverlay)) {
            mapView.getOverlays().add(defaultItemizedOverlay);
        }

        // Requests a redraw so the new overlays appear.
        mapView.invalidate();

    }


    /**
     * Live arrival polls for the lineType 0 segments of the current group. addPaths clears and
     * refills this list; onChange and onDestroy stop each poll first.
     */
    List<BuswaitThread> busWaitThreadList = new ArrayList<BuswaitThread>();

    /**
     * Rebuilds the step list from top to bottom: a start row with the start place name, one row
     * per segment, then an end row with the end place name. Walk segments use the simple row
     * layout. Ride segments use the detailed layout with line name, boarding and alighting stops,
     * a stop count, and destination.
     */
    private void addPaths(List<TrafficTransferUtil.SinglePath> paths, LinearLayout lv_changeResult, List<BuswaitThread> busWaitThreadList) {
        lv_changeResult.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.adapter_transfer_solution_detail, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView_type);
        imageView.setImageResource(R.drawable.fromto_bus_detail_start_icon);
        TextView textView1 = (TextView) view.findViewById(R.id.textView1);
        textView1.setText(solutionsResult.startInfo.getName());
        ImageView iv_navigator = (ImageView) view.findViewById(R.id.iv_navigator);
        iv_navigator.setVisibility(View.GONE);
        lv_changeResult.addView(view);

        // Clearing drops only the references. Callers must stop the old polls before this, or
        // their handlers keep posting.
        busWaitThreadList.clear();
        for (int i = 0; i < paths.size(); i++) {
            final SinglePath singlePath = paths.get(i);
            if (singlePath.isWalk) {
                View view0 = inflater.inflate(R.layout.adapter_transfer_solution_detail, null);
                TextView pathInfoTextView = (TextView) view0.findViewById(R.id.textView1);
                ImageView typeImageView = (ImageView) view0.findViewById(R.id.imageView_type);
                ImageView iv_navigator0 = (ImageView) view0.findViewById(R.id.iv_navigator);
                typeImageView.setImageResource(R.drawable.default_path_pathinfo_foot_normal);
                String pathInfo = singlePath.path;
                pathInfoTextView.setText(pathInfo);
                // Strips 步行 (walk) and 米 (metres) to get the distance, so 步行350米 gives 350. Text
                // with anything else left over makes parseInt throw NumberFormatException out of
                // addPaths.
                int step = Integer.parseInt(pathInfo.replace(
                        "步行", "").replace("米", ""));
                // Whatever the distance, the per-segment navigator icon stays hidden; longer walks
                // also drop its click listener.
                if (step <= 80) {
                    iv_navigator0.setVisibility(View.GONE);

                } else {
                    iv_navigator0.setVisibility(View.GONE);
                    iv_navigator0.setOnClickListener(null);
                }
                lv_changeResult.addView(view0);

            } else {
                View view1 = inflater.inflate(R.layout.adapter_transfer_solution_detail2, null);
                TextView tv_linename = (TextView) view1.findViewById(R.id.tv_linename);
                TextView tv_start = (TextView) view1.findViewById(R.id.tv_start);
                TextView tv_lineinfo = (TextView) view1.findViewById(R.id.tv_lineinfo);
                TextView tv_end = (TextView) view1.findViewById(R.id.tv_end);

                final TextView tv_pass = (TextView) view1.findViewById(R.id.tv_pass);
                TextView tv_endstation = (TextView) view1.findViewById(R.id.tv_endstation);
                final CheckBox cb_num = (CheckBox) view1.findViewById(R.id.cb_num);
                LinearLayout layout_bus = (LinearLayout) view1.findViewById(R.id.layout_bus);
                // Only lineType 0 segments start a live arrival poll and a station query. Other
                // segments just lose the arrow drawable on the stop-count box.
                if (singlePath.lineType == 0) {
                    busWaitThreadList.add(new BuswaitThread(singlePath, layout_bus));
                    // Constructed only for its side effect: the constructor sends the line request
                    // at once, and the callback keeps references to the views it fills.
                    new stationQueryThread(singlePath, tv_pass, tv_lineinfo);
                    // With passStopCount 2 the box shows 1站, gets no toggle, and loses its arrow.
                    // Otherwise, checking the box shows the stop list and unchecking hides it.
                    if (singlePath.passStopCount != 2) {
                        cb_num.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                tv_pass.setVisibility(isChecked ? View.VISIBLE
                                        : View.GONE);

                            }
                        });
                    } else {
                        cb_num.setCompoundDrawables(null, null, null, null);
                    }
                } else {
                    cb_num.setCompoundDrawables(null, null, null, null);
                }
                // Shows one less than passStopCount, so 4 gives 3站 (3 stops).
                cb_num.setText((singlePath.passStopCount - 1) + "站");

                tv_linename.setText(singlePath.lineName);
                tv_start.setText(singlePath.startStopName);
                tv_end.setText(singlePath.endStopName);
                tv_endstation.setText(singlePath.endStation);
                lv_changeResult.addView(view1);
            }

        }

        // Closing row with the end place name, with its navigator icon hidden like the start
        // row's.
        View view2 = inflater.inflate(R.layout.adapter_transfer_solution_detail, null);
        ImageView imageView2 = (ImageView) view2.findViewById(R.id.imageView_type);
        imageView2.setImageResource(R.drawable.fromto_bus_detail_end_icon);
        TextView textView22 = (TextView) view2.findViewById(R.id.textView1);
        ImageView iv_navigator2 = (ImageView) view2.findViewById(R.id.iv_navigator);
        iv_navigator2.setVisibility(View.GONE);
        textView22.setText(solutionsResult.endInfo.getName());
        lv_changeResult.addView(view2);
    }


    /**
     * Polls the arrival data for one bus segment using a Handler on the creating thread's looper.
     * Message 0 runs getBusState, and every response or failure reposts message 0 fifteen seconds
     * later until stop nulls the handler.
     */
    class BuswaitThread {

        SinglePath singlePath;
        LinearLayout layout;
        Handler handler;

        public BuswaitThread(SinglePath singlePath, LinearLayout layout) {
            this.singlePath = singlePath;
            this.layout = layout;
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    getBusState();
                }
            };
            // The first fetch is queued instead of run inline, so it starts after the current
            // message finishes.
            handler.sendEmptyMessage(0);

        }

        public void stop() {
            if (handler != null) {
                // Removing pending messages and then nulling the handler means an in-flight
                // response sees null and schedules nothing more.
                handler.removeMessages(0);
                handler = null;
            }
        }

        public void getBusState() {

            AjaxParams params = new AjaxParams();
            // The line number is looked up by line name in the shared AllLineInfo.alllines map,
            // and the direction is sent as a string.
            params.put("lineNo", AllLineInfo.alllines.get(singlePath.lineName));
            params.put("isUpDown", singlePath.isUpDown + "");
            HttpUtils.getSington(context).post(ServerURL.url_getBusWaiting, params, new HttpUtils.ResultCallBack() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(Object object) {
                    // An empty response, like a failed request, is asked again 15 seconds later.
                    if (!TextUtils.isEmpty(object.toString())) {
                        // Old bus icons are removed only once a non-empty body arrives, so an
                        // empty reply keeps the previous display.
                        layout.removeAllViews();
                        try {
                            JSONObject jsonObject = new JSONObject(object.toString());
                            // Only the bus array inside the JSON object is read, and Gson converts
                            // it into BusState objects.
                            List<BusState> busStatesTemp = new Gson().fromJson(jsonObject.optString("bus"), new TypeToken<List<BusState>>() {
                            }.getType());

                            // A null or empty list leaves the row blank with no placeholder,
                            // because the no-data message is added only inside this branch.
                            if (busStatesTemp != null && busStatesTemp.size() > 0) {
                                // Sorts by labelNo descending, with ties broken by onStation
                                // ascending, so buses closest to the waiting stop come first.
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

                                int count = 0;
                                // Keeps buses with labelNo above 0 and before the waiting stop,
                                // plus a bus at the waiting stop only while onStation is 1.
                                // Example with waitingIndex 8 and sorted labels 9, 8 (onStation
                                // 1), 7, 5: 9 is skipped, 8 shows 进站, 7 shows 1站, and 5 shows 3站,
                                // at which point count reaches 3.
                                for (BusState bean : busStatesTemp) {
                                    // 只显示尚未到达候车站的车辆，以及正在候车站进站的车辆
                                    if ((bean.labelNo < singlePath.waitingIndex && bean.labelNo > 0)
                                            || (bean.labelNo == singlePath.waitingIndex && bean.onStation == 1)) {
                                        int num = singlePath.waitingIndex - bean.labelNo;
                                        if (num >= 0) {
                                            View busview = null;
                                            // num is the number of stops still to go; zero means
                                            // the bus is at the waiting stop, shown with the
                                            // entering icon and the 进站 label.
                                            if (num > 0) {
                                                int resId = R.drawable.bus_nor;
                                                busview = ViewUtil.getView2((singlePath.waitingIndex - bean.labelNo) + "站", context, resId);
                                            } else {
                                                int resId = R.drawable.bus_jinzhan;
                                                busview = ViewUtil.getView2("进站", context, resId);
                                            }
                                            ViewGroup.LayoutParams parentparams2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            layout.addView(busview, parentparams2);

                                        }
                                        // Counts each bus that passed the filter and stops after
                                        // three, which after sorting are the three nearest.
                                        count++;
                                        if (count == 3) {
                                            break;
                                        }
                                    }
                                }
                                // When no bus passed the filter, shows 暂无车辆数据 (no vehicle data) in
                                // green.
                                if (count == 0) {
                                    TextView tv = new TextView(context);
                                    tv.setTextColor(context.getResources().getColor(R.color.green));
                                    tv.setTextSize(13f);
                                    tv.setText("暂无车辆数据");
                                    ViewGroup.LayoutParams parentparams2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layout.addView(tv, parentparams2);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs after success and after a parse error, so a bad body still
                            // leads to the next poll 15 s later. Removing first keeps at most one
                            // message pending.
                            if (handler != null) {
                                handler.removeMessages(0);
                                handler.sendEmptyMessageDelayed(0, 15000);
                            }
                        }
                    } else if (handler != null) {
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, 15000);
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    // A failed request also retries after 15 s, unless stop has already nulled the
                    // handler.
                    if (handler != null) {
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, 15000);
                    }
                }
            });

        }
    }

    /**
     * Fetches the full line for one bus segment and fills two views: the stops passed between
     * boarding and alighting, and the first part of the line's info text.
     */
    class stationQueryThread {

        SinglePath singlePath;
        TextView tv_pass;
        TextView tvLineinfo;
        private LineInfo lineInfo;

        public stationQueryThread(SinglePath singlePath, TextView tv_pass, TextView tvLineinfo) {
            this.singlePath = singlePath;
            this.tv_pass = tv_pass;
            this.tvLineinfo = tvLineinfo;
            queryLine(singlePath.lineName, singlePath.isUpDown);

        }

        private void queryLine(String lineName, final int isUpDown) {
            AjaxParams params = new AjaxParams();
            // Trimmed so that surrounding spaces in the segment's line name are not sent.
            lineName = lineName.trim();
            params.put("lineName", lineName);
            params.put("isUpDown", isUpDown + "");
            HttpUtils.getSington(context).post(ServerURL.url_getLine, params, true, new HttpUtils.ResultCallBack() {
                @Override
                public void onSuccess(Object object) {
                    try {
                        // A body that Gson cannot parse ends the callback here, leaving tv_pass
                        // untouched.
                        lineInfo = new Gson().fromJson(object.toString(), LineInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        // Gson returns null for an empty body, and that case hides the stop list.
                        if (lineInfo != null) {
                            StringBuffer sb = new StringBuffer();
                            // Lists stations strictly between startIndex and endIndex, with a
                            // blank line between names. For example, startIndex 2 and endIndex 6
                            // lists stations 3, 4 and 5. An index past the station list throws,
                            // and the catch below hides tv_pass.
                            for (int m = singlePath.startIndex + 1; m < singlePath.endIndex; m++) {
                                LineStationInfo lineStationInfo = lineInfo.getStations().get(m);
                                sb.append(lineStationInfo.getStationName() + "\n");
                                if (m != singlePath.endIndex - 1) {
                                    sb.append("\n");
                                }
                            }
                            tv_pass.setText(sb.toString());
                            tvLineinfo.setText(getExtra(lineInfo.getLineInfo()));
                        } else {
                            tv_pass.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        tv_pass.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    tv_pass.setVisibility(View.GONE);
                }

                @Override
                public void onStart() {
                }
            });
        }

        /**
         * Returns the text before the first ';' when the split yields several pieces, so "A;B"
         * gives "A". "A" comes back whole, and so does "A;", because split drops trailing empty
         * pieces.
         */
        private String getExtra(String lineInfo) {
            String[] split = lineInfo.split(";");
            if (split.length > 1) {
                return split[0];
            } else {
                return lineInfo;
            }
        }
    }

    /**
     * Starts navigation for one whole group. With no segments it toasts that the plan is wrong.
     * When AppUtil.isGPSAGPSOpen reports false, it asks the user to turn on GPS and AGPS and opens
     * location settings. Otherwise it hands the segments to
     * MapDisplayFromTransferSolutionDetailActivity with isAutoTransfer set.
     */
    private class FullNavigatorOnClickListener implements View.OnClickListener {
        private List<TrafficTransferUtil.SinglePath> paths;

        public FullNavigatorOnClickListener(List<TrafficTransferUtil.SinglePath> paths) {
            this.paths = paths;
        }

        @Override
        public void onClick(View v) {
            if (paths != null && paths.size() > 0) {
                if (!AppUtil.isGPSAGPSOpen(MapDisplayTransferSolutionDetailActivity.this)) {
                    showLongToast("请开启手机GPS和AGPS");
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    MapDisplayTransferSolutionDetailActivity.this.startActivity(intent);
                } else {
                    Bundle bundle = new Bundle();
                    // The list is put in the bundle as Serializable, so its runtime type must be
                    // serializable, as ArrayList is.
                    bundle.putSerializable("paths", (Serializable) paths);
                    bundle.putBoolean("isAutoTransfer", true);
                    openActivity(MapDisplayFromTransferSolutionDetailActivity.class, bundle);
                }
            } else {
                showShortToast("换乘方案有误，请确认！");
            }
        }
    }


    /**
     * Listens for the two actions registered in onCreate, on the main thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Moves the location marker and re-adds it if drawtransitOnMap cleared the overlays.
            // Like initEvent, this reads LocationUtil.geoPointGCJ02 directly.
            if (action.equals(Constants.locationBroadcast) && mapView != null) { //定位
                //Map 操作
                Log.i("MSG", "MapDisplayTransferSolutionDetailActivity 更新地图位置");
                locationOverlay.setData(Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
                locationOverlay.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_geo));
                if (!mapView.getOverlays().contains(locationOverlay)) {
                    mapView.getOverlays().add(locationOverlay);
                }

                mapView.invalidate();
            }else{
                // Any other action, such as the bus-state broadcast, is only logged; arrivals come
                // from each BuswaitThread's own polling.
                Log.i("MSG", "MapDisplayTransferSolutionDetailActivity 更新车辆位置");
            }

        }
    };


}
