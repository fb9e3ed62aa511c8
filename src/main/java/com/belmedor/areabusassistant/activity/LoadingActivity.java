/*
 * Full-screen splash that starts location tracking and a load of all bus lines, then after 1.5
 * seconds opens MainActivity, closes itself and plays a slide-left transition.
 */
package com.belmedor.areabusassistant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.util.LocationUtil;

/***
 * 闪屏页面
 */
public class LoadingActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Sets the inherited context to this activity before it is passed to AllLineInfo and used
		// for the delayed intent.
		context = this;
		setContentView(R.layout.activity_loading);
		
		//开始定位
		LocationUtil.startLoction(getApplicationContext());

        AllLineInfo.getAllLines(context);

		startActivityDelayed();
	}

	/**

	 * 延迟1.5秒打开activity

	 */

	private void startActivityDelayed() {

		new Handler().postDelayed(new Runnable() {

			@Override

			public void run() {

				startActivity(new Intent(context, MainActivity.class));

				// Finishing removes the splash from the back stack; the transition call then
				// replaces the default animation for this switch.
				finish();
				
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}, 1500);
	}
}
