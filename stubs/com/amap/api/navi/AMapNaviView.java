// Plain stand-in for the AMap navigation SDK's view (cannot be had here): draws no map; shows the
// engine's guidance text and arrival, and a button bar. The nesting is the SDK's own as the app
// walks it: child 0 is the root, its child 5 the bottom bar, whose child 0 holds the overview,
// close and back buttons in that order.
package com.amap.api.navi;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AMapNaviView extends FrameLayout {
	private TextView guideText;
	private TextView arrivedText;
	private AMapNaviViewListener viewListener;
	private AMapNavi navi;

	/** Shows what the engine tells while the view lives (onCreate to onDestroy). */
	private final AMapNaviListener engineListener = new AMapNaviListener() {
		@Override
		public void onInitNaviSuccess() {
			// nothing to show until there is a route
		}

		@Override
		public void onCalculateRouteSuccess() {
			arrivedText.setVisibility(View.GONE);
		}

		@Override
		public void onGetNavigationText(int type, String text) {
			guideText.setText(text);
		}

		@Override
		public void onArriveDestination() {
			arrivedText.setVisibility(View.VISIBLE);
		}
	};

	public AMapNaviView(Context context) {
		super(context);
		build(context);
	}

	public AMapNaviView(Context context, AttributeSet attrs) {
		super(context, attrs);
		build(context);
	}

	private void build(Context context) {
		FrameLayout root = new FrameLayout(context);
		addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// 0: the map area (no map is drawn here)
		View mapArea = new View(context);
		mapArea.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xE8));
		root.addView(mapArea, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// 1: guidance text
		guideText = new TextView(context);
		guideText.setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
		guideText.setTextColor(Color.WHITE);
		guideText.setTextSize(18);
		guideText.setPadding(20, 20, 20, 20);
		root.addView(guideText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

		// 2: arrival notice
		arrivedText = new TextView(context);
		arrivedText.setText("已到达目的地");
		arrivedText.setTextSize(22);
		arrivedText.setVisibility(View.GONE);
		root.addView(arrivedText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// 3, 4: the SDK's lane and junction pictures; none here
		View lanePanel = new View(context);
		lanePanel.setVisibility(View.GONE);
		root.addView(lanePanel);
		View junctionPanel = new View(context);
		junctionPanel.setVisibility(View.GONE);
		root.addView(junctionPanel);

		// 5: bottom bar; its child 0 holds the buttons
		LinearLayout bottomBar = new LinearLayout(context);
		root.addView(bottomBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		bottomBar.addView(buttons);
		// Overview and close have no action here; in the SDK, close tells the view listener
		// onNaviCancel and overview shows the whole route.
		Button overview = new Button(context);
		overview.setText("全览");
		buttons.addView(overview);
		Button close = new Button(context);
		close.setText("关闭");
		buttons.addView(close);
		Button back = new Button(context);
		back.setText("返回");
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewListener != null) {
					viewListener.onNaviBackClick();
				}
			}
		});
		buttons.addView(back);
	}

	public void setAMapNaviViewListener(AMapNaviViewListener listener) {
		viewListener = listener;
	}

	public void onCreate(Bundle savedInstanceState) {
		navi = AMapNavi.getInstance(getContext());
		navi.addAMapNaviListener(engineListener);
	}

	public void onResume() {
		// nothing is drawn continuously, so nothing to resume
	}

	public void onPause() {
		// nothing is drawn continuously, so nothing to pause
	}

	public void onSaveInstanceState(Bundle outState) {
		// the view keeps no state of its own
	}

	public void onDestroy() {
		if (navi != null) {
			navi.removeAMapNaviListener(engineListener);
			navi = null;
		}
	}
}
