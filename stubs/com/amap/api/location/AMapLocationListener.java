// Plain stand-in for the AMap location SDK (cannot be had here): the callback that AMapLocationClient
// tells of every fix or failure.
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
