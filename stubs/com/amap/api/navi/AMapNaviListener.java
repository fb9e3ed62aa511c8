// Plain stand-in for the AMap navigation SDK (cannot be had here): what AMapNavi tells its
// listeners, always on the main thread.
package com.amap.api.navi;

public interface AMapNaviListener {
	/** The engine is ready to plan; told to each listener once it is added. */
	void onInitNaviSuccess();

	/** calculateWalkRoute has a route. */
	void onCalculateRouteSuccess();

	/** Text to be spoken; type 1 is guidance. */
	void onGetNavigationText(int type, String text);

	/** A fix came within 20 m of the end of the route; navigation has stopped. */
	void onArriveDestination();
}
