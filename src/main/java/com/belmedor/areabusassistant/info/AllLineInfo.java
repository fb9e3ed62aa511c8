/*
 * Loads every bus line from the server into the static map alllines, keyed by line name with the
 * line number as value. It retries three seconds later when the request fails or when a non-empty
 * response yields no entries.
 */
package com.belmedor.areabusassistant.info;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllLineInfo {
	/**
	 * Shared by all callers and only ever added to. A repeated line name keeps the last number,
	 * and entries with no name share the empty-string key.
	 */
	public static Map<String, String> alllines = new HashMap<String, String>();
	public static void getAllLines(final Context context){
		AjaxParams param = new AjaxParams();
		HttpUtils.getSington(context).post(ServerURL.url_getAllLines, param, true, new HttpUtils.ResultCallBack() {
					@Override
					public void onSuccess(Object t) {
						JSONArray jsonArray = null;
						String data = t.toString();
						JSONObject jsona = null;
						// An empty body leaves the map as it is and schedules no retry.
						if (!TextUtils.isEmpty(data)) {
							try {
								jsonArray = new JSONArray(data);
								for (int i = 0; i < jsonArray.length(); i++) {
									jsona = jsonArray.getJSONObject(i);
									String line_name = "";
									String line_no = "";
									if (jsona.has("line_name")) {
										line_name = jsona.getString("line_name");
									}
									if (jsona.has("line_no")) {
										line_no = jsona.getString("line_no");
									}
									alllines.put(line_name, line_no);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(alllines.size() < 1){//重新取
								// A new Handler posts to the looper of the thread running this
								// callback.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										getAllLines(context);
									}
								}, 3000);
							}
						}
					}
					
					@Override
					public void onStart() {
					}
					
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						//重新取
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								getAllLines(context);
							}
						}, 3000);
					}
				});
	}
}
