// Plain stand-in for the AMap navigation SDK (cannot be had here): what AMapNaviView tells of its
// buttons.
package com.amap.api.navi;

public interface AMapNaviViewListener {
	/** The back button was pressed; true when the listener handles it. */
	boolean onNaviBackClick();
}
