/*
 * Asks a transfer-analysis service for bus routes between two places and turns the JSON answer
 * into serializable result objects for the screens. excuteTransferAnalyst converts both ends to
 * points with toPoint, sends one GET through DataUtil.request, then builds a PathsResult for each
 * solution from its segments via toSinglePath. openWalkingMapActivity skips the service and hands
 * one straight walking SinglePath to the map screen. Any parse or request failure ends the query
 * as null or, for the walking map, as a printed stack trace.
 */
package com.belmedor.areabusassistant.util;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;

import com.belmedor.areabusassistant.activity.MapDisplayFromTransferSolutionDetailActivity;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.torrerio.android.maps.Point2D;
import com.torrerio.android.maps.Util;
import com.torrerio.android.trafficTransferAnalyst.TransferTactic;

/**
 * 公交换乘分析
 */
public class TrafficTransferUtil {

	/**
	 * 换乘结果：方案名称及各方案的路段
	 */
	public static class SolutionsResult implements Serializable {
		private static final long serialVersionUID = 1L;
		public boolean suggestWalking;
		public TrafficInfo startInfo;
		public TrafficInfo endInfo;
		/**
		 * Holds the solution names in response order. pathsResults is keyed by the same names, so
		 * a repeated name appears twice here but the map keeps only its last PathsResult.
		 */
		public List<String> groupNames = new ArrayList<String>();
		public Map<String, PathsResult> pathsResults = new HashMap<String, PathsResult>();
	}

	/**
	 * 一个换乘方案
	 */
	public static class PathsResult implements Serializable {
		private static final long serialVersionUID = 1L;
		public List<SinglePath> paths = new ArrayList<SinglePath>();
	}

	/**
	 * 一段步行或乘车
	 */
	public static class SinglePath implements Serializable {
		private static final long serialVersionUID = 1L;
		public boolean isWalk;
		// 步行为 "步行N米"，乘车为线路名
		public String path;
		public String lineName;
		public int lineType;
		public int isUpDown;
		public int startIndex;
		public int endIndex;
		/**
		 * Set to startIndex + 1 by toSinglePath, not read from the response.
		 */
		public int waitingIndex;
		/**
		 * Counts both end stops: startIndex 3 and endIndex 7 give 5.
		 */
		public int passStopCount;
		public String startStopName;
		public String endStopName;
		public String endStation;
		public Point2D startPoint;
		public Point2D endPoint;
		public ArrayList<Point2D> points = new ArrayList<Point2D>();
	}

	/**
	 * 换乘查询（阻塞调用），"我的位置"取当前定位；失败时为 null
	 */
	public static SolutionsResult excuteTransferAnalyst(Context context, String url, TransferTactic tactic,
			TrafficInfo startInfo, TrafficInfo endInfo, boolean includeSubway) {
		try {
			// Start first, then end; the service receives them as a URL-encoded JSON array.
			JSONArray points = new JSONArray().put(toPoint(startInfo)).put(toPoint(endInfo));
			String result = DataUtil.request(url + "/solutions.json?points="
					+ URLEncoder.encode(points.toString(), "UTF-8") + "&transferTactic=" + tactic.name()
					+ "&includeSubway=" + includeSubway + "&solutionCount=5", null);
			JSONObject json = new JSONObject(result);
			SolutionsResult solutionsResult = new SolutionsResult();
			solutionsResult.startInfo = startInfo;
			solutionsResult.endInfo = endInfo;
			solutionsResult.suggestWalking = json.optBoolean("suggestWalking");
			JSONArray solutions = json.optJSONArray("solutions");
			// A missing solutions array leaves an empty result, not null. A solution without
			// segments or a name throws, and the whole call returns null.
			for (int i = 0; solutions != null && i < solutions.length(); i++) {
				JSONObject solution = solutions.getJSONObject(i);
				PathsResult pathsResult = new PathsResult();
				JSONArray segments = solution.getJSONArray("segments");
				for (int j = 0; j < segments.length(); j++) {
					pathsResult.paths.add(toSinglePath(segments.getJSONObject(j)));
				}
				solutionsResult.groupNames.add(solution.getString("name"));
				solutionsResult.pathsResults.put(solution.getString("name"), pathsResult);
			}
			return solutionsResult;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static JSONObject toPoint(TrafficInfo info) throws Exception {
		// The name "我的位置" takes the current GCJ-02 fix from LocationUtil and projects it to
		// Mercator. Any other place parses its lng and lat text as given, and text that is not a
		// number throws.
		Point2D point = "我的位置".equals(info.getName())
				? Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y)
				: new Point2D(Double.parseDouble(info.getLng()), Double.parseDouble(info.getLat()));
		return new JSONObject().put("x", point.x).put("y", point.y);
	}

	static SinglePath toSinglePath(JSONObject segment) throws Exception {
		SinglePath path = new SinglePath();
		JSONArray points = segment.getJSONArray("points");
		for (int i = 0; i < points.length(); i++) {
			JSONObject point = points.getJSONObject(i);
			path.points.add(new Point2D(point.getDouble("x"), point.getDouble("y")));
		}
		// A segment with no points throws here, ending the whole query as null.
		path.startPoint = path.points.get(0);
		path.endPoint = path.points.get(path.points.size() - 1);
		path.isWalk = segment.getBoolean("isWalk");
		if (path.isWalk) {
			// A walking segment stops here with only points, isWalk and a label such as "步行230米";
			// its line fields keep their defaults.
			path.path = "步行" + segment.getInt("distance") + "米";
			return path;
		}
		path.lineName = segment.getString("lineName");
		path.path = path.lineName;
		path.lineType = segment.getInt("lineType");
		path.isUpDown = segment.getInt("isUpDown");
		path.startIndex = segment.getInt("startIndex");
		path.endIndex = segment.getInt("endIndex");
		path.waitingIndex = path.startIndex + 1;
		path.passStopCount = path.endIndex - path.startIndex + 1;
		path.startStopName = segment.getString("startStopName");
		path.endStopName = segment.getString("endStopName");
		path.endStation = segment.getString("endStation");
		return path;
	}

	/**
	 * 起终点很近时打开步行导航地图
	 */
	public static void openWalkingMapActivity(Context context, TrafficInfo startInfo, TrafficInfo endInfo) {
		try {
			JSONObject start = toPoint(startInfo);
			JSONObject end = toPoint(endInfo);
			SinglePath path = new SinglePath();
			path.isWalk = true;
			path.startPoint = new Point2D(start.getDouble("x"), start.getDouble("y"));
			path.endPoint = new Point2D(end.getDouble("x"), end.getDouble("y"));
			path.points.add(path.startPoint);
			path.points.add(path.endPoint);
			// Takes the planar distance between the two Mercator points times the cosine of the
			// start latitude, e.g. 1000 units apart at latitude 60 become "步行500米".
			path.path = "步行" + Math.round(Math.hypot(path.endPoint.x - path.startPoint.x,
					path.endPoint.y - path.startPoint.y) * Math.cos(Math.toRadians(Util.Mercator2lonLat(path.startPoint.x, path.startPoint.y).y))) + "米";
			ArrayList<SinglePath> paths = new ArrayList<SinglePath>();
			paths.add(path);
			Intent intent = new Intent(context, MapDisplayFromTransferSolutionDetailActivity.class);
			// The list travels as one Serializable extra under "paths".
			intent.putExtra("paths", paths);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
