// Plain stand-in for the AMap location SDK (cannot be had here): a fix of the host's GPS in GCJ-02
// (as AMap reports it), or a failure with error code 12 and a text.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private int errorCode;
	private String errorInfo = "";
	private String district = "";

	/** A fix: the host's WGS-84 fix moved to GCJ-02. */
	AMapLocation(Location fix, String district) {
		super(fix);
		double[] gcj = Gcj02.fromWgs84(fix.getLatitude(), fix.getLongitude());
		setLatitude(gcj[0]);
		setLongitude(gcj[1]);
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
