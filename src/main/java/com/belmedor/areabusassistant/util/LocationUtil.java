/*
 * Runs one shared AMap location client and publishes each successful fix through static fields and
 * a broadcast. startLoction creates the client, options and listener lazily and stores the given
 * context. The listener later uses that context to send Constants.locationBroadcast and to post
 * the first fix to the server, which happens once with at most one retry. stopLoction pauses
 * updates, while disposeLoction destroys the client so the next start builds a new one.
 * getDistance returns the great-circle distance in meters.
 */
package com.belmedor.areabusassistant.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.torrerio.android.maps.Point2D;
import com.belmedor.areabusassistant.AppContext;

import java.math.BigDecimal;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtil {
	// 声明AMapLocationClient类对象
	private static AMapLocationClient mLocationClient;
	// 声明定位回调监听器
	private static AMapLocationListener locationListener;
	// 声明AMapLocationClientOption对象
	private static AMapLocationClientOption option;
	private static Context cox;
	private static boolean isStarted = false;
	// 定位结果
	public static boolean isLocation = false;
	/**
	 * Holds a fixed default until the first successful fix replaces it; check isLocation to tell a
	 * real fix from the default.
	 */
	public static Point2D geoPointGCJ02 = new Point2D(112.06994, 32.683485); // 火星坐标
	public static String districtName = "";
	/**
	 * Never reset, not even by disposeLoction, so the server report runs only once per process.
	 */
	private static boolean isFirstLocate = true;
	private LocationUtil() {
	}

	/**
	 * 获取AMapLocationClient实例
	 * 
	 * @return
	 */
	public static AMapLocationClient getLocationClient() {
		return mLocationClient;
	}

	/**
	 * 默认参数
	 * 
	 * @return
	 */
	public static AMapLocationClientOption initDefLocationClientOption() {
		AMapLocationClientOption option = new AMapLocationClientOption();
		option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		option.setNeedAddress(true);
		// Asks for a fix every 10000 ms, that is, every 10 seconds.
		option.setInterval(10000l);
		return option;
	}

	public static void stopLoction() {
		if (null != mLocationClient) {
			if (mLocationClient.isStarted()) {
				mLocationClient.stopLocation();
				isStarted = false;
			}
		}
	}

	/**
	 * Destroys and nulls the client but keeps option and listener, which startLoction reuses on
	 * the next start.
	 */
	public static void disposeLoction() {
		if (null != mLocationClient) {
			if (mLocationClient.isStarted()) {
				mLocationClient.stopLocation();
			}
			mLocationClient.onDestroy();
			isStarted = false;
			mLocationClient = null;
		}
	}

	/**
	 * 初始化LocationClient
	 */
	public static void startLoction(Context activity) {
		// Must run before any fix arrives, because both the listener's broadcast and the first
		// report use this stored context.
		cox = activity;
		if (null == mLocationClient)
			mLocationClient = new AMapLocationClient(cox);
		if (null == option)
			option = initDefLocationClientOption();
		if (null == locationListener)
			locationListener = new MyAMapLocationListener();
		// 设置定位参数
		mLocationClient.setLocationOption(option);
		// 设置定位监听
		mLocationClient.setLocationListener(locationListener);
		// 启动定位
		if (null != mLocationClient && !mLocationClient.isStarted()) {
			// Starts only when the client is not already running, so repeated calls just reapply
			// the option and listener.
			mLocationClient.startLocation();
			isStarted = true;
		}
	}

	public static boolean isStarted() {
		return isStarted;
	}

	// 内部类 实现 AMapLocationListener，并重写 onLocationChanged 方法来获取定位数据
	static class MyAMapLocationListener implements AMapLocationListener {
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			if (null != amapLocation) {
				// 定位成功，回调信息存放在 AMapLocation 中，可以从中获取地址、坐标等定位信息
				if (amapLocation.getErrorCode() == 0) {
					isLocation = true;
					geoPointGCJ02 = new Point2D(amapLocation.getLongitude(), amapLocation.getLatitude());
					// An empty district keeps the previous name instead of clearing it.
					if (!TextUtils.isEmpty(amapLocation.getDistrict())) {
						districtName = amapLocation.getDistrict();
					}
					Log.i("MSG", amapLocation.getLongitude() + "---" + amapLocation.getLatitude() + " / "
							+ districtName);
					// Sent on every successful fix, about every 10 seconds with the default
					// options.
					cox.sendBroadcast(new Intent(Constants.locationBroadcast));

					if (isFirstLocate) {
						isFirstLocate = false;
						firstLocateExecution();
					}
				}
				// 定位失败
				else {
					// A failed fix is only logged; the position fields keep their last values and
					// no broadcast is sent.
					Log.i("MSG",
							"高德定位 Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:"
									+ amapLocation.getErrorInfo());
				}
			}
		}
	}

	// 首次定位后上报位置，失败时最多重试一次
	private static void firstLocateExecution() {
		// Converts the stored GCJ-02 point to WGS84 before sending, so the server receives GPS
		// coordinates.
		Point2D geoPointWGS84 = WGSTOGCJ02.huoXing2GPS(geoPointGCJ02);
		final AjaxParams params = new AjaxParams();
		params.put("lng", geoPointWGS84.x + "");
		params.put("lat", geoPointWGS84.y + "");
		params.put("districtName", districtName);
		params.put("versionCode", AppContext.getInstance().getAppVersionName());
		params.put("type", "0");
		Log.i("MSG", "params.getParamString()  " + params.getParamString());
		HttpUtils.getSington(cox).post(ServerURL.url_sendLocation, params, new HttpUtils.ResultCallBack() {
			// count grows in onStart, which HttpUtils.post calls on each attempt. After the first
			// post count is 1, so a failure or a non-zero resultCode posts again; that repost
			// makes count 2 and stops further retries.
			int count;

			@Override
			public void onStart() {
				count++;
			}

			@Override
			public void onSuccess(Object t) {
				try {
					Log.i("MSG", "result  " + t.toString());
					if(!StringUtils.isEmpty(t.toString())){
						// A body without a resultCode field throws JSONException and is then
						// retried by the catch below, like a failure.
						int resultCode = new JSONObject(t.toString()).getInt("resultCode");
						if (resultCode != 0 && count < 2) {
							HttpUtils.getSington(cox).post(ServerURL.url_sendLocation, params,
									this);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (count < 2) {
						HttpUtils.getSington(cox).post(ServerURL.url_sendLocation, params, this);
					}
				}

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Log.i("MSG", "result " + t.toString() + " errorNo " + errorNo + " strMsg " + strMsg);
				if (count < 2) {
					HttpUtils.getSington(cox).post(ServerURL.url_sendLocation, params, this);
				}
			}
		});
	}

	// 计算两个火星坐标之间的距离
	public static double getDistance(double long1, double lat1, double long2, double lat2) {
		// 返回米
		double a, b, R;
		// Earth's equatorial radius in meters; the result scales linearly with it.
		R = 6378137; // 地球半径
		lat1 = lat1 * Math.PI / 180.0;
		lat2 = lat2 * Math.PI / 180.0;
		a = lat1 - lat2;
		b = (long1 - long2) * Math.PI / 180.0;
		double d;
		double sa2, sb2;
		sa2 = Math.sin(a / 2.0);
		sb2 = Math.sin(b / 2.0);
		d = 2
				* R
				* Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(lat1) * Math.cos(lat2) * sb2
						* sb2));
		// Example: two points on the equator one degree of longitude apart give b = π/180 and sb2
		// ≈ 0.0087265, so d ≈ 111319.49 m after rounding half-up to two decimals.
		return new BigDecimal(d).setScale(2, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
	}
}
