/*
 * Fetches from the server the names of the lines that report how full their buses are, and keeps
 * them in one static list for the whole app. getSpecialLine posts to url_getComfortLine. On a JSON
 * array reply it replaces the list's contents and sends message 1 to the handler. An empty or
 * unparsable reply, or a failed request, leaves the old list as it was and sends no message.
 */
package com.belmedor.areabusassistant.info;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The lines that report how full their buses are (舒适度线路).
 */
public class SpecialLineInfo {

	/**
	 * Shared and mutable: it is empty until the first successful load, and it is refilled in
	 * place, so references already taken to it stay valid.
	 */
	public static List<String> specialLine = new ArrayList<String>();

	/**
	 * Loads the line names from the server into specialLine, then sends message 1 to the handler.
	 */
	public static void getSpecialLine(Context context, final Handler handler) {
		HttpUtils.getSington(context).post(ServerURL.url_getComfortLine, new AjaxParams(),
				new HttpUtils.ResultCallBack() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(Object t) {
						String data = t.toString();
						if (TextUtils.isEmpty(data)) {
							return;
						}
						try {
							JSONArray jsonArray = new JSONArray(data);
							// Items are collected into a new list first, so a bad element throws
							// before specialLine is cleared and the old names survive.
							List<String> lines = new ArrayList<String>();
							for (int i = 0; i < jsonArray.length(); i++) {
								lines.add(jsonArray.getString(i));
							}
							specialLine.clear();
							specialLine.addAll(lines);
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
						if (handler != null) {
							// The message is only the what code 1; receivers then read specialLine
							// for the names.
							handler.sendEmptyMessage(1);
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
					}
				});
	}
}
