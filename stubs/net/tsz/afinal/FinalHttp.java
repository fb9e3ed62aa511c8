// Small working replacement for the afinal library's FinalHttp: GET, form POST and file download
// over HttpURLConnection on a background thread, the callbacks delivered on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class FinalHttp {

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	/** Least time between two onLoading calls, in milliseconds. */
	private static final long LOADING_RATE = 1000;

	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Sets a header sent with every later request; a second call with the same name replaces the value. */
	public void addHeader(String name, String value) {
		synchronized (headers) {
			headers.put(name, value);
		}
	}

	public <T> void get(String url, AjaxParams params, AjaxCallBack<T> callBack) {
		String fullUrl = url;
		if (params != null) {
			String query = params.getParamString();
			if (query.length() > 0) {
				fullUrl = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
			}
		}
		start(fullUrl, null, null, callBack);
	}

	public <T> void post(String url, AjaxParams params, AjaxCallBack<T> callBack) {
		start(url, params == null ? "" : params.getParamString(), null, callBack);
	}

	public void download(String url, String target, AjaxCallBack<File> callBack) {
		start(url, null, new File(target), callBack);
	}

	/** Runs one request on a new thread: body is the form to POST (null for GET), target the file to download to (null to read a String). */
	private <T> void start(final String url, final String body, final File target,
			final AjaxCallBack<T> callBack) {
		final Map<String, String> requestHeaders;
		synchronized (headers) {
			requestHeaders = new LinkedHashMap<String, String>(headers);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		// Each request gets a new thread here, with no limit on how many run at once, whereas
		// afinal's FinalHttp hands requests to a fixed-size thread pool.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(CONNECT_TIMEOUT);
					conn.setReadTimeout(READ_TIMEOUT);
					for (Map.Entry<String, String> h : requestHeaders.entrySet()) {
						conn.setRequestProperty(h.getKey(), h.getValue());
					}
					if (body != null) {
						byte[] bytes = body.getBytes("UTF-8");
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded; charset=UTF-8");
						conn.setFixedLengthStreamingMode(bytes.length);
						OutputStream out = conn.getOutputStream();
						out.write(bytes);
						out.close();
					}
					final int status = conn.getResponseCode();
					if (status >= 400) {
						final String message = conn.getResponseMessage();
						final IOException error = new IOException("HTTP " + status + " " + message);
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								callBack.onFailure(error, status, message);
							}
						});
						return;
					}
					long total = conn.getContentLengthLong();
					InputStream in = conn.getInputStream();
					final Object result;
					if (target != null) {
						File parent = target.getAbsoluteFile().getParentFile();
						if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
							throw new IOException("cannot create directory " + parent);
						}
						OutputStream out = new FileOutputStream(target);
						try {
							copy(in, out, total, callBack);
						} finally {
							out.close();
						}
						result = target;
					} else {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						copy(in, out, total, callBack);
						result = new String(out.toByteArray(), "UTF-8");
					}
					in.close();
					mainHandler.post(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							callBack.onSuccess((T) result);
						}
					});
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, 0, e.getMessage());
						}
					});
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	/** Copies the body, telling onLoading at most once every LOADING_RATE ms and once at the end. */
	private void copy(InputStream in, OutputStream out, final long total,
			final AjaxCallBack<?> callBack) throws IOException {
		byte[] buffer = new byte[8192];
		long current = 0;
		long lastTold = System.currentTimeMillis();
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			current += n;
			long now = System.currentTimeMillis();
			if (now - lastTold >= LOADING_RATE) {
				lastTold = now;
				tellLoading(callBack, total, current);
			}
		}
		if (current > 0) {
			tellLoading(callBack, total, current);
		}
	}

	private void tellLoading(final AjaxCallBack<?> callBack, final long total, final long current) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(total, current);
			}
		});
	}
}
