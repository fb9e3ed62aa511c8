// Plain stand-in for the AMap navigation SDK (cannot be had here): plans a straight-line walk
// route, speaks its length through onGetNavigationText and follows the host's GPS fixes (through
// AMapLocationClient, in GCJ-02) until one comes within 20 m of the end.
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
	/** A fix this close to the end, in metres, is arrival. */
	private static final float ARRIVAL_METRES = 20;
	/** Type of onGetNavigationText for guidance. */
	private static final int TEXT_GUIDANCE = 1;

	private static AMapNavi instance;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();
	private NaviLatLng end;
	private float routeMetres;
	private AMapLocationClient locationClient;

	private AMapNavi(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized AMapNavi getInstance(Context context) {
		if (instance == null) {
			instance = new AMapNavi(context);
		}
		return instance;
	}

	/** Adds the listener and tells it onInitNaviSuccess (posted). */
	public void addAMapNaviListener(final AMapNaviListener listener) {
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listeners.contains(listener)) {
					listener.onInitNaviSuccess();
				}
			}
		});
	}

	public void removeAMapNaviListener(AMapNaviListener listener) {
		listeners.remove(listener);
	}

	/** Plans the straight line from start to end and tells onCalculateRouteSuccess (posted). */
	public boolean calculateWalkRoute(NaviLatLng start, NaviLatLng end) {
		float[] metres = new float[1];
		Location.distanceBetween(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude(),
				metres);
		this.end = end;
		this.routeMetres = metres[0];
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (AMapNaviListener l : copyOfListeners()) {
					l.onCalculateRouteSuccess();
				}
			}
		});
		// Success is told and returned for any two points; the SDK can fail and tell
		// onCalculateRouteFailure, which never happens here.
		return true;
	}

	/**
	 * Starts guidance on the planned route (type: 1 with GPS, the only kind here); false when no
	 * route has been planned.
	 */
	public boolean startNavi(int type) {
		// type is ignored; with the SDK's NaviType.EMULATOR (2) the route is simulated, but here
		// GPS fixes are always followed.
		if (end == null) {
			return false;
		}
		stopNavi();
		final String text = "步行前往目的地，全程约" + Math.round(routeMetres) + "米";
		AMapLocationClientOption option = new AMapLocationClientOption();
		option.setInterval(1000);
		final AMapLocationClient client = new AMapLocationClient(context);
		client.setLocationOption(option);
		client.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				if (location.getErrorCode() == 0) {
					checkArrival(location);
				}
			}
		});
		locationClient = client;
		// The length is told first, then the fixes are followed (unless stopped in between).
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (AMapNaviListener l : copyOfListeners()) {
					l.onGetNavigationText(TEXT_GUIDANCE, text);
				}
				if (locationClient == client) {
					client.startLocation();
				}
			}
		});
		return true;
	}

	public void stopNavi() {
		if (locationClient != null) {
			locationClient.onDestroy();
			locationClient = null;
		}
	}

	/** Stops guidance, forgets the listeners and the route; getInstance then makes a new engine. */
	public void destroy() {
		stopNavi();
		listeners.clear();
		end = null;
		synchronized (AMapNavi.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private void checkArrival(AMapLocation location) {
		float[] metres = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), end.getLatitude(),
				end.getLongitude(), metres);
		if (metres[0] <= ARRIVAL_METRES) {
			stopNavi();
			for (AMapNaviListener l : copyOfListeners()) {
				l.onArriveDestination();
			}
		}
	}

	private List<AMapNaviListener> copyOfListeners() {
		return new ArrayList<AMapNaviListener>(listeners);
	}
}
