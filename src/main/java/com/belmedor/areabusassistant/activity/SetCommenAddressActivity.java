/*
 * Lets the user find a place by name and save it as the home or company address, as chosen by the
 * commonaddress extra. Each edit or refresh tap runs a place query on a new thread. The result
 * comes back on the UI thread, is dropped if the text has changed since, and otherwise fills
 * likeStations, which both the adapter and the click listener read. Tapping an item records it in
 * history once, stores it as JSON, broadcasts the change and closes the screen 100 ms later.
 */
package com.belmedor.areabusassistant.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torrerio.android.data.GetFeaturesResult;
import com.torrerio.services.components.commontypes.Feature;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.DataUtil;
import com.belmedor.areabusassistant.util.bdyuyin.RecordUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置家庭地址、公司地址
 */

public class SetCommenAddressActivity extends BaseActivity implements View.OnClickListener {
    private EditText editText_place;
    private ListView lvChangeResult;
    private Context context;
    /**
     * Shared by showQueryResult, TrafficAdapter and the item click listener, and changed only on
     * the UI thread.
     */
    List<TrafficInfo> likeStations = new ArrayList<TrafficInfo>();
    private Button btnBack, btnRefresh;
    private ProgressBar progressBar;
    private ImageButton btnVoice;
    /**
     * 0 saves under home and 1 under company; any other value saves nothing but still broadcasts
     * and closes.
     */
    int commonaddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setcommenaddress);
        context = this;
        getViews();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RecordUtil.getInstance(this).cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 获取控件
     */
    private void getViews() {
        editText_place = (EditText) findViewById(R.id.editText_place);
        lvChangeResult = (ListView) findViewById(R.id.listView);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnRefresh = (Button) findViewById(R.id.btn_refresh);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnVoice = (ImageButton) findViewById(R.id.btn_voice);
    }

    /**
     * 初始化界面
     */
    private void init() {
        btnVoice.setVisibility(View.VISIBLE);
        btnVoice.setOnClickListener(this);
        editText_place.addTextChangedListener(new TextChange());
        // A missing extra defaults to 0, the home address.
        commonaddress = getIntent().getIntExtra("commonaddress", 0);
        btnBack.setOnClickListener(this);
        btnRefresh.setVisibility(View.GONE);
        btnRefresh.setOnClickListener(this);
        lvChangeResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // position indexes likeStations directly, matching the adapter's row order.
                if (likeStations != null && likeStations.size() > 0) {
                    if (!historyIssaved(likeStations.get(position).getName())) {
                        finalDb.save(likeStations.get(position));
                    }
                    //设置地址
                    exit(likeStations.get(position));
                }
            }
        });
    }

    /**
     * 查询数据库中是否存在
     */
    private boolean historyIssaved(String name) {
        // 转义单引号，避免拼接出错误的查询条件
        String safeName = name == null ? null : name.replace("'", "''");
        // A null name is concatenated as the text null; true if any row has this exact name.
        List<TrafficInfo> list = finalDb.findAllByWhere(TrafficInfo.class, "name = '" + safeName + "'");
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 查询完毕后显示
     */
    public void showQueryResult(GetFeaturesResult result) {
        // Network is checked only after the query returns, so an offline answer shows a toast and
        // leaves the previous list in place.
        if (!AppUtil.isNetworkAvailable(context)) {
            showShortToast(getString(R.string.net_error));
        } else {
            if ((result != null) && (result.features != null)) {
                // The list is replaced wholesale; only field 0 as the name and fields 2 and 3 as
                // longitude and latitude are kept.
                likeStations.clear();
                for (int i = 0; i < result.features.length; i++) {
                    Feature feature = result.features[i];
                    String[] fieldValues = feature.fieldValues;
                    TrafficInfo trafficInfo = new TrafficInfo();
                    trafficInfo.setName(fieldValues[0]);
                    trafficInfo.setLng(fieldValues[2]);
                    trafficInfo.setLat(fieldValues[3]);
                    likeStations.add(trafficInfo);
                }
                lvChangeResult.setAdapter(new TrafficAdapter(context));
            } else {
                // Also reached when the result exists but has null features; the previous list
                // stays visible.
                Toast.makeText(this, "查询结果为空!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    class TextChange implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s.toString())) {
                btnRefresh.setVisibility(View.GONE);
                btnVoice.setVisibility(View.VISIBLE);
            } else {
                btnRefresh.setVisibility(View.VISIBLE);
                btnVoice.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // Every edit starts its own thread; an answer to older text is dropped when it
                // arrives.
                new Thread(new QueryRunnable(s.toString())).start();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

    }

    class QueryRunnable implements Runnable {
        String keyword;

        public QueryRunnable(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public void run() {
            final GetFeaturesResult queryResult = DataUtil
                    .excute_geoSQL(keyword);
            SetCommenAddressActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The bar is hidden before the staleness check, so any returning query hides
                    // it, even one whose answer is then dropped.
                    progressBar.setVisibility(View.INVISIBLE);
                    // Drops stale answers: a query for "ab" that returns after the text became
                    // "abc" is ignored.
                    if (!keyword.equals(editText_place.getText().toString())) {
                        return;
                    }
                    // A null result means the query itself failed, which is reported differently
                    // from an empty result.
                    if (queryResult != null) {
                        showQueryResult(queryResult);
                    } else {
                        showShortToast("查询失败");
                    }
                }
            });
        }
    }

    class TrafficAdapter extends BaseAdapter {
        LayoutInflater inflater;


        public TrafficAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return likeStations.size() > 0 ? likeStations.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return likeStations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not used, so every call inflates a new row and a new holder.
            View view = null;
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.adapter_traffic, null);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) view.findViewById(R.id.textView1);
                holder.tvMessage = (TextView) view.findViewById(R.id.textView2);
                holder.icon = (ImageView) view.findViewById(R.id.image_icon);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.icon.setImageResource(R.drawable.icon_search);
            holder.tvTitle.setText(likeStations.get(position).getName());
            holder.tvMessage.setVisibility(View.GONE);

            return view;
        }

        class ViewHolder {
            TextView tvTitle;
            TextView tvMessage;
            public ImageView imagDelete;
            public ImageView icon;
        }
    }

    /**
     * 存储信息后退出
     */
    private void exit(TrafficInfo info) {
        // Stored via crm under home or company; the broadcast carries which one was set.
        switch (commonaddress) {
            case 0:
                crm.saveData("home", new Gson().toJson(info));
                break;
            case 1:
                crm.saveData("company", new Gson().toJson(info));
                break;
        }
        Intent intent = new Intent(Constants.setCommonAddressBroadcast);
        intent.putExtra("commonaddress", commonaddress);
        context.sendBroadcast(intent);
        Handler handler = new Handler();
        // Closing runs 100 ms after the broadcast, on the UI thread where this Handler was
        // created.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_refresh:
                if (TextUtils.isEmpty(
                        editText_place.getText().toString())) {
                    showShortToast("输入框不可为空");
                } else {
                    progressBar
                            .setVisibility(View.VISIBLE);
                    // Reruns the query for the current text; its answer passes the same staleness
                    // check.
                    new Thread(new QueryRunnable(editText_place
                            .getText().toString())).start();
                }
                break;
            case R.id.btn_voice:
                // Voice input writes into the field, whose TextChange listener then starts the
                // query.
                RecordUtil.getInstance(context).bindEditText(editText_place, btnVoice);
                break;
        }
    }

}
