// Plain stand-in for the AMap location SDK (cannot be had here): reports the host's
// LocationManager GPS fix (WGS-84; the last known one at start, then updates) as an AMapLocation in
// GCJ-02, as the SDK reports it (outside China unchanged), error code 12 when there is no fix or
// no GPS; checks the geofences on every fix.
package com.amap.api.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMapLocationClient {
	/** Error code of AMap for "no location": no GPS, or no fix yet. */
	private static final int ERROR_NO_LOCATION = 12;

	private final Context context;
	private final LocationManager locationManager;
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private AMapLocationListener listener;
	private boolean started;
	private final List<GeoFence> fences = new ArrayList<GeoFence>();

	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			report(fix);
		}
	};

	public AMapLocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public boolean isStarted() {
		return started;
	}

	/** Tells the last known GPS fix (or error 12), then each new fix, on the main thread. */
	public void startLocation() {
		started = true;
		if (!locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			tell(new AMapLocation(ERROR_NO_LOCATION, "没有GPS定位模块"));
			return;
		}
		Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null) {
			report(last);
			if (!started) {
				// the listener stopped it on this fix
				return;
			}
		} else {
			tell(new AMapLocation(ERROR_NO_LOCATION, "暂无GPS定位结果，请检查GPS是否开启"));
		}
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0,
				gpsListener, Looper.getMainLooper());
	}

	public void stopLocation() {
		locationManager.removeUpdates(gpsListener);
		started = false;
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
		fences.clear();
	}

	/**
	 * A circle of radius metres around (lat, lng) in GCJ-02; pendingIntent is sent with extras
	 * "event" (1 entered, 2 left) and "fenceid" when a fix crosses its edge. expiration in
	 * milliseconds, -1 for never.
	 */
	public void addGeoFenceAlert(String fenceId, double lat, double lng, float radius, long expiration,
			PendingIntent pendingIntent) {
		long expiresAt = expiration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + expiration;
		fences.add(new GeoFence(fenceId, lat, lng, radius, expiresAt, pendingIntent));
	}

	/** Removes every fence that sends pendingIntent. */
	public void removeGeoFenceAlert(PendingIntent pendingIntent) {
		Iterator<GeoFence> it = fences.iterator();
		while (it.hasNext()) {
			if (it.next().pendingIntent.equals(pendingIntent)) {
				it.remove();
			}
		}
	}

	private void report(Location fix) {
		AMapLocation location = new AMapLocation(fix, option.needAddress ? district(fix) : "");
		tell(location);
		checkFences(location);
	}

	private void tell(AMapLocation location) {
		if (listener != null) {
			listener.onLocationChanged(location);
		}
	}

	/** The district of the host's Geocoder; empty when it has none. */
	private String district(Location fix) {
		if (!Geocoder.isPresent()) {
			return "";
		}
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty() && addresses.get(0).getSubLocality() != null) {
				return addresses.get(0).getSubLocality();
			}
		} catch (IOException e) {
			// no address service reachable: the fix goes without a district
		}
		return "";
	}

	private void checkFences(AMapLocation location) {
		long now = SystemClock.elapsedRealtime();
		float[] distance = new float[1];
		for (GeoFence fence : new ArrayList<GeoFence>(fences)) {
			if (now >= fence.expiresAt) {
				fences.remove(fence);
				continue;
			}
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.lat, fence.lng, distance);
			boolean inside = distance[0] <= fence.radius;
			if (inside != fence.inside) {
				fence.inside = inside;
				Intent intent = new Intent();
				intent.putExtra("event", inside ? 1 : 2);
				intent.putExtra("fenceid", fence.id);
				try {
					fence.pendingIntent.send(context, 0, intent);
				} catch (PendingIntent.CanceledException e) {
					fences.remove(fence);
				}
			}
		}
	}

	private static class GeoFence {
		final String id;
		final double lat;
		final double lng;
		final float radius;
		final long expiresAt;
		final PendingIntent pendingIntent;
		/** Starts outside, so a first fix inside counts as entering. */
		boolean inside;

		GeoFence(String id, double lat, double lng, float radius, long expiresAt, PendingIntent pendingIntent) {
			this.id = id;
			this.lat = lat;
			this.lng = lng;
			this.radius = radius;
			this.expiresAt = expiresAt;
			this.pendingIntent = pendingIntent;
		}
	}
}
