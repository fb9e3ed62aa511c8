/*
 * Lists the push messages saved in the local database, newest first. Whenever a
 * MESSAGE_RECEIVED_ACTION broadcast arrives while the page exists, the whole list is reloaded. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.belmedor.areabusassistant.activity.custombus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送消息列表，最新的在前
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener {

	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		((TextView) findViewById(R.id.tv_title)).setText("消息");
		((TextView) findViewById(R.id.tv_empty)).setText("暂无消息");
		findViewById(R.id.btn_back).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView_result);
		listView.setEmptyView(findViewById(R.id.tv_empty));
		showMessages();
		// MyReceiver 保存新消息后发出此广播
		registerReceiver(receiver, new IntentFilter("MESSAGE_RECEIVED_ACTION"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private void showMessages() {
		List<Message> messages = finalDb.findAll(Message.class);
		List<String> rows = new ArrayList<String>();
		// Walking from the last index down reverses findAll's order, so when findAll returns A, B,
		// C, the rows read C, B, A.
		for (int i = messages.size() - 1; i >= 0; i--) {
			rows.add(messages.get(i).getMessage() + "\n" + messages.get(i).getDate());
		}
		// A new adapter is built on each reload, so a broadcast replaces every row rather than
		// appending one.
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showMessages();
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
