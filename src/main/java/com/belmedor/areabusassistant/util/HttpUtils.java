/*
 * Wraps an asynchronous HTTP client in a process-wide singleton that reports results through
 * ResultCallBack. Each GET or POST first calls onStart and may answer from a string cache keyed by
 * URL, parameters and method. Otherwise it sends the request, adding token and User-Agent headers
 * only for URLs under ServerURL.IP_MAIN. When caching was requested, non-empty responses are
 * passed on and stored for 300 seconds, unless they are blank or "[]". The class also reads server
 * time from a response's Date header and downloads an APK to external storage.
 */
package com.belmedor.areabusassistant.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class HttpUtils {

	private static HttpUtils httpUtils;
	/**
	 * Created on the first request and then reused by every GET, POST and download.
	 */
	private FinalHttp finalHttp;
	private ACache aCache;
	private Context context;

	private HttpUtils(Context context) {
		aCache = ACache.get(context);
		this.context = context;
	}
	public static HttpUtils getSington(Context context) {
		if (httpUtils == null) {
			// Keeps the application context, so the long-lived singleton does not hold the
			// caller's Activity; once the instance exists, later context arguments are ignored.
			httpUtils = new HttpUtils(context.getApplicationContext());
		}
		return httpUtils;
	}
	public void post(String url, AjaxParams params,
			final ResultCallBack resultCallBack) {
		post(url, params, false, resultCallBack);
	}
	/**
	 * 
	 * @param url
	 * @param params
	 * @param isCache
	 *            是否缓存结果（5分钟）
	 * @param resultCallBack
	 */
	public void post(final String url, final AjaxParams params, final boolean isCache,
			final ResultCallBack resultCallBack) {
			// onStart fires on every call, including cache hits and repeated calls; LocationUtil
			// counts these calls to cap its retries.
			resultCallBack.onStart();
			if (isCache) {
				String cache = aCache.getAsString(getLabel(url, params, "post"));
				// A cache hit returns before the network check, so cached data is still served
				// while offline.
				if (!TextUtils.isEmpty(cache)) {
					resultCallBack.onSuccess(cache);
					return;
				}
			}
			// POST fails at once with errorNo 0 when no network is available; the GET path has no
			// such check.
			if (!isNetworkConnected(context)) {
				resultCallBack.onFailure(new Exception(""), 0, "");
				return;
			}

			if (finalHttp == null) {
				finalHttp = new FinalHttp();
			}
			if(url.startsWith(ServerURL.IP_MAIN)){
				finalHttp.addHeader("User-Agent", "BusXing/Android");
				finalHttp.addHeader("token",convertToken());
			}

		finalHttp.post(url, params,new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					// An empty body ends here with neither onSuccess nor onFailure called, so the
					// caller gets no final callback for that request.
					if (!TextUtils.isEmpty(t.toString())) {
						// Only url_getBusWaiting responses are decrypted; if decryption throws,
						// the raw response is passed on unchanged.
						if(ServerURL.url_getBusWaiting.equals(url)){
							try {
								t = AESOperator.getInstance().decrypt(t.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						resultCallBack.onSuccess(t);
						// Blank and "[]" responses are not stored, so an empty result is fetched
						// again next time rather than replayed for 300 seconds.
						if (isCache && !TextUtils.isEmpty(t.toString())  && !t.toString().trim().equals("[]")) {
							aCache.put(getLabel(url, params, "post"), t.toString(), 60 * 5);
						}
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					resultCallBack.onFailure(t, errorNo, strMsg);
				}
			});

	}

	public void get(String url, AjaxParams params, ResultCallBack resultCallBack) {
		get(url, params, false, resultCallBack);
	}

	public void get(String url, boolean isCache, ResultCallBack resultCallBack) {
		get(url, null, isCache, resultCallBack);
	}

	public void get(final String url, ResultCallBack resultCallBack) {
		get(url, null, false, resultCallBack);
	}

	private void get(final String url, final AjaxParams params, final boolean isCache,
			final ResultCallBack resultCallBack) {
			resultCallBack.onStart();
			if (isCache) {
				String cache = aCache.getAsString(getLabel(url, params, "get"));
				if (!TextUtils.isEmpty(cache)) {
					resultCallBack.onSuccess(cache);
					return;
				}
			}
			
			if (finalHttp == null) {
				finalHttp = new FinalHttp();
			}
			if(url.startsWith(ServerURL.IP_MAIN)){
				finalHttp.addHeader("token",convertToken());
				finalHttp.addHeader("User-Agent", "BusXing/Android");
			}
		finalHttp.get(url, params,new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					if (!TextUtils.isEmpty(t.toString())) {
						resultCallBack.onSuccess(t);
						if (isCache && !TextUtils.isEmpty(t.toString()) && !t.toString().trim().equals("[]")) {
							aCache.put(getLabel(url, params, "get"), t.toString(), 60 * 5);
						}
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					resultCallBack.onFailure(t, errorNo, strMsg);
				}
			});
	}

	/**
	 * Joins the URL, the parameter string if any, and the method name, so the same URL with
	 * different params, or sent as GET versus POST, gets a separate cache entry.
	 */
	private String getLabel(String url, AjaxParams params, String requestType) {
		StringBuffer str = new StringBuffer();
		str.append(url);
		if (params != null) {
			str.append(params.toString());
		}
		str.append(requestType);
		return str.toString();
	}

	/**
	 * Returns false for a null context or when there is no active network; otherwise it returns
	 * that network's isAvailable().
	 */
	public boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	/**
	 * Takes the current time in milliseconds as decimal text and XORs each character with 0x75.
	 * For example, the digit '0' (0x30) becomes 0x45, 'E', so a 13-digit timestamp yields a
	 * 13-character token that changes every millisecond.
	 */
	public static String convertToken() {
		String inStr = ""+(new Date()).getTime();
		char[] a = inStr.toCharArray();
		for (int i = 0; i < a.length; i++) {
			a[i] = (char) (a[i] ^ 0x75);
		}
		String s = new String(a);
		return s;

	}

	/**
	 * 百度时间
	 * @param format
	 * @param callback
	 */
	public void getBaiduDatetime(String format, ResultCallBack callback) {
		// The time source comes from the system property areabus.time_url, falling back to a fixed
		// default host when the property is unset.
		getNetDatetime(System.getProperty("areabus.time_url", "http://www.baidu.com"), format, callback);
	}
	/**
	 * 网络时间
	 * @param webUrl
	 * @param format
	 * @param callback
	 */
	public void getNetDatetime(String webUrl, String format, ResultCallBack callback) {
		// Runs synchronously: the connection is made on the calling thread, the callback fires
		// before this method returns, and onStart is never called.
		try {
			URL url = new URL(webUrl);

			URLConnection uc = url.openConnection();
			uc.connect();// 连接会话。
			long ld = uc.getDate();
			// getDate() returns 0 when the response has no Date header, so the device clock is
			// used instead.
			if (ld == 0l) {
				ld = new Date().getTime();
			}
			Date date = new Date(ld);
			// With a pattern the callback receives a formatted String; with a null or empty
			// pattern it receives the raw milliseconds as a Long.
			if (!TextUtils.isEmpty(format)) {
				SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
				callback.onSuccess(sdf.format(date.getTime()));
			} else {
				callback.onSuccess(date.getTime());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			callback.onFailure(e, 0, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			callback.onFailure(e, 0, e.getMessage());
		}
	}
	
	/**
	 * 下载apk
	 * @param url
	 * @param callback
	 */
	public void downLoadApk(String url,AjaxCallBack<File> callback){
		if (finalHttp == null) {
			finalHttp = new FinalHttp();
		}
		if(url.startsWith(ServerURL.IP_MAIN)){
			finalHttp.addHeader("token",convertToken());
		}
		// The file is always written to the external storage root under one fixed name, so every
		// download targets the same path.
		finalHttp.download(url, new File(Environment.getExternalStorageDirectory(), "dengzhouxing.apk").getPath(), callback);
	}
	
	/**
	 * Callers get onStart first, then at most one of onSuccess or onFailure per request. Cache
	 * hits and formatted times arrive as Strings, while getNetDatetime without a format passes a
	 * Long.
	 */
	public interface ResultCallBack {
		public void onStart();

		/**
		 * 成功的回调
		 * 
		 * @param t
		 */
		public void onSuccess(Object t);

		/**
		 * 失败的回调
		 * 
		 * @param t
		 * @param errorNo
		 * @param strMsg
		 */
		public void onFailure(Throwable t, int errorNo, String strMsg);
	}

}
