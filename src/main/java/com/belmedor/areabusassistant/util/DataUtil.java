/*
 * Queries a map data service over HTTP. excute_geoSQL builds a JSON SQL-style feature query for
 * names containing a keyword and posts it through request, which returns the response body as
 * UTF-8 text for JsonDecoder to turn into a GetFeaturesResult.
 */
package com.belmedor.areabusassistant.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import com.torrerio.android.data.GetFeaturesResult;
import com.torrerio.services.rest.decoders.JsonDecoder;

/**
 * 地图服务 POI 数据查询
 */
public class DataUtil {

	/**
	 * 按名称模糊查询 POI（阻塞调用，勿在主线程执行）
	 * 
	 * @return 查询结果，失败时为 null
	 */
	public static GetFeaturesResult excute_geoSQL(String keyword) {
		try {
			JSONObject queryParameter = new JSONObject();
			queryParameter.put("attributeFilter", "NAME like ?");
			// The keyword is bound as a parameter wrapped in percent signs, so "站" matches any
			// name containing it.
			queryParameter.put("params", new JSONArray().put("%" + keyword + "%"));
			JSONObject body = new JSONObject();
			body.put("getFeatureMode", "SQL");
			body.put("datasetNames", new JSONArray().put(Constants.DATANAME));
			body.put("queryParameter", queryParameter);
			body.put("maxFeatures", 50);
			String result = request(ServerURL.url_getpoilike + "/featureResults.json?returnContent=true",
					body.toString());
			return new JsonDecoder().toObject(result, GetFeaturesResult.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 同步请求，body 为 null 时 GET，否则以 JSON POST
	 */
	static String request(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Waits up to 10 seconds to connect and 30 seconds for each read.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		try {
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any status of 400 or more throws, e.g. "HTTP 404", so excute_geoSQL returns null;
			// lower codes are read as a body.
			if (conn.getResponseCode() >= 400) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			// Runs both on success and on every throw.
			conn.disconnect();
		}
	}
}
