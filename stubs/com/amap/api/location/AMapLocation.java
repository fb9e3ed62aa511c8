// Plain stand-in for the AMap location SDK (cannot be had here): the host's GPS fix as it is, or a
// failure with error code 12 and a text.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private int errorCode;
	private String errorInfo = "";
	private String district = "";

	/** A fix of the host. */
	AMapLocation(Location fix, String district) {
		super(fix);
		this.district = district;
	}

	/** A failure. */
	AMapLocation(int errorCode, String errorInfo) {
		super("gps");
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
	}

	/** 0 with a fix, 12 when there is none. */
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	/** The district of the host's address lookup; empty when there is none. */
	public String getDistrict() {
		return district;
	}
}
