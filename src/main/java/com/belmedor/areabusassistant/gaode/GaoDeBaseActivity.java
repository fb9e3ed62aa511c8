package com.belmedor.areabusassistant.gaode;

import android.app.Activity;
import android.os.Bundle;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.belmedor.areabusassistant.AppContext;

/**
 * Base of the navigation screens: owns the navigation engine, hands the lifecycle to the
 * navigation view (set by the subclass in its onCreate) and to the engine, and speaks guidance.
 * A finished navigation screen returns result code 11, which moves auto navigation on to the
 * next segment.
 */
public class GaoDeBaseActivity extends Activity implements AMapNaviListener, AMapNaviViewListener {

	/**
	 * Must be set by the subclass in onCreate: onResume, onPause, onSaveInstanceState and
	 * onDestroy all call it.
	 */
	protected AMapNaviView mAMapNaviView;
	protected AMapNavi mAMapNavi;
	protected TtsManager mTtsManager;

	/**
	 * Speaks navigation text through the app's speech synthesizer.
	 */
	public static class TtsManager {
		public void playText(String text) {
			AppContext.mSpeechSynthesizer.speak(text);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTtsManager = new TtsManager();
		// The engine is taken with the application context, so it does not hold this activity.
		mAMapNavi = AMapNavi.getInstance(getApplicationContext());
		// This activity gets the engine's callbacks, among them the guidance text to speak.
		mAMapNavi.addAMapNaviListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAMapNaviView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAMapNaviView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mAMapNaviView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view is destroyed first, then guidance is stopped and the engine released.
		mAMapNaviView.onDestroy();
		mAMapNavi.stopNavi();
		mAMapNavi.destroy();
	}

	@Override
	public void finish() {
		// Every way of closing through finish reports code 11, the back key included.
		setResult(11);
		super.finish();
	}

	@Override
	public void onInitNaviSuccess() {
	}

	@Override
	public void onCalculateRouteSuccess() {
	}

	@Override
	public void onGetNavigationText(int type, String text) {
		// Every guidance text is spoken; AppContext.mSpeechSynthesizer must exist before
		// navigation starts.
		mTtsManager.playText(text);
	}

	@Override
	public void onArriveDestination() {
	}

	/**
	 * Not handled here: the view goes on with its own back handling.
	 */
	@Override
	public boolean onNaviBackClick() {
		return false;
	}
}
