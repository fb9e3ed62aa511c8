/*
 * Runs an incremental search for bus lines and stations as the user types, and opens the line or
 * station screen for the picked result. Each edit schedules a debounced request for all lines. The
 * response is filtered by the uppercased input on the main thread, then handed to a background
 * QueryRunnable that queries stations for the same keyword and posts both lists back through the
 * shared handler. The handler, searchText, searchThread and searchResultAdapter link these steps,
 * and results are shown only while the input is non-empty. Picking an item stores it in history
 * once and closes this screen.
 */
package com.belmedor.areabusassistant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torrerio.android.data.GetFeaturesResult;
import com.torrerio.android.maps.Point2D;
import com.torrerio.services.components.commontypes.Feature;
import com.belmedor.areabusassistant.adapter.HistorySearchInfoAdapter;
import com.belmedor.areabusassistant.adapter.SearchResultAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.PoiInfo;
import com.belmedor.areabusassistant.info.SearchInfo;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.DataUtil;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.bdyuyin.RecordUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

/**
 * 搜索界面
 * 1.公交线路
 * 2.公交主站
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {
    private ListView listview_result;
    private Button btnBack, btnRefresh;
    private EditText editSearch;
    private SearchResultAdapter searchResultAdapter;
    /**
     * Latest station query thread; each new line result interrupts the previous one before
     * starting a replacement.
     */
    private QueryRunnable searchThread;
    private RecordUtil recordUtil;
    private ProgressBar progressBar;
    /**
     * Uppercased current input, set before the debounced message 3 is sent and read by case 1 when
     * the line list arrives.
     */
    private String searchText;
    private ImageButton btnVoice;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Messages: 1 carries the all-lines JSON, 2 tells that request failed, 3 is the debounced
        // "text changed" trigger, 4 carries the station query result plus the already filtered
        // line list.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // 得到线路的查询数据
                    case 1:
                        String data = msg.obj.toString();
                        ArrayList<SearchInfo> tempData = new ArrayList<>();
                        try {
                            JSONArray jsonarray_data = new JSONArray(data);
                            for (int i = 0; i < jsonarray_data.length(); i++) {
                                // contains is case-sensitive against the uppercased input, so
                                // typing "k1" searches for "K1" and does not match a line name
                                // holding only "k1".
                                if (jsonarray_data.getJSONObject(i)
                                        .getString("line_name")
                                        .contains(searchText)) {
                                    SearchInfo searchInfo = new SearchInfo();
                                    searchInfo.setType(0);
                                    searchInfo.setName(jsonarray_data
                                            .getJSONObject(i).getString(
                                                    "line_name"));
                                    tempData.add(searchInfo);
                                }
                            }
                            // Shorter names sort first, so for input "1" a two-character name
                            // sorts before a three-character one; names of equal length keep their
                            // server order because Collections.sort is stable.
                            Collections.sort(tempData, new Comparator<SearchInfo>() {
                                @Override
                                public int compare(SearchInfo lhs,
                                                   SearchInfo rhs) {
                                    String preSi = lhs.getName();
                                    String sufSi = rhs.getName();
                                    return (preSi.length() - sufSi.length());
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs in finally, so the station query still starts when parsing
                            // fails, carrying whatever lines were gathered, possibly none. The
                            // interrupted thread sees the flag after its blocking query and posts
                            // nothing, so only the newest station result normally reaches case 4.
                            if (searchThread != null) {
                                searchThread.interrupt();
                            }
                            searchThread = new QueryRunnable(searchText, tempData);
                            searchThread.start();
                        }

                        break;
                    // 查询线路失败，可点击搜索重试
                    case 2:
                        // Shows the refresh button so the user can retry the line query with the
                        // current text.
                        progressBar.setVisibility(View.INVISIBLE);
                        btnRefresh.setVisibility(View.VISIBLE);
                        showShortToast(getString(R.string.net_error));
                        break;
                    // 输入变化后查询线路
                    case 3:
                        queryAllLine();
                        break;
                    // 查询站点
                    case 4:
                        progressBar.setVisibility(View.INVISIBLE);
                        GetFeaturesResult queryResult = (GetFeaturesResult) msg.obj;
                        // The filtered line list from case 1, passed through the Bundle; stations
                        // are appended after it, so lines are listed before stations.
                        ArrayList<SearchInfo> listdate = (ArrayList<SearchInfo>) msg
                                .getData().getSerializable("data");
                        if (queryResult != null && queryResult.features != null) {
                            for (int i = 0; i < queryResult.features.length; i++) {
                                Feature feature = queryResult.features[i];
                                String[] fieldValues = feature.fieldValues;
                                PoiInfo info = new PoiInfo();
                                // Field positions used here: 0 name, 1 address, 2 and 3
                                // coordinates parsed as doubles, 4 station id.
                                info.name = fieldValues[0];
                                info.stationId = fieldValues[4];
                                if (TextUtils.isEmpty(fieldValues[1])) {
                                    info.address = "未获取详细信息";
                                } else {
                                    info.address = fieldValues[1];
                                }
                                info.point2d = new Point2D(Double
                                        .parseDouble(fieldValues[2]), Double
                                        .parseDouble(fieldValues[3]));
                                SearchInfo searchinfo = new SearchInfo();
                                searchinfo.setType(1);
                                // The station is stored as JSON in the name field with type 1, so
                                // lines and stations share one SearchInfo type and history table;
                                // the item click decodes it with Gson.
                                searchinfo.setName(new Gson().toJson(info));
                                listdate.add(searchinfo);
                            }
                        }
                        // A result that arrives after the input was cleared is not shown, so the
                        // history list stays in place.
                        if (!TextUtils.isEmpty(editSearch.getText().toString())) {
                            searchResultAdapter = new SearchResultAdapter(listdate, context);
                            listview_result.setAdapter(searchResultAdapter);
                            // An empty result still replaces the list, leaving it blank, and a
                            // toast explains there was no match.
                            if(listdate.size()<1){
                                showShortToast("未匹配出相关数据");
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        setContentView(R.layout.activity_search);
        getViews();
        initEvent();
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        btnRefresh.setVisibility(View.GONE);
        btnVoice.setVisibility(View.VISIBLE);
        btnVoice.setOnClickListener(this);
        // Shared voice helper, cancelled in onDestroy.
        recordUtil = RecordUtil.getInstance(context);
        editSearch.addTextChangedListener(textWatcher);
        editSearch.setOnEditorActionListener(mOnEditorActionListener);
        listview_result.setOnItemClickListener(mOnItemClickListener);
        // History is shown until the first non-empty edit produces results.
        listview_result.setAdapter(new HistorySearchInfoAdapter(context));

        boolean isshow = getIntent().getBooleanExtra("showvoice", false);
        if (isshow) {
            // With the showvoice extra set, voice input is bound only once the button has been
            // laid out, through post.
            btnVoice.post(new Runnable() {
                @Override
                public void run() {
                    recordUtil.bindEditText(editSearch, btnVoice);
                }
            });
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // searchResultAdapter is dropped when the text is cleared, so the history list never
            // reads items from an old result adapter.
            if (searchResultAdapter != null
                    && searchResultAdapter.getCount() > 0) {
                // History is saved only if no record has the same name; for a station the name is
                // its JSON, so only an identical station record counts as a duplicate. The
                // broadcast tells the history list tagged searchFragment to reload.
                SearchInfo searchInfo = searchResultAdapter.getItem(position);
                // 保存数据
                if (!hisrotyIssaved(searchInfo.getName())) {
                    finalDb.save(searchInfo);
                    // 更新历史数据
                    Intent intent = new Intent(Constants.updateBroadcast);
                    intent.putExtra("fragmenttag", "searchFragment");
                    context.sendBroadcast(intent);
                }

                Intent intent = new Intent();
                // Type 0 is a line and opens BusWaitActivity with an empty line_no, isUpDown 0 and
                // stationNum -1. Type 1 is a station: a name ending in the bus-station suffix, in
                // half-width or full-width brackets, opens AroundStationMapActivity, and any other
                // name opens PoiMapSearchActivity with type 2.
                switch (searchInfo.getType()) {
                    case 0: {//公交
                        MobclickAgent.onEvent(context, "search", searchInfo.getName());
                        intent.putExtra("line_no", "");
                        intent.putExtra("name", searchInfo.getName());
                        intent.putExtra("isUpDown", 0);
                        intent.putExtra("stationNum", -1);
                        intent.setClass(context, BusWaitActivity.class);
                        break;
                    }
                    case 1: {//站点
                        PoiInfo poinfo = new Gson().fromJson(searchInfo.getName(), PoiInfo.class);
                        MobclickAgent.onEvent(context, "search", poinfo.name);
                        if (poinfo.name.endsWith("(公交站点)") || poinfo.name.endsWith("（公交站点）")) {
                            intent.putExtra("poinfo", poinfo);
                            intent.putExtra("tag", AroundStationMapActivity.STATIONQUERY);
                            intent.setClass(context, AroundStationMapActivity.class);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("poiinfo", poinfo);
                            bundle.putInt("type", 2);
                            intent.putExtras(bundle);
                            intent.setClass(context, PoiMapSearchActivity.class);
                            break;
                        }

                        break;
                    }
                }
                startActivity(intent);
                // Closes the search screen, so going back from the opened screen skips it.
                finish();
            }
        }
    };

    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Fires on IME send from the search field, IME done from any view, or an Enter
            // key-down event.
            if (((editSearch.getId() == v.getId()) && (actionId == EditorInfo.IME_ACTION_SEND))
                    || (actionId == EditorInfo.IME_ACTION_DONE)
                    || ((event != null)
                    && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (event
                    .getAction() == KeyEvent.ACTION_DOWN))) {
                // The history adapter can pass this check, but onItemClick then does nothing
                // because searchResultAdapter is null whenever history is shown.
                if ((listview_result.getAdapter() != null && listview_result
                        .getCount() > 0)) {
                    // Null views are fine here because onItemClick reads only the position, so
                    // this opens the first result.
                    mOnItemClickListener.onItemClick(null, null, 0, 0);
                    handled = true;
                }
            }
            return handled;
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            // Offline edits only show a toast; they neither search nor restore the history list.
            if (!AppUtil.isNetworkAvailable(context)) {
                showShortToast(getString(R.string.net_error));
            } else {
                if (!TextUtils.isEmpty(text)) {
                    searchText = text.toUpperCase();
                    // Debounce: removing the pending message 3 before posting again means only the
                    // last edit within 500 ms triggers a query. For example, typing "1" and then
                    // "12" 200 ms apart fires once, 500 ms after "12".
                    handler.removeMessages(3);
                    handler.sendEmptyMessageDelayed(3, 500);
                    btnRefresh.setVisibility(View.GONE);
                    btnVoice.setVisibility(View.GONE);
                } else {
                    btnRefresh.setVisibility(View.GONE);
                    btnVoice.setVisibility(View.VISIBLE);
                    searchResultAdapter = null;
                    listview_result.setAdapter(new HistorySearchInfoAdapter(context));
                }
            }

        }
    };

    /**
     * 判断历史中是否存在
     */
    public boolean hisrotyIssaved(String name) {
        // 转义单引号，避免拼接出错误的查询条件
        String safeName = name == null ? null : name.replace("'", "''");
        // True if any row matches; a null name is concatenated as the text null and compared as a
        // literal.
        List<SearchInfo> list = finalDb.findAllByWhere(SearchInfo.class,
                "name = '" + safeName + "'");
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    private void getViews() {
        listview_result = (ListView) findViewById(R.id.listView_result);
        btnBack = (Button) findViewById(R.id.btn_back);
        editSearch = (EditText) findViewById(R.id.et_inputLine);
        btnRefresh = (Button) findViewById(R.id.btn_refresh);
        btnVoice = (ImageButton) findViewById(R.id.btn_voice);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * 查询所有的路线
     */
    protected void queryAllLine() {
        // On success the response text goes to the handler as message 1, and on failure as message
        // 2. onStart shows the progress bar, which cases 2 and 4 hide again.
        HttpUtils.getSington(context).post(ServerURL.url_getAllLines, null, true, new HttpUtils.ResultCallBack() {
            @Override
            public void onSuccess(Object t) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = t.toString();
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps a running station query from posting results after destruction, then releases the
        // voice helper.
        if (searchThread != null) {
            searchThread.interrupt();
        }
        recordUtil.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
        editSearch.clearFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back://返回
                finish();
                break;
            case R.id.btn_refresh: {//更新
                // Refresh repeats the line query; the filter uses searchText from the last
                // non-empty edit.
                if (TextUtils.isEmpty(editSearch.getText().toString())) {
                    showShortToast("输入框不可为空");
                } else {
                    queryAllLine();
                }
                break;
            }
            case R.id.btn_voice:
                recordUtil.bindEditText(editSearch, btnVoice);
                break;
        }
    }

    /**
     * 查询站点
     */
    class QueryRunnable extends Thread {
        String keyword;
        ArrayList<SearchInfo> tempData;

        public QueryRunnable(String keyword, ArrayList<SearchInfo> tempData) {
            this.keyword = keyword;
            this.tempData = tempData;
        }

        @Override
        public void run() {
            // Blocks this thread. interrupted() both tests and clears the flag, and an interrupt
            // that lands after this check still lets the message be posted.
            GetFeaturesResult queryResult = DataUtil.excute_geoSQL(keyword);
            if (!interrupted()) {
                Message msg = new Message();
                msg.what = 4;
                msg.obj = queryResult;
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", tempData);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }

}
