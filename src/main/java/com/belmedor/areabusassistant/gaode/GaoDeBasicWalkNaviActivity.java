/*
 * Runs walking turn-by-turn navigation between a start point and an end point taken from the
 * launching intent. onCreate binds the navigation view, removes two of its built-in controls and
 * reads the points. Once navigation reports it is initialised, a walking route is calculated, and
 * when the route succeeds navigation starts. Each guidance text is passed to the speech manager.
 * Both the view's back button and the device back key ask for confirmation before the activity
 * finishes.
 */
package com.belmedor.areabusassistant.gaode;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.model.NaviLatLng;
import com.belmedor.areabusassistant.activity.MapDisplayFromTransferSolutionDetailActivity;
import com.belmedor.areabusassistant.base.BaseDialog;
import com.belmedor.areabusassistant.dengzhou.R;

public class GaoDeBasicWalkNaviActivity extends GaoDeBaseActivity {
	private NaviLatLng mStartLatlng;
	private NaviLatLng mEndLatlng;
	private boolean isArriveDestination=false;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basic_navi);
		mAMapNaviView=(AMapNaviView) findViewById(R.id.navi_view);
		// The navigation view needs the activity's saved state forwarded to it before it is used.
		mAMapNaviView.onCreate(savedInstanceState);
		mAMapNaviView.setAMapNaviViewListener(this);
		
		// Runs after the view is found, because it walks the view's own child hierarchy.
		removeCloseBtn(mAMapNaviView);
		
		// If the intent lacks these extras, the points stay null and are passed as null to the
		// route request.
		mStartLatlng=getIntent().getParcelableExtra("mStartLatlng");
		mEndLatlng=getIntent().getParcelableExtra("mEndLatlng");
	}
	
	public void onInitNaviSuccess() {
		// Relies on onCreate having already filled both points.
		mAMapNavi.calculateWalkRoute(mStartLatlng, mEndLatlng);
	}
	
	public void onCalculateRouteSuccess() {
		Log.i("MSG", "GaoDeBasicWalkNaviActivity 的 onCalculateRouteSuccess()方法。");
		mAMapNavi.startNavi(1);
	}
	
	@Override
	public boolean onNaviBackClick() {
		BaseDialog dialog = BaseDialog.getDialog(this, "导航",
				"确定退出导航?", "确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						GaoDeBasicWalkNaviActivity.this.finish();
					}
				}, "取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
		return true;
	}
	
	@Override
	public void onGetNavigationText(int type, String text) {
		Log.i("MSG", "播报类型/类型  "+type+"/"+text);
		// Every guidance text is spoken, whatever its type.
		mTtsManager.playText(text);
	}
	
	@Override
	public void onArriveDestination() {
		Log.i("MSG", "GaoDeBasicWalkNaviActivity 的 onArriveDestination()方法。");
		isArriveDestination=true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is intercepted; every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			BaseDialog dialog = BaseDialog.getDialog(this, "导航",
					"确定退出自动导航?", "确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							GaoDeBasicWalkNaviActivity.this.finish();
							// Confirming here also finishes the map display activity returned by
							// its static getInstance.
							MapDisplayFromTransferSolutionDetailActivity mMapDisplayFromTransferSolutionDetailActivity=(MapDisplayFromTransferSolutionDetailActivity) MapDisplayFromTransferSolutionDetailActivity.getInstance();
							mMapDisplayFromTransferSolutionDetailActivity.finish();
						}
					}, "取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 移除关闭按钮
	 * @param 	mAMapNaviView	导航视图View
	 */
	private void removeCloseBtn(AMapNaviView mAMapNaviView){
		// Takes child 0 of the view, then that child's child 5, then its child 0. Removing index 0
		// twice drops the original first and second children, because the second child moves to
		// index 0 after the first removal.
		ViewGroup mViewGroup1=(ViewGroup) ((ViewGroup)mAMapNaviView.getChildAt(0)).getChildAt(5);
		ViewGroup mViewGroup2=(ViewGroup) mViewGroup1.getChildAt(0);
		mViewGroup2.removeViewAt(0);
		mViewGroup2.removeViewAt(0);//将全览和关闭按钮移除
	}
	
}
