package com.belmedor.areabusassistant.info;

import android.os.Parcel;
import android.os.Parcelable;

//经纬度信息
public class LonLatInfo implements Parcelable {

	/**
	 * Field names match the server's JSON keys; either may be null when the key is missing.
	 */
	public Double lng;//经度

	public Double lat;//纬度

	public LonLatInfo(Double lng, Double lat) {
		this.lng = lng;
		this.lat = lat;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue keeps nulls; the reads in createFromParcel must stay in this order, lng then
		// lat.
		dest.writeValue(lng);
		dest.writeValue(lat);
	}

	public static final Parcelable.Creator<LonLatInfo> CREATOR = new Parcelable.Creator<LonLatInfo>() {
		@Override
		public LonLatInfo createFromParcel(Parcel source) {
			Double lng = (Double) source.readValue(Double.class.getClassLoader());
			Double lat = (Double) source.readValue(Double.class.getClassLoader());
			return new LonLatInfo(lng, lat);
		}

		@Override
		public LonLatInfo[] newArray(int size) {
			return new LonLatInfo[size];
		}
	};
}
