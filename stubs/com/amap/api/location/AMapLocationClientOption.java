// Plain stand-in for the AMap location SDK (cannot be had here): the options the app sets on
// AMapLocationClient.
package com.amap.api.location;

public class AMapLocationClientOption {
	/** Only the mode the app asks for: high accuracy, which here is the host's GPS. */
	public enum AMapLocationMode {
		Hight_Accuracy
	}

	boolean needAddress;
	long interval = 2000;

	/** The host's GPS is the only source here, which is what high accuracy means. */
	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		return this;
	}

	/** With an address, each fix carries the district of the host's Geocoder. */
	public AMapLocationClientOption setNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
		return this;
	}

	/** Least time between fixes, in milliseconds. */
	public AMapLocationClientOption setInterval(long interval) {
		this.interval = interval;
		return this;
	}
}
